/*
 * Drives the camera screen under Robolectric through the AppRun helpers, with AppRun.DeviceCamera
 * standing in for the device camera so that each shot hands the app a chosen JPEG or raw bytes. A
 * test opens the screen with openCamera, shoots a synthetic frame, then reads back the file saved
 * in the working folder, the static fields CameraCapture fills, the overlay views and the options
 * dialog. Native graphics mode gives real bitmap pixels, so the saved JPEG can be decoded and its
 * pixels checked. The option buttons are then followed into the library copy, the email report and
 * the screen's result.
 */
package com.solmetra.pssnapshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppRun.DeviceCamera.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraCaptureTest extends AppRun {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Lists the working folder; only the photos the app saved are expected there, so index 0 means
	 * something only while one file exists.
	 */
	private File[] photos() {
		return new File(Utils.getWorkingFolder(app)).listFiles();
	}

	/**
	 * Counts rows in the shared image library, which is how these tests see whether a photo was
	 * copied out of the working folder.
	 */
	private int libraryCount() {
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void aPhotoIsTakenStampedSavedAndTheOptionsOffered() throws Exception {
		// Both names are set so that the start screen lets the take-photos button through.
		setDetails("Ann", "Lee");
		MainScreen main = Robolectric.buildActivity(MainScreen.class).setup().get();
		IntentForResult started = takePhotos(main);
		// 1080x1920 is a portrait view, and the fix at 40.5, -73.25 arrives cached and then live,
		// so the shot has valid coordinates.
		CameraCapture camera = openCamera(started.intent, 1080, 1920, fix(LocationManager.GPS_PROVIDER, 40.5, -73.25));
		// The frame is 1920x1080, wider than 4:3, with a 200-pixel red strip down its left edge.
		AlertDialog options = shoot(camera, frame(1920, 1080, 200));

		File[] photos = photos();
		assertEquals(1, photos.length);
		// The name is fourteen digits plus .jpg, the same length as the yyyyMMddHHmmss stamp used
		// for the trust code below.
		assertTrue(photos[0].getName().matches("\\d{14}\\.jpg"));
		Bitmap photo = BitmapFactory.decodeFile(photos[0].getPath());
		// 816x1088 is exactly 3:4 portrait (816 / 1088 = 0.75), so the landscape frame is expected
		// to come out upright, cut to 3:4 and scaled down.
		assertEquals(816, photo.getWidth());
		assertEquals(1088, photo.getHeight());
		// Green at the top centre shows that the red strip did not survive the crop.
		int top = photo.getPixel(408, 0);
		assertTrue(Color.red(top) < 100 && Color.green(top) > 150);
		// Counts near-white pixels in the bottom-left corner, where the stamp's text is expected;
		// requiring red and blue above 200 rules out both the green background and the red strip.
		int white = 0;
		for (int y = 900; y < 1088; y++)
			for (int x = 10; x < 300; x++)
				if (Color.red(photo.getPixel(x, y)) > 200 && Color.blue(photo.getPixel(x, y)) > 200)
					white++;
		assertTrue("the stamp's white text", white > 200);
		assertTrue(options.isShowing());
		// -73.25 gives 73 degrees, 0.25 x 60 = 15 minutes and 0 seconds, and the negative sign
		// becomes W.
		assertEquals("73°15'0.0\"W", CameraCapture.strLongitude);
		// The trust code shown in the overlay and the static string later used for the mail must
		// agree.
		assertEquals(text(camera, R.id.tvTrust), CameraCapture.strTrustIT);

		// Cancel is expected to delete the whole working folder and finish the screen with
		// RESULT_CANCELED; the start screen then toasts the cancellation.
		options.findViewById(R.id.buttonCancel).performClick();
		assertFalse(new File(Utils.getWorkingFolder(app)).exists());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(camera).getResultCode());
		// Robolectric does not carry a finished activity's result back by itself, so the test
		// hands it to the start screen.
		shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
		assertEquals("Operation cancelled", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void setUpTakesTheNearestSizesContinuousFocusTheStoredFlashModeAndTheOrientation() {
		// Flash mode "1" is stored as a preference and loadData reloads ServerDetails so the
		// camera screen sees it; it is expected to become FLASH_MODE_ON.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.KEY_FLASHMODE), "1").commit();
		ServerDetails.loadData(app);
		// These values are added to what the shadow camera reports. For an 1100x800 view the
		// nearest preview size is 1024x768 and the nearest picture size 1000x750, since 2000x1500
		// is further off on both sides.
		DeviceCamera.offers = "preview-size-values=320x240,1024x768;picture-size-values=320x240,1000x750,2000x1500;"
				+ "focus-mode-values=auto,continuous-picture";
		CameraCapture camera = openCamera(new Intent(), 1100, 800, null);
		Camera device = device(camera);
		Camera.Parameters set = device.getParameters();
		assertEquals("1024x768", set.get("preview-size"));
		assertEquals("1000x750", set.get("picture-size"));
		assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE, set.getFocusMode());
		assertEquals(Camera.Parameters.FLASH_MODE_ON, set.getFlashMode());
		// The display orientation follows the 90 degrees given to the back camera in openCamera.
		assertEquals(90, shadowOf(device).getDisplayOrientation());
		assertTrue(shadowOf(device).isPreviewing());
	}

	@Test
	public void overlayShowsTimeDeviceCoordinatesAndATrustCodeOnlyForALiveFix() {
		// A known device id is stored so that the overlay's id line can be checked.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "device-7");
		shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		LocationManager locations = app.getSystemService(LocationManager.class);
		shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// Only a last-known GPS fix at 1, 2 is present, so the coordinates are shown in red, no
		// trust code appears and bHaveValidCoordinates stays false.
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 1, 2));
		CameraCapture camera = openCamera(new Intent(), 1080, 1920, null);
		TextView coordinates = camera.findViewById(R.id.tvCoordinates);
		assertEquals("1°0'0.0\"N 2°0'0.0\"E", coordinates.getText().toString());
		assertEquals(Color.RED, coordinates.getCurrentTextColor());
		assertEquals("", text(camera, R.id.tvTrust));
		assertFalse(CameraCapture.bHaveValidCoordinates);
		assertEquals("device-7", text(camera, R.id.tvUID));

		// A live GPS fix followed by a network fix: the overlay is expected to keep the GPS
		// position rather than move to 10, 10, and to turn white.
		shadowOf(locations).simulateLocation(fix(LocationManager.GPS_PROVIDER, -40.5, 73.25));
		shadowOf(locations).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 10, 10));
		idle();
		assertEquals("40°30'0.0\"S 73°15'0.0\"E", coordinates.getText().toString());
		assertEquals(Color.WHITE, coordinates.getCurrentTextColor());
		assertTrue(CameraCapture.bHaveValidCoordinates);
		// workingDate is the screen's own timestamp; formatting it avoids a race with the clock
		// when building the expected strings.
		Date when = (Date) ReflectionHelpers.getField(camera, "workingDate");
		assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US).format(when), text(camera, R.id.tvDateTime));
		String date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(when);
		// 40°30'0.0" and 73°15'0.0" give the digits 403000 and 731500, which follow the date stamp
		// in the checksum input; the version text is appended to the result.
		assertEquals(TrustIT.CheckSum(date + "403000731500") + " (v4.1)", text(camera, R.id.tvTrust));
	}

	@Test
	public void trustCodeTurnsKeyDigitsIntoLetters() {
		// Pins two known outputs of CheckSum, so any change to its arithmetic shows up here.
		assertEquals("492592", TrustIT.CheckSum("A"));
		assertEquals("1S66TU4", TrustIT.CheckSum("AB"));
	}

	@Test
	public void aFrameNoTallerThanFourByThreeIsNotCroppedAndUndecodableDataIsKeptAsItCame() throws Exception {
		CameraCapture camera = openCamera(new Intent(), 1080, 1920, null);
		// A 1600x1200 frame is exactly 4:3, and it still comes out 816x1088, so only rotation and
		// scaling apply.
		shoot(camera, frame(1600, 1200, 0));
		Bitmap photo = BitmapFactory.decodeFile(photos()[0].getPath());
		assertEquals(816, photo.getWidth());
		assertEquals(1088, photo.getHeight());

		// Taking another photo dismisses the options and restarts the preview; the shutter button
		// is expected enabled again once 200 ms of main-looper time have passed.
		latestDialog().findViewById(R.id.buttonTakeAdditional).performClick();
		assertFalse(latestDialog().isShowing());
		assertTrue(shadowOf(device(camera)).isPreviewing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(camera.findViewById(R.id.buttonClick).isEnabled());

		// The first photo is deleted so that the next listing holds only the new file.
		photos()[0].delete();
		// Bytes that do not decode as an image are expected to be written unchanged.
		shoot(camera, "not a picture".getBytes());
		assertArrayEquals("not a picture".getBytes(), Files.readAllBytes(photos()[0].toPath()));

		latestDialog().findViewById(R.id.buttonTakeAdditional).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		// With the working folder gone, saving the next shot fails and a toast reports it.
		Utils.DeleteRecursive(new File(Utils.getWorkingFolder(app)));
		shoot(camera, "not a picture".getBytes());
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Photo could not be saved"));
	}

	@Test
	public void savingAsksForStorageThenCopiesThePhotosToTheLibrary() throws Exception {
		CameraCapture camera = openCamera(new Intent(), 1080, 1920, null);
		// Save without storage permission only asks for it, and the screen stays open.
		shoot(camera, frame(1600, 1200, 0)).findViewById(R.id.buttonSavePhoto).performClick();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(camera).getLastRequestedPermission().requestedPermissions[0]);
		assertFalse(camera.isFinishing());

		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// 0 is PERMISSION_GRANTED; the copy happens in this callback, so the library count and
		// finishing are checked right after it.
		camera.onRequestPermissionsResult(0, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {0});
		assertEquals(1, libraryCount());
		assertTrue(camera.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(camera).getResultCode());
		assertEquals("Photo has been saved to the Photo Library", shadowOf(camera).getResultIntent().getStringExtra("STATUS_MSG"));
		try (Cursor c = app.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)) {
			c.moveToFirst();
			InputStream copy = app.getContentResolver().openInputStream(
					android.content.ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, c.getLong(c.getColumnIndexOrThrow("_id"))));
			// The library copy must match the file in the working folder byte for byte.
			assertArrayEquals(Files.readAllBytes(photos()[0].toPath()), copy.readAllBytes());
		}
	}

	@Test
	public void photosAreKeptLocallyAsTheyAreTaken() throws Exception {
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// With the keep-local preference on and storage granted, a shot is copied to the library
		// without pressing save.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.KEY_KEEPLOCAL), true).commit();
		ServerDetails.loadData(app);
		shoot(openCamera(new Intent(), 1080, 1920, null), frame(1600, 1200, 0));
		assertEquals(1, libraryCount());
	}

	@Test
	public void emailOpensTheReportAndOnlyItsSentResultClosesTheCamera() throws Exception {
		CameraCapture camera = openCamera(new Intent(), 1080, 1920, null);
		shoot(camera, frame(1600, 1200, 0)).findViewById(R.id.buttonEmailPhoto).performClick();
		// The report screen is started for result with request code 125.
		IntentForResult report = shadowOf(camera).getNextStartedActivityForResult();
		assertEquals(EmailPhotos.class.getName(), report.intent.getComponent().getClassName());
		assertEquals(125, report.requestCode);

		AlertDialog first = latestDialog();
		// A cancelled report brings the options back as a new dialog and leaves the camera open.
		shadowOf(camera).receiveResult(report.intent, Activity.RESULT_CANCELED, null);
		assertTrue(latestDialog() != first && latestDialog().isShowing());
		assertFalse(camera.isFinishing());

		// Result code 1, the value of RESULT_FIRST_USER, is the one that closes the camera with
		// "Email Sent".
		shadowOf(camera).receiveResult(report.intent, 1, null);
		assertTrue(camera.isFinishing());
		assertEquals("Email Sent", shadowOf(camera).getResultIntent().getStringExtra("STATUS_MSG"));
	}

	@Test
	public void cameraErrorsShowADialogThatClosesTheScreen() {
		// Opened without openCamera, so this test registers no camera info; the failure is
		// expected as an Error dialog, and dismissing it finishes the screen.
		CameraCapture camera = Robolectric.buildActivity(CameraCapture.class).setup().get();
		((android.view.TextureView) camera.findViewById(R.id.textureView)).getSurfaceTextureListener().onSurfaceTextureAvailable(null, 10, 10);
		idle();
		assertEquals("Error", shadowOf(latestDialog()).getTitle());
		latestDialog().dismiss();
		idle();
		assertTrue(camera.isFinishing());

		camera = openCamera(new Intent(), 1080, 1920, null);
		// The error callback captured by DeviceCamera is fired by hand, as the device would after
		// a media server crash.
		DeviceCamera.errorCallback.onError(Camera.CAMERA_ERROR_SERVER_DIED, null);
		idle();
		assertEquals("Media server died", shadowOf(latestDialog()).getMessage());
	}
}
