/*
 * Runs the app without a device: main runs this class through JUnit so that launch executes under
 * Robolectric, prints any failure's trace and exits with 0 on success and 1 otherwise. launch
 * resolves the app's launcher activity from its manifest, drives it through create, start, resume
 * and visible, and prints the text of each TextView on screen, depth first.
 */
package com.solmetra.pssnapshot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: under Robolectric, the Android host here, it does the launcher's part
 * (resolve the MAIN/LAUNCHER activity from the manifest, start it) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void launch() throws ClassNotFoundException {
		Context context = RuntimeEnvironment.getApplication();
		// Limiting the query to the app's own package keeps other launcher activities out of the
		// resolution.
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
		ActivityInfo info = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
		intent.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		Class<? extends Activity> start = Class.forName(info.name).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(start, intent).create().start().resume().visible().get();
		print(activity.findViewById(android.R.id.content));
	}

	/**
	 * Descends through ViewGroups and prints a TextView's text without looking inside it; buttons
	 * and edit fields are printed too, as they extend TextView.
	 */
	private static void print(View view) {
		if (view instanceof TextView)
			System.out.println(((TextView) view).getText());
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i));
	}
}
