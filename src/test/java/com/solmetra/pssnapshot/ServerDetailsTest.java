/*
 * Robolectric tests for the ServerDetails settings screen. The first test opens it from
 * MainScreen, edits the names through its first header, saves with the menu and checks the
 * greeting shown on return. The second checks that the keep-locally box asks for storage
 * permission and is unticked on refusal. The third checks that ServerDetails keeps static cached
 * values, which a finished screen rereads from default preferences. The tests use app, idle() and
 * setDetails from AppRun and share the default preferences and those statics.
 */
package com.solmetra.pssnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.MapFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class ServerDetailsTest extends AppRun {

	/** Clicks the header's row in the header list, which shows its fragment. */
	private static PreferenceFragment openHeader(ServerDetails details, int position) {
		ListView headers = details.getListView();
		// Asserts exactly two headers, so adding a header fails every test that uses this helper.
		assertEquals(2, headers.getCount());
		headers.performItemClick(null, position, position);
		// Runs pending looper work so the fragment transaction from the click is done before the
		// fragments are read.
		idle();
		// Takes the first fragment, which expects the chosen header's fragment to be the only one
		// attached.
		return (PreferenceFragment) details.getFragmentManager().getFragments().get(0);
	}

	@Test
	public void userDetailsAreEditedThroughTheirHeaderAndGreetTheUser() {
		ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
		main.get().findViewById(R.id.btnUserDetails).performClick();
		IntentForResult opened = shadowOf(main.get()).getNextStartedActivityForResult();
		// Pins the request code MainScreen passes for the details screen; changing it there fails
		// here.
		assertEquals(124, opened.requestCode);
		assertEquals(R.anim.slidein_right, shadowOf(main.get()).getPendingTransitionEnterAnimationResourceId());

		// Pauses the main screen, as when the details screen covers it.
		main.pause();
		ActivityController<ServerDetails> server = Robolectric.buildActivity(ServerDetails.class, opened.intent).setup();
		PreferenceFragment fragment = openHeader(server.get(), 0);
		((EditTextPreference) fragment.findPreference(app.getString(R.string.KEY_FIRSTNAME))).setText("Ann");
		((EditTextPreference) fragment.findPreference(app.getString(R.string.KEY_LASTNAME))).setText("Lee");
		assertTrue(fragment.findPreference(app.getString(R.string.KEY_COMPANYNAME)) instanceof EditTextPreference);
		shadowOf(server.get()).clickMenuItem(R.id.btnSaveUserDetails);
		assertTrue(server.get().isFinishing());
		server.pause();

		// The result is cancelled with no data, yet the greeting checked below must still show the
		// saved first name.
		shadowOf(main.get()).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertEquals(R.anim.slidein_left, shadowOf(main.get()).getPendingTransitionEnterAnimationResourceId());
		main.resume();
		assertTrue(((TextView) main.get().findViewById(R.id.tvGreeting)).getText().toString().endsWith(", Ann!"));

		// Copies the opening intent but asks for a fragment class the screen does not list, and
		// setup must then throw IllegalArgumentException.
		Intent other = new Intent(opened.intent).putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MapFragment.class.getName());
		assertThrows(IllegalArgumentException.class, () -> Robolectric.buildActivity(ServerDetails.class, other).setup());
	}

	/**
	 * Extra keys that the permission result intent carries; the test builds that intent by hand.
	 */
	private static final String NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
	private static final String RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS";

	@Test
	public void keepingPhotosLocallyAsksForStorageAndARefusalUnticksIt() {
		ServerDetails settings = Robolectric.buildActivity(ServerDetails.class).setup().get();
		PreferenceFragment fragment = openHeader(settings, 1);
		CheckBoxPreference keep = (CheckBoxPreference) fragment.findPreference(app.getString(R.string.KEY_KEEPLOCAL));
		ListView list = fragment.getView().findViewById(android.R.id.list);
		String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// Denies first, then grants, so the second pass also checks that a refused box can be
		// ticked again.
		for (int answer : new int[] {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED}) {
			// Row 1 of the second header's list is the keep-locally box, and the click ticks it
			// before any answer arrives.
			list.performItemClick(null, 1, 1);
			assertTrue(keep.isChecked());
			Intent request = shadowOf(settings).getNextStartedActivity();
			assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, request.getAction());
			shadowOf(settings).receiveResult(request, Activity.RESULT_OK,
					new Intent().putExtra(NAMES, storage).putExtra(RESULTS, new int[] {answer}));
			assertEquals(answer == PackageManager.PERMISSION_GRANTED, keep.isChecked());
			// The stored value must match the box; the default of true means a missing key fails
			// the denied pass.
			assertEquals(keep.isChecked(), PreferenceManager.getDefaultSharedPreferences(app).getBoolean(keep.getKey(), true));
		}
	}

	@Test
	public void cachedDetailsAreRereadAfterAChangeAndNeedBothNames() {
		// Each empty name alone makes the configuration invalid; only both set passes.
		setDetails("Ann", "");
		assertFalse(ServerDetails.IsConfigurationOK(app));
		setDetails("", "Lee");
		assertFalse(ServerDetails.IsConfigurationOK(app));
		setDetails("Ann", "Lee");
		assertTrue(ServerDetails.IsConfigurationOK(app));

		// Unseen by a screen, a change leaves the cache as it was.
		setDetails("Bob", "Lee");
		assertTrue(ServerDetails.IsConfigurationOK(app));
		assertEquals("Ann", ServerDetails.strFirstName);

		// Preferences are changed while the screen is open, and the checks come after pause, once
		// the finished screen has reread them.
		ActivityController<ServerDetails> details = Robolectric.buildActivity(ServerDetails.class).setup();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.KEY_FLASHMODE), "2")
				.putBoolean(app.getString(R.string.KEY_KEEPLOCAL), true).commit();
		shadowOf(details.get()).clickMenuItem(android.R.id.home);
		assertTrue(details.get().isFinishing());
		details.pause();
		assertEquals("Bob", ServerDetails.strFirstName);
		// The stored flash mode string "2" must come back as FLASH_MODE_OFF.
		assertEquals(ServerDetails.FLASH_MODE_OFF, ServerDetails.nFlashMode);
		assertTrue(ServerDetails.bKeepPhotosLocally);
	}
}
