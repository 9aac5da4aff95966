/*
 * Checks the start screen: its greeting by local hour and user name, the take-photos path through
 * details, permissions and the camera's result, and the storage warning and working-folder wipe on
 * resume. greetingAt fakes the hour by swapping the default time zone around a freshly built
 * screen, and permission answers and activity results are fed in by hand through Robolectric
 * shadows.
 */
package com.solmetra.pssnapshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppRun {

	/** The start screen's greeting at the given local hour: the zone is moved so that now is that hour. */
	private String greetingAt(int hour) {
		TimeZone zone = TimeZone.getDefault();
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The offset is chosen so UTC plus it lands on the wanted hour: wanting 0 at 20 UTC gives
		// (0 - 20 + 24) % 24 = 4, so GMT+04:00.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT+%02d:00", (hour - utcHour + 24) % 24)));
		try {
			MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
			return ((TextView) main.findViewById(R.id.tvGreeting)).getText().toString();
		} finally {
			// The zone is restored even when building the screen fails, so later tests run in the
			// real zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void greetingFollowsTheHourAndNamesTheUserOnceBothNamesAreSet() {
		// The bounds tested put morning at 0 to 11, afternoon at 12 to 18 and evening from 19.
		assertEquals("Good morning!", greetingAt(0));
		assertEquals("Good morning!", greetingAt(11));
		assertEquals("Good afternoon!", greetingAt(12));
		assertEquals("Good afternoon!", greetingAt(18));
		assertEquals("Good evening!", greetingAt(19));
		// One name alone leaves the greeting without a name.
		setDetails("Ann", "");
		assertEquals("Good evening!", greetingAt(23));
		setDetails("Ann", "Lee");
		// Cleared, as in resetApp, so that the screen reads the names just stored instead of what
		// it loaded for the previous greeting.
		ServerDetails.bHaveValidData = false;
		assertEquals("Good evening, Ann!", greetingAt(23));
	}

	@Test
	public void takePhotosWithoutDetailsOnlyAsksForThem() {
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		main.findViewById(R.id.btnTakePhoto).performClick();
		assertEquals("You must set server details first", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(main).getNextStartedActivity());
		// Without details, neither a screen nor a permission request follows the toast.
		assertNull(shadowOf(main).getLastRequestedPermission());
	}

	@Test
	public void takePhotosAsksForMissingPermissionsThenOpensTheCameraAndShowsItsResult() {
		setDetails("Ann", "Lee");
		// The camera permission is already held, so only the location permission is expected in
		// the request.
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		main.findViewById(R.id.btnTakePhoto).performClick();
		String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
		assertEquals(1, asked.length);
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
		// Robolectric records the permission request as a started ACTION_REQUEST_PERMISSIONS
		// activity; draining it shows that nothing else was started.
		assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
		assertNull(shadowOf(main).getNextStartedActivity());

		main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode, asked,
				new int[] {PackageManager.PERMISSION_GRANTED});
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraCapture.class.getName(), started.intent.getComponent().getClassName());
		// The camera screen is started for result with request code 123, and the working folder is
		// already made under the base folder's Photos.
		assertEquals(123, started.requestCode);
		File folder = new File(Utils.getWorkingFolder(main));
		assertTrue(folder.isDirectory());
		assertEquals(new File(Utils.getBaseFolder(main), "Photos"), folder.getParentFile());

		// An OK result toasts its STATUS_MSG, and a cancel toasts the fixed cancellation text.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("STATUS_MSG", "Done"));
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Operation cancelled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void bothPermissionsHeldOpensTheCameraWithoutAsking() {
		setDetails("Ann", "Lee");
		takePhotos(Robolectric.buildActivity(MainScreen.class).setup().get());
	}

	@Test
	public void aRefusedOrEmptyPermissionAnswerShowsADialogWhoseOkClosesTheApp() {
		setDetails("Ann", "Lee");
		// Two answers: one permission denied out of two, and empty arrays; both are expected to be
		// treated as refused.
		String[][] asked = {{Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION}, {}};
		int[][] answers = {{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED}, {}};
		for (int i = 0; i < asked.length; i++) {
			MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
			main.findViewById(R.id.btnTakePhoto).performClick();
			shadowOf(main).getNextStartedActivity();
			// The request code is not checked on this path, so any value serves.
			main.onRequestPermissionsResult(12345, asked[i], answers[i]);
			assertNull(shadowOf(main).getNextStartedActivity());
			AlertDialog dialog = latestDialog();
			// The dialog cannot be cancelled, only accepted, and its OK finishes the screen.
			assertFalse(shadowOf(dialog).isCancelable());
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			idle();
			assertTrue(main.isFinishing());
		}
	}

	@Test
	public void lowStorageWarnsUntilToldNotToAndEachReturnWipesTheWorkingFolder() throws Exception {
		File folder = new File(Utils.getWorkingFolder(app));
		// A leftover file shows that the folder is removed, not just left empty.
		assertTrue(new File(folder, "old.jpg").createNewFile());
		ActivityController<MainScreen> main = Robolectric.buildActivity(MainScreen.class).setup();
		settle();
		assertNull(latestDialog());
		assertFalse(folder.exists());

		// resetApp registers 1000000 free blocks; dropping free and available to 1000 triggers the
		// warning on the next resume.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000, 1000);
		main.pause().resume();
		settle();
		AlertDialog warning = latestDialog();
		assertEquals("Warning!", shadowOf(warning).getTitle());
		((CheckBox) shadowOf(warning).getView()).setChecked(true);
		assertFalse(Utils.getDialogSetting(app, "FreeSpaceMsgId"));

		// Forgets the last dialog, so a null afterwards proves that nothing new was shown.
		ShadowAlertDialog.reset();
		main.pause().resume();
		settle();
		assertNull(latestDialog());
	}
}
