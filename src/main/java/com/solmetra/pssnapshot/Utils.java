/*
 * Manages a per-session photo folder under the app's private "DATA" directory, copies its files to
 * the shared image store, and adds small file, stream, version and dialog helpers. workingFolder
 * and workingFolderWithoutSD are shared static state: getWorkingFolder and
 * getWorkingFolderWithoutSD create them lazily, createNewWorkingFolder replaces both, and
 * savePhotosToLibrary reads workingFolder directly, so it needs a folder to exist first. "Don't
 * show again" choices are stored as booleans in the default SharedPreferences under a key given by
 * the caller.
 */
package com.solmetra.pssnapshot;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Utils {
	public static void DeleteRecursive(File fileOrDirectory) {
		// Children are deleted depth first because File.delete removes a directory only when it is
		// empty.
		if (fileOrDirectory.isDirectory())
			for (File child : fileOrDirectory.listFiles())
				DeleteRecursive(child);

		fileOrDirectory.delete();
	}
	
	public static String getRootForWorkFolder(Context context) {
		// Gives "<base>/Photos", where base is the private directory from getBaseFolder.
		return String.format("%s/%s", getBaseFolder(context).getAbsolutePath(), "Photos");
	}
	
	public static void createNewWorkingFolder(Context context) {
		// The name has 14 digits, from year to second, so two calls within the same second get the
		// same name.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());
		workingFolderWithoutSD = sdf.format(new Date());
		workingFolder = String.format("%s/%s", getRootForWorkFolder(context), workingFolderWithoutSD);
		File f = new File(workingFolder);
		if (f.exists()) {
			// A folder with the same name is deleted first, so the new working folder always
			// starts empty.
			DeleteRecursive(f);
		}
		f.mkdirs();
	}

	public static String getWorkingFolder(Context context) {
		if (workingFolder == null) {
			createNewWorkingFolder(context);
		}
		return workingFolder;
	}
	
	public static String getWorkingFolderWithoutSD(Context context) {
		if (workingFolderWithoutSD != null) {
			return workingFolderWithoutSD;
		}
		// Called only for its side effect of creating both fields; the full path it returns is not
		// needed here.
		getWorkingFolder(context);
		return workingFolderWithoutSD;
	}
	
	public static void savePhotosToLibrary(Context context) {
		// Without write permission the method returns silently and copies nothing.
		if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {
				return;
		}
		File directory = new File(workingFolder);
			try {
				// Subdirectories are skipped; every regular file is inserted as a JPEG under its
				// own file name, whatever its extension.
				for (File file : directory.listFiles()) {
					if (file.isFile()) {
						ContentValues values = new ContentValues();
						values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
						values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

						Uri uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

						// save image into gallery
						try (FileOutputStream out = (FileOutputStream) context.getContentResolver().openOutputStream(uri, "w");
							 FileChannel inChannel = new FileInputStream(file).getChannel()) {
							FileChannel outChannel = out.getChannel();
							// The whole file is copied in one channel transfer into the stream
							// that the content resolver opened for the new entry.
							outChannel.transferFrom(inChannel, 0, inChannel.size());
						}
					}
				}
			} catch (IOException e) {

			}

	}
	
	protected static String workingFolder = null, workingFolderWithoutSD;
	
	public static void copyFile(String src, String dst) throws IOException {
		// The destination is created or overwritten, and try-with-resources closes both streams
		// even when the copy throws.
		try (FileInputStream inStream = new FileInputStream (new File (src));
			 FileOutputStream outStream = new FileOutputStream (new File (dst))) {
			 FileChannel inChannel = inStream.getChannel();
			 FileChannel outChannel = outStream.getChannel();
			 outChannel.transferFrom(inChannel, 0, inChannel.size());
		}
	}

	public static void enableBackButton(ActionBar actionBar) {
		// Activities with no action bar pass null here, and nothing is changed.
		if (actionBar == null) {
			return;
		}
		actionBar.setHomeButtonEnabled(true);
	    actionBar.setDisplayHomeAsUpEnabled(true);
	}
	
	public static String loadFileContent(InputStream stream) {
		StringBuilder retval = new StringBuilder();
		try {
			BufferedReader buffreader = new BufferedReader(new InputStreamReader(stream));
			String line;
			while ((line = buffreader.readLine()) != null) {
				// Each line is followed by CRLF, so line endings are normalized and even a last
				// line with no newline gets one.
				retval.append(line + "\r\n");
			}
			return retval.toString();
		} catch (FileNotFoundException e) {
			// File not found, so we return an empty string
		} catch (IOException e) {
			// Nothing to do; handle exception as empty and return empty string
		} finally {
			try {
				if (stream != null)
					stream.close();
			} catch (IOException e) {
				// We tried to close - failed. We will just return the data we might be able to get.
			}
		}
		// Reached only after a read error, so any partial content already read is discarded and ""
		// is returned.
		return "";
	}

	public static String getFileExtension(File f) {
		String strFullName = f.getName();
		int i = strFullName.lastIndexOf('.');
		// The extension keeps its dot and uses the last dot: "a.tar.gz" gives ".gz", "photo" gives
		// "", ".hidden" gives ".hidden".
		return (-1 == i) ? "" : strFullName.substring(i);
	}
	
	public static String getVersionName(Context context) {
		// "UNK" is returned when the package lookup fails.
		String version = "UNK";
	    try {
	    	PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        version = pInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	    	// Not returning version number in this case
	    }
	    return version;
	}
	
	public static File getBaseFolder(Context c) {
		// getDir creates the directory if it does not exist yet.
		return c.getDir("DATA", Context.MODE_PRIVATE);
	}
	
	public static File getEmailFolder(Context c) {
		// Only the File object is built; the folder is not created here.
		return new File(c.getCacheDir(), "emails");
	}
	
	private static void setDialogSetting(Context c, String strShowDefault, boolean bValue) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		SharedPreferences.Editor spe = sp.edit();
		spe.putBoolean(strShowDefault, bValue);
		// apply writes in the background, so the change is visible in memory at once but saved to
		// disk later.
		spe.apply();
	}
	
	public static boolean getDialogSetting(Context c, String strShowDefault) {
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
		// Defaults to true, so a dialog shows until the user ticks its checkbox.
		return sp.getBoolean(strShowDefault, true);
	}
	
	public static void showAlertWithOffOption(Activity parent, String strTitle, String strMsg, String strShowDefault) {
		// The check runs on the calling thread, before any work is posted to the UI thread.
		if (!getDialogSetting(parent, strShowDefault)) {
			return;
		}
		String strCheckBoxText = "Don't show again";
		// Posting to the UI thread lets callers on background threads show the dialog.
		parent.runOnUiThread(() -> {
			Context wrapped = new ContextThemeWrapper(parent, android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
			CheckBox checkBox = new CheckBox(wrapped);
			checkBox.setText(strCheckBoxText);
			checkBox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Ticking stores false, which makes later calls return early; unticking in the
					// same dialog stores true again.
					setDialogSetting(parent, strShowDefault, !isChecked);
				}
			});

			AlertDialog a = new AlertDialog.Builder(parent, AlertDialog.THEME_HOLO_LIGHT)
					.setView(checkBox)
					.setMessage(Html.fromHtml(strMsg))
					.setPositiveButton("OK", null)
					.create();
			if (strTitle != null) {
				a.setTitle(strTitle);
			}
			a.show();
		});
	}

	public static Uri getCachedURIFromFile(Context context, File file) {
		// The authority string has to match a FileProvider declared in the app manifest, or
		// getUriForFile throws.
		return FileProvider.getUriForFile(context, "com.solmetra.pssnapshot.fileprovider", file);
	}

}
