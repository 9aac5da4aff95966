/*
 * Covers the report screen reached from the camera's email option: report() walks the start
 * screen, the camera and one shot to the EmailPhotos activity, and the tests then fill its fields,
 * press send and inspect the ACTION_SEND_MULTIPLE intent, its attachments and the files left in
 * the working and email folders. Results are passed back by hand from report to camera to start
 * screen, since Robolectric does not route them. The fields keep the started intents and screens
 * so that a test can continue that chain.
 */
package com.solmetra.pssnapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.widget.EditText;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EmailPhotosTest extends AppRun {
	private MainScreen main;
	private IntentForResult cameraStarted, reportStarted;
	private CameraCapture camera;

	/** Start screen, one photo, then "email" in the options: the report screen that this opens. */
	private EmailPhotos report(Location fix) throws Exception {
		setDetails("Ann", "Lee");
		main = Robolectric.buildActivity(MainScreen.class).setup().get();
		cameraStarted = takePhotos(main);
		camera = openCamera(cameraStarted.intent, 1080, 1920, fix);
		shoot(camera, frame(1600, 1200, 0)).findViewById(R.id.buttonEmailPhoto).performClick();
		reportStarted = shadowOf(camera).getNextStartedActivityForResult();
		return Robolectric.buildActivity(EmailPhotos.class, reportStarted.intent).setup().get();
	}

	private static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Send, and the mail intent that the mail app gets. */
	private static Intent send(EmailPhotos report) {
		// Send is a menu item, and the next started activity is expected to be the mail intent
		// itself.
		shadowOf(report).clickMenuItem(R.id.btnSendMail);
		Intent mail = shadowOf(report).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND_MULTIPLE, mail.getAction());
		assertEquals("text/html", mail.getType());
		return mail;
	}

	/**
	 * Attachments are content URIs, so they are read back through the content resolver.
	 */
	private String read(Uri uri) throws Exception {
		try (InputStream in = app.getContentResolver().openInputStream(uri)) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void theReportIsMailedWithThePhotosAndTheMapAndTheSentMailClosesTheCamera() throws Exception {
		EmailPhotos report = report(fix(LocationManager.GPS_PROVIDER, 40.5, -73.25));
		// The map's first marker is expected at the fix the camera was given.
		LatLng marker = report.map.markers.get(0).getPosition();
		assertEquals(40.5, marker.latitude, 1e-9);
		assertEquals(-73.25, marker.longitude, 1e-9);

		type(report, R.id.editFileName, "case7");
		type(report, R.id.editAddress1, "12 Main St");
		// The notes hold $ and a backslash, which must reach the html literally.
		type(report, R.id.editNotes, "Fee $20 \\ paid");
		// Status and type are each picked in a dialog, and the chosen label is written into the
		// field.
		report.findViewById(R.id.editServiceStatus).performClick();
		latestDialog().findViewById(R.id.buttonServed).performClick();
		report.findViewById(R.id.editServiceType).performClick();
		latestDialog().findViewById(R.id.buttonCorporate).performClick();
		assertEquals("Corporate", ((EditText) report.findViewById(R.id.editServiceType)).getText().toString());
		Intent mail = send(report);

		assertEquals("Process Server Snapshot! case7", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Status: Served"));
		// Three attachments: the html first, then the map snapshot and the renamed photo in either
		// order.
		List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(3, attached.size());
		assertEquals("pss_email.html", attached.get(0).getLastPathSegment());
		String html = read(attached.get(0));
		assertTrue(html.contains("12 Main St") && html.contains("Corporate") && html.contains("Ann Lee") && html.contains("Fee $20 \\ paid"));
		// The camera's trust code must appear, and no % may be left in the html.
		assertTrue(html.contains(CameraCapture.strTrustIT) && !html.contains("%"));
		List<String> names = new ArrayList<>();
		for (Uri uri : attached.subList(1, 3))
			names.add(uri.getLastPathSegment());
		assertTrue(names.contains("map.jpg"));
		// The photo takes the given file name plus an index; which index is not fixed.
		assertTrue(names.contains("case7_1.jpg") || names.contains("case7_2.jpg"));

		// RESULT_OK from the mail app finishes the report; its result code handed to the camera
		// closes the camera, whose result then gives the start screen its toast.
		shadowOf(report).receiveResult(mail, Activity.RESULT_OK, null);
		assertTrue(report.isFinishing());
		shadowOf(camera).receiveResult(reportStarted.intent, shadowOf(report).getResultCode(), null);
		assertTrue(camera.isFinishing());
		shadowOf(main).receiveResult(cameraStarted.intent, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
		assertEquals("Email Sent", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aMapThatGivesNoSnapshotIsLeftOutOfTheMail() throws Exception {
		EmailPhotos report = report(fix(LocationManager.GPS_PROVIDER, 40.5, -73.25));
		// Laying the map view out at zero size leaves nothing to snapshot, so only the html and
		// the photo are attached.
		report.getFragmentManager().findFragmentById(R.id.map).getView().layout(0, 0, 0, 0);
		List<Uri> attached = send(report).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, attached.size());
	}

	@Test
	public void withoutALiveFixTheMapIsHiddenAndTheReportGoesWithoutIt() throws Exception {
		// With no fix at all the map fragment is hidden, the subject ends with an empty file name,
		// the photo keeps its timestamp name and no map.jpg is written.
		EmailPhotos report = report(null);
		Fragment map = report.getFragmentManager().findFragmentById(R.id.map);
		assertTrue(map.isHidden());
		Intent mail = send(report);
		assertEquals("Process Server Snapshot! ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		List<Uri> attached = mail.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(2, attached.size());
		assertTrue(attached.get(1).getLastPathSegment().matches("\\d{14}\\.jpg"));
		assertFalse(new File(Utils.getWorkingFolder(app), "map.jpg").exists());
		// The home button finishes the report.
		shadowOf(report).clickMenuItem(android.R.id.home);
		assertTrue(report.isFinishing());
	}

	@Test
	public void withAFileNameEachPhotoButTheMapIsRenamedAndCopiedForTheMail() throws Exception {
		EmailPhotos report = report(null);
		File folder = new File(Utils.getWorkingFolder(app));
		// Two extra files: a second photo, and a map.jpg that must not be renamed.
		Files.write(new File(folder, "second.jpg").toPath(), new byte[] {1, 2});
		Files.write(new File(folder, "map.jpg").toPath(), new byte[] {3});
		type(report, R.id.editFileName, "case7");
		send(report);

		String[] names = folder.list();
		Arrays.sort(names);
		// Sorted, the two case7 names come before map.jpg.
		assertEquals("map.jpg", names[2]);
		assertTrue(names[0].matches("case7_[123]\\.jpg") && names[1].matches("case7_[123]\\.jpg"));
		// Every file, map included, is expected copied byte for byte into a folder inside the
		// email folder named like the working folder.
		File copies = new File(Utils.getEmailFolder(app), folder.getName());
		for (String name : names)
			assertArrayEquals(Files.readAllBytes(new File(folder, name).toPath()), Files.readAllBytes(new File(copies, name).toPath()));
	}
}
