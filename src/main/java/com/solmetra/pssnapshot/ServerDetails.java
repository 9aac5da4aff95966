/*
 * Holds the user's name, company, flash mode and keep-photos-locally setting in static fields,
 * read from the default SharedPreferences under keys taken from string resources, and shows them
 * for editing as a header-based preference screen with two fragments. Other code calls
 * IsConfigurationOK, which loads the fields through loadData. bHaveValidData is both the "names
 * present" result and the cache flag: loadData skips reading while it is true. While this screen
 * is resumed, any preference change clears the flag, and onPause reads the fields again. The
 * keep-locally checkbox asks for external storage write permission and is unchecked if the user
 * refuses.
 */
package com.solmetra.pssnapshot;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import androidx.core.content.ContextCompat;
import androidx.legacy.app.FragmentCompat;

import java.util.List;

public class ServerDetails extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {
	public final static int USER_DETAILS_ACTIVITY_ID = 124;
	
	/**
	 * Returns true only when both first and last name are non-empty; because loadData rereads
	 * whenever the flag is false, an incomplete setup is read again on every call.
	 */
	public static boolean IsConfigurationOK(Context context) {
		loadData(context);
		return bHaveValidData;
	}
	
	/**
	 * Synchronized so that two first calls do not interleave the key and field writes; once the
	 * data is valid, later calls return at once with the cached fields.
	 */
	protected static synchronized void loadData(Context context) {
		if (bHaveValidData) {
			return;
		}
		Resources resources = context.getResources();
		// The keys must match those in the preference XML, and they must be set before
		// loadDataFromSharedPreference runs, which onPause relies on after onCreate has called
		// loadData.
		KEY_FIRSTNAME = resources.getString(R.string.KEY_FIRSTNAME);
		KEY_LASTNAME = resources.getString(R.string.KEY_LASTNAME);
		KEY_COMPANYNAME = resources.getString(R.string.KEY_COMPANYNAME);
		KEY_FLASHMODE = resources.getString(R.string.KEY_FLASHMODE);
		KEY_KEEPLOCAL = resources.getString(R.string.KEY_KEEPLOCAL);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		loadDataFromSharedPreference(prefs);
	}
	
	protected static void loadDataFromSharedPreference(SharedPreferences sharedPrefs) {
		strFirstName = sharedPrefs.getString(KEY_FIRSTNAME, "");
		strLastName = sharedPrefs.getString(KEY_LASTNAME, "");
		strCompanyName = sharedPrefs.getString(KEY_COMPANYNAME, "");
		// The flash mode is stored as a string and parsed here; the default "0" equals
		// FLASH_MODE_AUTO, and a non-numeric stored value throws NumberFormatException.
		nFlashMode = Integer.parseInt(sharedPrefs.getString(KEY_FLASHMODE, "0"));
		bKeepPhotosLocally = sharedPrefs.getBoolean(KEY_KEEPLOCAL, false);
		// Company name is not required; only the two names decide validity.
		bHaveValidData = ((strFirstName.length() > 0) && (strLastName.length() > 0));
	}
	
	public static int			nFlashMode;
	public static String 		strCompanyName = "", strFirstName = "", strLastName="";
	public static boolean		bKeepPhotosLocally;
	protected boolean 			bNeedSlideAnimation;
	protected static String 	KEY_COMPANYNAME, KEY_FIRSTNAME, KEY_LASTNAME, KEY_FLASHMODE, KEY_KEEPLOCAL;
	protected static boolean	bHaveValidData = false;
	
	/**
	 * These are the values nFlashMode can take after parsing the stored flash mode string.
	 */
	public static final int 
			FLASH_MODE_AUTO = 0,
			FLASH_MODE_ON = 1,
			FLASH_MODE_OFF = 2;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bNeedSlideAnimation = false;
        Utils.enableBackButton(getActionBar());
        loadData(this);
    }
    
    @Override
    protected void onResume(){
    	super.onResume();
    	// The listener is registered only while the screen is resumed, so only edits made here
    	// clear the cache flag.
    	PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    	// The flag is false on first creation and set by onPause, so the reverse slide plays only
    	// when the user comes back to this screen.
    	if (bNeedSlideAnimation) {
    		overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);
    	}
    }
    
    @Override 
    protected void onPause(){
    	super.onPause();
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
    	// Unregistering first means the reload below cannot be interrupted by this activity's own
    	// listener clearing the flag again.
    	sp.unregisterOnSharedPreferenceChangeListener(this);
    	
    	if (!bHaveValidData) {
    		// The reload runs only when a change cleared the flag or the names were already
    		// missing, so other screens see the edited values after this one pauses.
    		loadDataFromSharedPreference(sp);
    	}
    	bNeedSlideAnimation = true;
    	overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
    }
    
	  @Override
	  public boolean onCreateOptionsMenu(Menu menu) {
	    // Inflate the menu; this adds items to the action bar if it is present.
	    getMenuInflater().inflate(R.menu.msaveuserdetails, menu);
	    return true;
	  }
	  
	  @Override 
	  public boolean onOptionsItemSelected(MenuItem item) {
		  int id = item.getItemId();
		  // Save and Up both just close the screen, because the preference fragments have already
		  // written each edit to SharedPreferences.
		  if ((id == android.R.id.home) || (id == R.id.btnSaveUserDetails)) {
			  finish();
		  } else {
			  return super.onOptionsItemSelected(item);
		  }
		  return true;
	  }


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		// Any key change marks the whole cache stale, so the next loadData or onPause rereads
		// every field.
		bHaveValidData = false;
	}
	
    public static class SettingsFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.program_preferences);
			CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference(ServerDetails.KEY_KEEPLOCAL);
			if (checkboxPref != null) {
				checkboxPref.setOnPreferenceClickListener((Preference arg0) -> {
					// Both branches return false, so the click still toggles the checkbox. The
					// fragment's onRequestPermissionsResult unchecks it if the grant is refused.
					if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
							PackageManager.PERMISSION_GRANTED) {
								FragmentCompat.requestPermissions(SettingsFragment.this, new String[]{
										android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_EXTERNAL_STORAGE);
								return false;
					} else {
						return false;
					}
				});
			}
		}

		// FragmentCompat.requestPermissions hands the result to this fragment, not to the activity,
		// whose findPreference finds nothing in headers mode.
		@Override
		public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
			if (requestCode == REQ_WRITE_EXTERNAL_STORAGE && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
				((CheckBoxPreference) findPreference(ServerDetails.KEY_KEEPLOCAL)).setChecked(false);
			}
		}
    }
    
    public static class ServerFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.server_preferences);
		}
    }
    
	@Override
	public void onBuildHeaders(List<Header> target) {
		// Every fragment class the headers name must also be accepted by isValidFragment, or the
		// activity refuses to show it.
		loadHeadersFromResource(R.xml.preference_headers, target);
	}
	
	/**
	 * The same code is used by the fragment's request and by both result handlers, which check for
	 * it.
	 */
	private static final int REQ_WRITE_EXTERNAL_STORAGE = 0;

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		switch (requestCode) {
			case REQ_WRITE_EXTERNAL_STORAGE:
				// A refusal unchecks the box here only if findPreference finds the preference on
				// the activity's own screen.
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					CheckBoxPreference checkboxPref = (CheckBoxPreference) findPreference(ServerDetails.KEY_KEEPLOCAL);
					if(checkboxPref != null) {
						checkboxPref.setChecked(false);
					}
				}
				break;
		}
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Accepts only the fragment classes named by the headers.
		return ServerFragment.class.getName().equals(fragmentName) || SettingsFragment.class.getName().equals(fragmentName);
	}
}
