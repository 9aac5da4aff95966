/*
 * Runs a single camera screen that shows a live preview on a TextureView while tracking position
 * from the network and GPS providers. Each shutter press takes one JPEG, autofocusing first where
 * the camera supports it. A worker thread rotates, scales and crops the JPEG, stamps coordinates,
 * time, device ID and a checksum text onto it, and writes it into the working folder. An options
 * dialog then lets the user shoot again, save to the photo library, email or discard. The static
 * coordinate strings are written by onLocationChanged and read by the overlay and the annotation.
 * The camera is opened and released with the texture's lifetime, while location updates and the
 * overlay timer run between onResume and onPause.
 */
package com.solmetra.pssnapshot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is its own LocationListener, so fixes arrive in onLocationChanged. It is also its
 * own SurfaceTextureListener, so the camera is opened when the preview texture appears and
 * released when it is destroyed.
 */
public class CameraCapture extends Activity implements LocationListener, TextureView.SurfaceTextureListener {
    /**
     * Becomes true only on a live fix, never on a cached last-known one. ComputeTrustCode returns
     * an empty string until then, and only onCreate clears it again.
     */
    public static boolean bHaveValidCoordinates;
    public static final int CAPTURE_ACTIVITY_ID = 123;
    /**
     * Holds the latitude and longitude pair built by onLocationChanged. AnnotateImage writes "No
     * location information" back into it when it is still empty.
     */
    static String strTruncatedCoordinates = "";
    /**
     * Both strings are in degrees, minutes and seconds with a hemisphere letter. ComputeTrustCode
     * keeps only their digits.
     */
    static String strLatitude = "";
    static String strLongitude = "";
    /**
     * Set during annotation to the exact texts drawn on the most recent photo.
     */
    static String strDeviceID;
    static String strTrustIT;
    /**
     * Overwritten by each accepted fix before the DMS strings are rebuilt from it.
     */
    static double fLatitude = 53.558;
    static double fLongitude = 9.927;
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQ_WRITE_EXTERNAL_STORAGE = 0;
    /**
     * A pixel margin used as the text's left x offset, the spacing added to each text line, and
     * the slack in the font-size test.
     */
    private static final int BORDER_FROM_SCREEN = 10;
    /**
     * The processed photo is scaled to 816 pixels wide after rotation, then center-cropped to at
     * most 1088 pixels high.
     */
    private static final int DESIRED_IMAGE_HEIGHT = 1088;
    private static final float DESIRED_IMAGE_WIDTH = 816.0f;
    /**
     * The reference is static and replaced by each onCreate. Timer tasks, delayed handlers and
     * error dialogs read it so they can return early once the activity is gone.
     */
    private static WeakReference<CameraCapture> wrCameraCapture;
    /**
     * Minimum time in milliseconds between updates; the minimum distance is 0.
     */
    private static final int LOCATION_UPDATE_FREQUENCY = 5000;
    private Button buttonClick;
    private Camera mCamera;
    /**
     * Set false when returning from the email screen, so the next texture-available callback
     * leaves the preview stopped under the reopened options dialog. That callback then sets it
     * back to true.
     */
    private boolean startPreviewMode;
    /**
     * After a live GPS fix, network fixes are ignored until GPS status leaves AVAILABLE or
     * location finding restarts.
     */
    private boolean bHaveGPSCoordinates;
    private LocationManager locationManager;
    /**
     * The time of the latest overlay refresh. ComputeTrustCode and AnnotateImage both format this
     * value, not the capture time.
     */
    private Date workingDate;
    private String deviceUID;
    /**
     * True when a dialog button handled the dismissal, so the dismiss listener does not also
     * restart the preview.
     */
    private boolean bAskDlgDismissedOK;
    private AlertDialog dlgAskPhotoOptions;
    private ProgressDialog dlgProcessing;
    /**
     * pictureStarted marks a shutter press waiting for autofocus, and pictureInProgress marks a
     * capture already issued. Together they allow one takePicture per press; startPreview clears
     * both.
     */
    private boolean pictureStarted;
    private boolean pictureInProgress;
    /**
     * Set by setupCameraFocus and never reset; they choose between direct capture and capture
     * through autofocus.
     */
    private boolean autoFocusAvailable;
    private boolean continuousFocusUsed;
    private Timer overlayUpdateTimer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cameracapture);
        // Stored before any timer or callback can run, since those read it.
        wrCameraCapture = new WeakReference<CameraCapture>(CameraCapture.this);

        startPreviewMode = true;
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        pictureStarted = false;
        pictureInProgress = false;
        deviceUID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        bHaveValidCoordinates = false;
        // The first fix delivered is treated as stale (shown red) until a live update clears this
        // flag.
        bIsLastKnownLocation = true;

        buttonClick = findViewById(R.id.buttonClick);
        // Saved so a live fix can restore the layout's colour after a stale fix turned the text
        // red.
        initialTextColor = getTvCoordinates().getCurrentTextColor();

        TextureView textureView = findViewById(R.id.textureView);
        // The camera is not opened here; onSurfaceTextureAvailable does it once the texture
        // exists.
        textureView.setSurfaceTextureListener(this);
        buttonClick.setOnClickListener(onTakePictureClicked);
    }

    private TextView getTvCoordinates() {
        return findViewById(R.id.tvCoordinates);
    }

    /**
     * Every setting is applied to one Parameters object and pushed to the camera with a single
     * setParameters call at the end.
     */
    private void cameraOpened(Camera camera, int width, int height) {
        Camera.Parameters params = camera.getParameters();
        setupPreviewAndPictureSize(params, width, height);
        setupCameraFocus(params);
        setupCameraFlash(params);
        camera.setParameters(params);
    }

    /**
     * Continuous picture focus is preferred over plain auto focus. autoFocusAvailable becomes true
     * in both cases, so the shutter then goes through autoFocus. With neither mode, or a null
     * list, the picture is taken directly.
     */
    private void setupCameraFocus(Camera.Parameters params) {
        List<String> focusModes = params.getSupportedFocusModes();
        if (focusModes != null) {
            if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                autoFocusAvailable = true;
                continuousFocusUsed = true;
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                autoFocusAvailable = true;
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
    }

    /**
     * The requested mode is applied only when the camera lists it. A null or empty list leaves the
     * flash untouched.
     */
    private void setupCameraFlash(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        if (flashModes != null && flashModes.size() != 0) {
            String sFlashParam = params.getFlashMode();
            // Other values, or a mode the camera lacks, leave the current flash mode.
            switch (ServerDetails.nFlashMode) {
                case ServerDetails.FLASH_MODE_AUTO:
                    sFlashParam = Camera.Parameters.FLASH_MODE_AUTO;
                    break;
                case ServerDetails.FLASH_MODE_ON:
                    sFlashParam = Camera.Parameters.FLASH_MODE_ON;
                    break;
                case ServerDetails.FLASH_MODE_OFF:
                    sFlashParam = Camera.Parameters.FLASH_MODE_OFF;
                    break;
            }
            if (flashModes.contains(sFlashParam)) {
                params.setFlashMode(sFlashParam);
            }
        }
    }

    /**
     * Picks the size with the smallest squared distance to the target, and the strict comparison
     * keeps the first on ties. For a 1080x1920 target, 1920x1080 scores 840²+840² = 1411200 and
     * 1280x720 scores 200²+1200² = 1480000, so 1920x1080 wins. An empty list returns -1.
     */
    private int closestSizeIndex(List<Camera.Size> sizes, int width, int height) {
        int idx = -1;
        int uMinDist = Integer.MAX_VALUE;

        for (int i = 0; i < sizes.size(); ++i) {
            Camera.Size s = sizes.get(i);
            int xWidth = s.width - width;
            int xHeight = s.height - height;

            int uDist = xWidth * xWidth + xHeight * xHeight;

            if (uDist < uMinDist) {
                uMinDist = uDist;
                idx = i;
            }
        }
        return idx;
    }

    /**
     * Preview and picture sizes are both matched to the texture's width and height. The saved
     * picture's resolution therefore follows the view size.
     */
    private void setupPreviewAndPictureSize(Camera.Parameters params, int width, int height) {
        int idx;
        // preview size
        List<Camera.Size> sizes = params.getSupportedPreviewSizes();
        if (sizes != null) {
            idx = closestSizeIndex(sizes, width, height);
            if (-1 != idx) {
                params.setPreviewSize(sizes.get(idx).width, sizes.get(idx).height);
            }
        }
        // picture size
        sizes = params.getSupportedPictureSizes();
        if (sizes != null) {
            idx = closestSizeIndex(sizes, width, height);
            if (-1 != idx) {
                params.setPictureSize(sizes.get(idx).width, sizes.get(idx).height);
            }
        }
    }

    /**
     * The Timer thread cannot touch views, so each tick posts to the UI thread. The first run is
     * immediate, then one runs every 60000 ms, which matches the minute resolution of the
     * on-screen time.
     */
    private void startOverlayUpdates() {
        overlayUpdateTimer = new Timer();
        overlayUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                runOnUiThread(() -> {
                    final CameraCapture activity = wrCameraCapture.get();
                    if (activity == null) return;
                    updateOverlayValues();
                });
            }
        }, 0, 60000);
    }

    /**
     * Nulling the timer makes repeated calls harmless; onResume creates a fresh Timer.
     */
    private void stopOverlayUpdates() {
        if (overlayUpdateTimer != null) {
            overlayUpdateTimer.cancel();
            overlayUpdateTimer = null;
        }
    }

    private final View.OnClickListener onTakePictureClicked = new View.OnClickListener() {
        @Override
        public void onClick(View v)  {
            try {
                if (pictureInProgress) return;

                v.setEnabled(false);
                if (!autoFocusAvailable) {
                    mCamera.takePicture(null, null, jpegCallback);
                } else {
                    pictureStarted = true;
                    mCamera.autoFocus(autoFocusCB);
                }
            } catch (RuntimeException e) {
                displayCameraErrorAndQuit(e.getMessage());
            }
        }
    };

    /**
     * Refreshes workingDate first, because ComputeTrustCode, called at the end, and AnnotateImage
     * both format it.
     */
    private void updateOverlayValues() {
        workingDate = new Date();
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.US);
        final String strDateTime = sdfDateTime.format(workingDate);

        TextView tv = findViewById(R.id.tvDateTime);
        tv.setText(strDateTime);

        TextView tvTrust = findViewById(R.id.tvTrust);
        TextView tvUID = findViewById(R.id.tvUID);

        if (deviceUID != null) {
            tvUID.setText(deviceUID);
        }

        if (tvTrust != null) {
            tvTrust.setText(ComputeTrustCode());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Location updates and the overlay timer run only while the activity is resumed; onPause
        // stops both and drops the progress dialog.
        startLocationFinding();
        startOverlayUpdates();
    }

    @Override
    protected void onPause() {
        stopLocationFinding();
        stopOverlayUpdates();
        dismissProcessingDialog();
        super.onPause();
    }

    private boolean bIsLastKnownLocation = true;

    /**
     * The checksum input is a 14-digit timestamp of workingDate followed by the digits of both DMS
     * strings. For 12°5'3.12"N and 7°0'0.0"E the coordinate part is "125312" + "7000". The result
     * looks like "<checksum> (v<versionName>)". It returns empty until a live fix has arrived.
     */
    private String ComputeTrustCode() {
        if (strLatitude.isEmpty()) return "";

        if (!bHaveValidCoordinates) return "";
        String strLat = strLatitude.replaceAll("[^\\d]", "");
        String strLong = strLongitude.replaceAll("[^\\d]", "");
        String strCoordinates = String.format("%s%s", strLat, strLong);

        // This format uses the default locale, while the on-screen times use Locale.US.
        SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
        final String strDate = sdfDateTime.format(workingDate);
        String strCheckSumBase = String.format("%s%s", strDate, strCoordinates);
        String strCheckSum = TrustIT.CheckSum(strCheckSumBase);

        String strVersion = Utils.getVersionName(this);
        return String.format("%s (v%s)", strCheckSum, strVersion);
    }

    /**
     * Draws the photo onto a new bitmap of the same size and config, then writes four shadowed
     * white lines up from the bottom-left corner. If that allocation runs out of memory, the input
     * is returned unannotated.
     */
    private Bitmap AnnotateImage(Bitmap bitmap) {
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();

        try {
            Bitmap mutableBitmap = Bitmap.createBitmap(imgWidth, imgHeight, bitmap.getConfig());
            Canvas canvas = new Canvas(mutableBitmap);
            Paint paint = new Paint();

            canvas.drawBitmap(bitmap, 0, 0, paint);
            paint.setColor(Color.WHITE);
            paint.setTextAlign(Paint.Align.LEFT);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setShadowLayer(1, 2, 2, Color.BLACK);

            Rect bounds = new Rect();
            int textsize = 22;

            if (strTruncatedCoordinates.isEmpty()) strTruncatedCoordinates = "No location information";

            // The font grows from 22 until the coordinate text plus the margin exceeds a third of
            // the image width. For an 816-wide photo it stops at the first size where the text is
            // wider than 262 pixels, and all four lines use that size.
            do {
                paint.setTextSize(textsize);
                paint.getTextBounds(strTruncatedCoordinates, 0, strTruncatedCoordinates.length(), bounds);
                if (bounds.width() + BORDER_FROM_SCREEN > imgWidth / 3) {
                    break;
                }
                ++textsize;
            } while (true);
            // Adding the margin means the first subtraction puts the bottom baseline one text
            // height plus descent above the edge. With "W" bounds 16 high and bottom 0, each
            // section is 26 pixels and a 1088-high image gets baselines 1072, 1046, 1020 and 994.
            imgHeight += BORDER_FROM_SCREEN;

            // to get vertical height, use any one character
            paint.getTextBounds("W", 0, 1, bounds);
            int iSectionHeight = bounds.height() + bounds.bottom;
            iSectionHeight += BORDER_FROM_SCREEN;

            strTrustIT = ComputeTrustCode();
            imgHeight -= iSectionHeight;
            // From the bottom up, the lines are the trust code, the device ID, the date and time
            // with seconds, and the coordinates.
            canvas.drawText(strTrustIT, BORDER_FROM_SCREEN, imgHeight, paint);

            // Read from the overlay, which shows ANDROID_ID when that was not null.
            strDeviceID = ((TextView) findViewById(R.id.tvUID)).getText().toString();
            imgHeight -= iSectionHeight;
            canvas.drawText(strDeviceID, BORDER_FROM_SCREEN, imgHeight, paint);

            SimpleDateFormat sdfDateTime = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US);
            final String strDateTime = sdfDateTime.format(workingDate);
            imgHeight -= iSectionHeight;
            canvas.drawText(strDateTime, BORDER_FROM_SCREEN, imgHeight, paint);

            imgHeight -= iSectionHeight;
            canvas.drawText(strTruncatedCoordinates, BORDER_FROM_SCREEN, imgHeight, paint);
            return mutableBitmap;
        } catch (OutOfMemoryError e) {
            return bitmap;
        }
    }

    /**
     * Returns silently when neither location permission is granted or the provider is disabled. A
     * cached location is fed through onLocationChanged with the stale flag set, so it is shown red
     * and does not count as valid. Updates are then requested on the calling thread's looper. Any
     * exception opens the error dialog and closes the activity.
     */
    private void startProvider(String provider) {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) &&
                (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) !=
                        PackageManager.PERMISSION_GRANTED)) {
            return;
        }

        try {
            if (!locationManager.isProviderEnabled(provider)) {
                return;
            }

            Location lastLoc = locationManager.getLastKnownLocation(provider);
            if (null != lastLoc) {
                bIsLastKnownLocation = true;
                onLocationChanged(lastLoc);
            }
            locationManager.requestLocationUpdates(provider, LOCATION_UPDATE_FREQUENCY, 0.0f, this, null);
        } catch (Exception e) {
            displayCameraErrorAndQuit(e.getMessage());
        }
    }

    /**
     * The network provider starts before GPS, so a cached GPS location is applied last and ends up
     * on screen. The GPS preference is cleared so network fixes are accepted again.
     */
    private void startLocationFinding() {
        bHaveGPSCoordinates = false;
        startProvider(LocationManager.NETWORK_PROVIDER);
        startProvider(LocationManager.GPS_PROVIDER);
    }

    private void stopLocationFinding() {
        if (locationManager != null)
            locationManager.removeUpdates(this);
    }

    /**
     * Runs when a provider is enabled or disabled, so the set of active providers is rebuilt from
     * their current state.
     */
    private void restartLocationFinding() {
        stopLocationFinding();
        startLocationFinding();
    }

    /**
     * Drops the sign; callers add the hemisphere letter. For 12.0842, degrees are 12, 0.0842*60 =
     * 5.052 gives 5 minutes, and 0.052*60 = 3.12 seconds, so the result is 12°5'3.12".
     * DecimalFormat uses the default locale, so the decimal separator can vary.
     */
    private String decimalToDMS(double coord) {
        String output, degrees, minutes, seconds;
        coord = Math.abs(coord);

        double mod = coord % 1;
        int intPart = (int) coord;

        degrees = String.valueOf(intPart);

        coord = mod * 60;
        mod = coord % 1;
        intPart = (int) coord;
        minutes = String.valueOf(intPart);

        coord = mod * 60;
        seconds = new DecimalFormat("0.0#").format(coord);

        output = degrees + "°" + minutes + "'" + seconds + "\"";
        return output;
    }

    /**
     * Exactly 0.0 gets no hemisphere letter; the same holds for longitude below.
     */
    private String ConvertLatitudeToString() {
        String latDMS = decimalToDMS(fLatitude);

        if (fLatitude > 0.0) {
            latDMS += "N";
        } else if (fLatitude < 0.0) {
            latDMS += "S";
        }
        return latDMS;
    }

    private String ConvertLongitudeToString() {
        String longDMS = decimalToDMS(fLongitude);

        if (fLongitude > 0.0) {
            longDMS += "E";
        } else if (fLongitude < 0.0) {
            longDMS += "W";
        }
        return longDMS;
    }

    private int initialTextColor = 0;

    @Override
    public void onLocationChanged(Location location) {
        // Provider filtering applies only to live fixes. A GPS fix sets the GPS preference, and a
        // network fix is dropped while that preference holds.
        if (!bIsLastKnownLocation) {
            if (0 == location.getProvider().compareToIgnoreCase(LocationManager.GPS_PROVIDER)) {
                bHaveGPSCoordinates = true;
            } else if (0 == location.getProvider().compareToIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                if (bHaveGPSCoordinates) return;
            }
        }
        fLatitude = location.getLatitude();
        fLongitude = location.getLongitude();

        strLatitude = ConvertLatitudeToString();
        strLongitude = ConvertLongitudeToString();
        strTruncatedCoordinates = String.format("%s %s", strLatitude, strLongitude);

        TextView tv = getTvCoordinates();
        tv.setText(strTruncatedCoordinates);

        // A stale fix is shown red and leaves bHaveValidCoordinates unchanged. A live one marks
        // the coordinates valid and restores the original colour.
        if (bIsLastKnownLocation) {
            tv.setTextColor(Color.RED);
        } else {
            bHaveValidCoordinates = true;
            tv.setTextColor(initialTextColor);
        }
        updateOverlayValues();
        // Cleared after each call, so every later update counts as live until startProvider sets
        // it again.
        bIsLastKnownLocation = false;
    }

    @Override
    public void onProviderDisabled(String provider) {
        restartLocationFinding();
    }

    @Override
    public void onProviderEnabled(String provider) {
        restartLocationFinding();
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // when the GPS provider is no longer available,
        // network positions are accepted again

        if (LocationProvider.AVAILABLE != status &&
                0 == provider.compareToIgnoreCase(LocationManager.GPS_PROVIDER)) {
            bHaveGPSCoordinates = false;
        }
    }

    /**
     * The dialog is reused if it exists and shown only if hidden. It cannot be cancelled, so it
     * stays until askOptions or onPause dismisses it.
     */
    private void startProcessingDialog() {
        if (dlgProcessing == null) {
            dlgProcessing = new ProgressDialog(this, AlertDialog.THEME_HOLO_LIGHT);
        }
        if (!dlgProcessing.isShowing()) {
            dlgProcessing.setMessage("Processing ...");
            dlgProcessing.setIndeterminate(true);
            dlgProcessing.setCancelable(false);
            dlgProcessing.show();
        }
    }

    /**
     * Runs on a worker thread because decoding, scaling and compressing are slow. The preview is
     * stopped first so the captured frame stays on screen, and askOptions is always posted back to
     * the UI thread, even after an IOException, which a toast reports. The file name has one-second
     * resolution, so two photos in the same second share a name.
     */
    private void processPhoto(final byte[] data) {
        mCamera.stopPreview();
        startProcessingDialog();
        Thread t = new Thread() {
            Bitmap bitmap;
            public void run() {
                try {
                    SimpleDateFormat sdfDateTime = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
                    final String strPhotoName = String.format("%s.jpg", sdfDateTime.format(new Date()));

                    String strPath = Utils.getWorkingFolder(CameraCapture.this);
                    strPath = String.format("%s/%s", strPath, strPhotoName);
                    FileOutputStream out = new FileOutputStream(strPath);
                    try {
                        // A null decode means the bytes are not a decodable image, and they are
                        // written to the file unchanged.
                        bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        if (bitmap != null) {
                            Matrix matrix = new Matrix();
                            // Rotating by 90 degrees and scaling by 816 / source height makes the
                            // rotated width 816. A 4032x3024 JPEG becomes 816x1088 with no crop. A
                            // 1920x1080 one becomes 816x1451, which is then cropped from y = 181.
                            matrix.postRotate(90);

                            float fScaleFactor = DESIRED_IMAGE_WIDTH / bitmap.getHeight();
                            matrix.postScale(fScaleFactor, fScaleFactor);

                            try {
                                Bitmap processedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                                try {
                                    if (processedBitmap.getHeight() > DESIRED_IMAGE_HEIGHT) {
                                        int iYOffset = (processedBitmap.getHeight() - DESIRED_IMAGE_HEIGHT) / 2;
                                        // Keeps the vertical center. If cropping throws
                                        // IllegalArgumentException, the uncropped bitmap is
                                        // annotated instead.
                                        processedBitmap = Bitmap.createBitmap(processedBitmap, 0, iYOffset, processedBitmap.getWidth(), DESIRED_IMAGE_HEIGHT);
                                    }
                                } catch (IllegalArgumentException e) {
                                    // nothing to do
                                }
                                bitmap = AnnotateImage(processedBitmap);
                            } catch (OutOfMemoryError e) {
                                // Running out of memory during the transform annotates the
                                // decoded, unrotated bitmap instead.
                                bitmap = AnnotateImage(bitmap);
                            } finally {
                                // The finally block compresses whichever bitmap is current, at
                                // JPEG quality 75.
                                bitmap.compress(Bitmap.CompressFormat.JPEG, 75, out);
                            }
                        } else {
                            out.write(data);
                        }
                    } catch (OutOfMemoryError e) {
                        // Running out of memory while decoding writes the original JPEG bytes.
                        out.write(data);
                    } finally {
                        // The file is closed before it is copied to the library, so the copy sees
                        // complete data.
                        out.close();
                    }
                    // When photos are kept locally, each one is copied here. Otherwise the copy
                    // happens only through the Save button.
                    if (ServerDetails.bKeepPhotosLocally) {
                        Utils.savePhotosToLibrary(CameraCapture.this);
                    }
                } catch (IOException e) {
                    runOnUiThread(() -> Toast.makeText(CameraCapture.this, "Photo could not be saved: " + e.getMessage(), Toast.LENGTH_LONG).show());
                }
                runOnUiThread(() -> askOptions());
            }
        };
        t.start();
    }

    /**
     * Logs the message, then shows a modal error on the UI thread, so it can be called from any
     * thread. Dismissing the dialog finishes the activity.
     */
    private void displayCameraErrorAndQuit(String message) {
        Log.e("CameraCapture", message);
        runOnUiThread(() -> {
            final CameraCapture activity = wrCameraCapture.get();
            if (activity == null) return;

            AlertDialog dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT).create();
            dialog.setTitle("Error");
            dialog.setMessage(message);
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Dismiss", (DialogInterface.OnClickListener) null);
            dialog.setOnDismissListener(dlg -> finish());
            dialog.show();
        });
    }

    private final Camera.AutoFocusCallback autoFocusCB = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            try {
                if (pictureInProgress) return;
                if (!pictureStarted) return;

                pictureInProgress = true;
                camera.takePicture(shutterCB, rawPictureCB, postviewPictureCB, jpegCallback);
            } catch (RuntimeException e) {
                pictureStarted = false;
                pictureInProgress = false;
                displayCameraErrorAndQuit(e.getMessage());
            }
        }
    };

    private final Camera.PictureCallback jpegCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            // Only pictureStarted is cleared here. pictureInProgress stays set until startPreview,
            // which blocks stray autofocus callbacks during processing.
            pictureStarted = false;
            processPhoto(data);
        }
    };

    private final Camera.ShutterCallback shutterCB = () -> {
        // nothing to do here
    };

    private final Camera.PictureCallback rawPictureCB = (data, camera) -> {
        // nothing to do here
    };

    private final Camera.PictureCallback postviewPictureCB = (data, camera) -> {
        // nothing to do here
    };

    private void dismissProcessingDialog() {
        if (dlgProcessing != null) {
            dlgProcessing.dismiss();
            dlgProcessing = null;
        }
    }

    /**
     * Take additional and Email mark the dismissal as handled before dismissing. Save asks for
     * storage permission first. Cancel deletes the whole working folder recursively, so every
     * photo in it goes, not just the last one. It then returns RESULT_CANCELED.
     */
    private void askOptions() {
        dismissProcessingDialog();
        bAskDlgDismissedOK = false;

        View v = getLayoutInflater().inflate(R.layout.dlgaskwhattodo, null);
        Button buttonAdditional = v.findViewById(R.id.buttonTakeAdditional);
        buttonAdditional.setOnClickListener(v1 -> {
            bAskDlgDismissedOK = true;
            dlgAskPhotoOptions.dismiss();
            dlgAskPhotoOptions = null;
            updateOverlayValues();
            startPreview();
        });

        Button buttonSavePhoto = v.findViewById(R.id.buttonSavePhoto);
        buttonSavePhoto.setOnClickListener(v12 -> {
            // Without the permission, the dialog stays open and onRequestPermissionsResult
            // continues with a forced save.
            if (ContextCompat.checkSelfPermission(CameraCapture.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(CameraCapture.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_EXTERNAL_STORAGE);
            } else {
                saveToPhotoLibraryAndFinish(false);
            }
        });

        Button buttonGetEmailPhoto = v.findViewById(R.id.buttonEmailPhoto);
        buttonGetEmailPhoto.setOnClickListener(v13 -> {
            bAskDlgDismissedOK = true;
            dlgAskPhotoOptions.dismiss();
            dlgAskPhotoOptions = null;

            startActivityForResult(new Intent(getApplicationContext(), EmailPhotos.class), EmailPhotos.EMAILPHOTOS_ACTIVITY_ID);
        });

        Button buttonCancel = v.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(v14 -> {
            Utils.DeleteRecursive(new File(Utils.getWorkingFolder(CameraCapture.this)));
            bAskDlgDismissedOK = true;
            dlgAskPhotoOptions.dismiss();
            setResult(RESULT_CANCELED);
            finish();
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        dlgAskPhotoOptions = builder.setView(v)
                .setCancelable(false)
                .create();

        // Only a dismissal that no button handled returns to the live preview.
        dlgAskPhotoOptions.setOnDismissListener(dialog -> {
            if (!bAskDlgDismissedOK) {
                dlgAskPhotoOptions = null;
                updateOverlayValues();
                startPreview();
            }
        });

        dlgAskPhotoOptions.show();
    }

    /**
     * Copies to the library unless processPhoto already did (keep-locally set) and bForce is
     * false. A save after a fresh permission grant passes true and copies even when keep-locally
     * is set.
     */
    private void saveToPhotoLibraryAndFinish(boolean bForce) {
        if (!ServerDetails.bKeepPhotosLocally || bForce) {
            Utils.savePhotosToLibrary(this);
        }

        Intent intent = new Intent();
        intent.putExtra("STATUS_MSG", "Photo has been saved to the Photo Library");
        setResult(RESULT_OK, intent);

        bAskDlgDismissedOK = true;
        dlgAskPhotoOptions.dismiss();
        dlgAskPhotoOptions = null;
        finish();
    }

    /**
     * Clears both capture flags and restarts the preview.
     */
    private void startPreview() {
        pictureInProgress = false;
        pictureStarted = false;
        mCamera.startPreview();

        // re-enable the shutter button and refocus shortly after the preview restarts
        Handler h = new Handler();
        // After 200 ms the shutter is enabled again. In continuous mode cancelAutoFocus returns to
        // continuous focusing; otherwise autoFocus runs, and its callback returns early because
        // pictureStarted is false.
        h.postDelayed(() -> {
            CameraCapture activity = wrCameraCapture.get();
            if (activity == null) return;

            buttonClick.setEnabled(true);
            if (mCamera == null) return;
            if (continuousFocusUsed) {
                mCamera.cancelAutoFocus();
            } else {
                mCamera.autoFocus(autoFocusCB);
            }
        }, 200);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        try {
            // Opens the default camera; a null result means there is none.
            mCamera = Camera.open();
            if (mCamera == null) {
                displayCameraErrorAndQuit("Cannot open camera!");
                return;
            }
            mCamera.setErrorCallback((error, camera) -> {
                switch (error) {
                    case Camera.CAMERA_ERROR_UNKNOWN:
                        displayCameraErrorAndQuit("Unspecified camera error");
                        break;
                    case Camera.CAMERA_ERROR_SERVER_DIED:
                        displayCameraErrorAndQuit("Media server died");
                        break;
                }
            });
            // Any Throwable while opening or configuring stops here, before the texture is
            // attached.
            cameraOpened(mCamera, width, height);
        } catch (Throwable e) {
            displayCameraErrorAndQuit(e.getMessage());
            return;
        }

        try {
            mCamera.setPreviewTexture(surfaceTexture);
            setCameraDisplayOrientation();
            // When returning from the email screen, the preview stays stopped behind the options
            // dialog, and the flag is reset for the next time the texture appears.
            if (startPreviewMode) {
                startPreview();
            } else {
                startPreviewMode = true;
            }
        } catch (Throwable e) {
            displayCameraErrorAndQuit(e.getMessage());
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    /**
     * The camera is released whenever the texture goes away and reopened in
     * onSurfaceTextureAvailable. Returning true lets the TextureView release the SurfaceTexture.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Turns the sensor's mounting angle and the display rotation into the preview's display angle.
     * For a back camera mounted at 90 with ROTATION_0 the result is (90-0+360)%360 = 90. A front
     * camera at 270 with ROTATION_90 gives (270+90)%360 = 0, then (360-0)%360 = 0, to account for
     * mirroring.
     */
    private void setCameraDisplayOrientation() {
        int orientation = 0;
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(0, info);
        int rotation = getWindowManager().getDefaultDisplay().getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                orientation = 0;
                break;
            case Surface.ROTATION_90:
                orientation = 90;
                break;
            case Surface.ROTATION_180:
                orientation = 180;
                break;
            case Surface.ROTATION_270:
                orientation = 270;
                break;
        }
        int result;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            result = (info.orientation + orientation) % 360;
            result = (360 - result) % 360;
        } else {
            result = (info.orientation - orientation + 360) % 360;
        }
        mCamera.setDisplayOrientation(result);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (EmailPhotos.EMAILPHOTOS_ACTIVITY_ID == requestCode) {
            // Any result but RESULT_FIRST_USER, including RESULT_OK and RESULT_CANCELED, reopens
            // the options.
            if (RESULT_FIRST_USER != resultCode) {
                // The preview is not restarted here. This flag keeps the texture-available
                // callback after returning from stopping the reopened dialog being covered by a
                // live preview.
                startPreviewMode = false;
                askOptions();
            } else {
                // RESULT_FIRST_USER from the email screen means the email went out. The activity
                // closes with RESULT_OK and a status message.
                Intent intent = new Intent();
                intent.putExtra("STATUS_MSG", "Email Sent");
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case REQ_WRITE_EXTERNAL_STORAGE:
                // Every entry must be granted. An empty grantResults array, which the platform
                // delivers when the request is interrupted, leaves bGranted true and proceeds to
                // the forced save.
                boolean bGranted = true;
                for (int x : grantResults) {
                    if (x != PackageManager.PERMISSION_GRANTED) {
                        bGranted = false;
                        break;
                    }
                }
                if (bGranted) {
                    saveToPhotoLibraryAndFinish(true);
                } else {
                    Toast.makeText(this, "No permissions", Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
