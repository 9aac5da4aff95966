package com.solmetra.pssnapshot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.TextureView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

/** Test helper: runs the app's screens as the program joins them, with the device's parts played by Robolectric. */
public abstract class AppRun {
	protected Application app;

	@Before
	public void resetApp() {
		app = RuntimeEnvironment.getApplication();
		// The app keeps its state in statics, which outlive one test's application.
		ServerDetails.bHaveValidData = false;
		Utils.workingFolder = null;
		CameraCapture.strLatitude = CameraCapture.strLongitude = CameraCapture.strTruncatedCoordinates = "";
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1000000, 1000000, 1000000);
		DeviceCamera.errorCallback = null;
		DeviceCamera.offers = "";
		// FileProvider keeps each authority's roots in a static cache, while each test has its own cache folder.
		((java.util.Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	protected void setDetails(String first, String last) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.KEY_FIRSTNAME), first)
				.putString(app.getString(R.string.KEY_LASTNAME), last).commit();
	}

	/** Waits for the app's worker threads, then runs what they posted to the UI thread. */
	protected static void settle() throws InterruptedException {
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getName().startsWith("com.solmetra") || t.getName().startsWith("Thread-"))
				t.join(20000);
		idle();
	}

	protected static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static AlertDialog latestDialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Start screen, details set, permissions granted: the take-photos button starts the camera screen. */
	protected IntentForResult takePhotos(MainScreen main) {
		shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION);
		main.findViewById(R.id.btnTakePhoto).performClick();
		IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CameraCapture.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	/** The camera screen, its texture view made ready by the device with the given size; a fix, if given, comes cached and then live. */
	protected CameraCapture openCamera(Intent intent, int width, int height, Location fix) {
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		ShadowCamera.addCameraInfo(0, info);
		LocationManager locations = app.getSystemService(LocationManager.class);
		if (fix != null)
			shadowOf(locations).setLastKnownLocation(fix.getProvider(), fix);
		CameraCapture camera = Robolectric.buildActivity(CameraCapture.class, intent).setup().get();
		TextureView view = camera.findViewById(R.id.textureView);
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(null, width, height);
		if (fix != null)
			shadowOf(locations).simulateLocation(fix);
		idle();
		return camera;
	}

	protected static Location fix(String provider, double latitude, double longitude) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis());
		return location;
	}

	/** The device camera that the camera screen opened. */
	protected static Camera device(CameraCapture camera) {
		return ReflectionHelpers.getField(camera, "mCamera");
	}

	/** Shutter, then the focus callback that hands over the device's data; returns once the options dialog shows. */
	protected static AlertDialog shoot(CameraCapture camera, byte[] data) throws InterruptedException {
		DeviceCamera.jpeg = data;
		camera.findViewById(R.id.buttonClick).performClick();
		shadowOf(device(camera)).invokeAutoFocusCallback(true, device(camera));
		settle();
		return latestDialog();
	}

	protected static AlertDialog shoot(CameraCapture camera, Bitmap picture) throws InterruptedException {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 95, jpeg);
		return shoot(camera, jpeg.toByteArray());
	}

	/** A landscape frame from the sensor: its left part red, the rest green. */
	protected static Bitmap frame(int width, int height, int redWidth) {
		Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.GREEN);
		Paint red = new Paint();
		red.setColor(Color.RED);
		new Canvas(picture).drawRect(0, 0, redWidth, height, red);
		return picture;
	}

	/** The device's camera: hands the app a JPEG of the run's making and keeps the error callback. */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		static byte[] jpeg;
		static Camera.ErrorCallback errorCallback;
		/** What the device offers beside Robolectric's defaults, as "key=value;key=value". */
		static String offers = "";

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			for (String offer : offers.split(";"))
				if (!offer.isEmpty())
					parameters.set(offer.split("=")[0], offer.split("=")[1]);
			return parameters;
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw,
				Camera.PictureCallback postview, Camera.PictureCallback jpegCallback) {
			jpegCallback.onPictureTaken(jpeg, null);
		}

		@Implementation
		protected void setErrorCallback(Camera.ErrorCallback callback) {
			errorCallback = callback;
		}
	}
}
