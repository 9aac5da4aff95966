/*
 * Start screen that greets the user, checks storage and opens the capture and server-details
 * screens. Taking photos needs configured server details, then camera and fine-location
 * permissions. Once both are granted, a new working folder is created and CameraCapture starts.
 * Each resume refreshes the greeting and, on a background thread, deletes the working folder and
 * checks free space. A result from the capture screen shows its status message as a toast, and
 * returning from server details plays the reverse slide.
 */
package com.solmetra.pssnapshot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MainScreen extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback
{		
	/**
	 * Key handed to the alert helper together with the low-storage warning.
	 */
	private static final String FREESPACE_SETTING_ID = "FreeSpaceMsgId";
	/**
	 * Request code for the combined permission request; onRequestPermissionsResult ignores any
	 * other code.
	 */
	private static final int PERMISSIONS_REQUEST_RESULT = 12345;
	
	// 500 MB
	private static final long WARNING_FREE_STORAGE_QUOTA = 500L * 1024 * 1024;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainscreen);
		
		findViewById(R.id.btnTakePhoto).setOnClickListener(new OnClickListener() {
			public void onClick(View v) 
			{
				startTakingPhotos();				
			}
		});
		
		findViewById(R.id.btnUserDetails).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				Intent i = new Intent(getApplicationContext(), ServerDetails.class);
				
				// The request code is matched in onActivityResult to play the reverse slide.
				startActivityForResult(i, ServerDetails.USER_DETAILS_ACTIVITY_ID);
				overridePendingTransition(R.anim.slidein_right, R.anim.slideout_left);
			}
		});		
	}	
	
	/**
	 * Reached only with both permissions granted; a fresh working folder is created before
	 * CameraCapture is started.
	 */
	private void real_startCamera()
	{
		Utils.createNewWorkingFolder(this);
	        	
		Intent i = new Intent(getApplicationContext(), CameraCapture.class);
		
		startActivityForResult(i, CameraCapture.CAPTURE_ACTIVITY_ID);
	}
	
	/**
	 * Collects only the permissions still missing. With none missing the camera starts at once;
	 * otherwise the answer arrives in onRequestPermissionsResult, which starts it only when all
	 * are granted.
	 */
	private void checkPermissions()
    {
    	List<String> permissions = new ArrayList<String>();    	
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) 
        	permissions.add(Manifest.permission.CAMERA);
                
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) 
        	permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);
        
        if (permissions.isEmpty())
        	real_startCamera();
        else
        	ActivityCompat.requestPermissions(this, permissions.toArray(new String[0]), PERMISSIONS_REQUEST_RESULT);
    }
	
    private void startTakingPhotos ()
	{
		// Without configured server details only a toast is shown, and no permission is asked for.
		if (!ServerDetails.IsConfigurationOK(this))
			setStatusMsg("You must set server details first");
		else
			checkPermissions();
	}	
	    
    @Override
    protected void onResume() 
    {    	super.onResume();
    	
    	updateGreetingMessage();
    	
    	// The delete and the storage check run off the UI thread; because onResume also runs after
    	// returning from CameraCapture, the folder Utils.getWorkingFolder names is deleted then
    	// too.
    	new Thread(new Runnable() 
    	{
            public void run() 
            {
            	Utils.DeleteRecursive(new File(Utils.getWorkingFolder(getApplicationContext())));
            	checkFreeSpace();
            }
        }).start();
    }
    
    @Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) 
    {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      
      switch (requestCode) 
      {
        case PERMISSIONS_REQUEST_RESULT:
        	       	
        	// Empty arrays, as an interrupted request returns, count as not granted; after that a
        	// single denial is enough to fail.
        	boolean permissionsOK = (permissions.length != 0 && grantResults.length != 0);
          
          	for (int grantResult : grantResults) 
          	{
          		if (grantResult != PackageManager.PERMISSION_GRANTED) 
          		{	
          			permissionsOK = false;
          			break;
          		}
          	}
          	
          	// A refusal gets a dialog that can't be cancelled, and its OK button closes this
          	// screen.
          	if (permissionsOK)
          		real_startCamera();
            else
	            new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT)
    		        .setMessage("In order to use this application, you must grant it the required privileges")
    		        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() 
    		        {
    		            public void onClick(DialogInterface arg0, int arg1)
    		            {
    		                finish();
    		            }
    		        })
    		        .setCancelable(false)
    		        .create()
    		        .show();          	
          return;
      }
    }	    
    
    /**
     * Both bounds are inclusive, so hour 11 falls in 0–11 and hour 12 does not.
     */
    private boolean isBetween(int x, int lower, int upper) 
    {
    	return lower <= x && x <= upper;
    }
    
    private void updateGreetingMessage()
    {
    	TextView greetingTextView = findViewById(R.id.tvGreeting);
    	
    	String greeting = "";    	
    	Calendar c = Calendar.getInstance();
    	c.setTime(new Date());
    	// 0–11 is morning, 12–18 is afternoon (up to 18:59), and 19–23 is evening.
    	int hour = c.get(Calendar.HOUR_OF_DAY);
    	
    	if (isBetween(hour, 0, 11))
    		greeting = "Good morning";
    	else if (isBetween(hour, 12, 18))
    		greeting = "Good afternoon";
    	else 
    		greeting = "Good evening";
    	
    	// The first name is added only when details are configured, giving for example "Good
    	// evening, <first name>!".
    	if (ServerDetails.IsConfigurationOK(this))
    	{
    		greeting += ", ";
    		greeting += ServerDetails.strFirstName;
    	}
    	
    	greetingTextView.setText(greeting + "!");
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		switch (requestCode)
		{
			case CameraCapture.CAPTURE_ACTIVITY_ID:
				
				if (RESULT_OK == resultCode)
				{					
					// getExtras is read without a null check, so RESULT_OK must come with an
					// intent holding extras; an empty or missing STATUS_MSG shows nothing.
					Bundle res = data.getExtras();					
					String strMsg = res.getString("STATUS_MSG");
					if (strMsg != null)
						if (strMsg.length() > 0)
							setStatusMsg(strMsg);
				}
				else if (RESULT_CANCELED == resultCode)
					setStatusMsg("Operation cancelled");
				
				break;
				
			case ServerDetails.USER_DETAILS_ACTIVITY_ID:
				// The reverse of the slide used when opening server details.
				overridePendingTransition(R.anim.slidein_left, R.anim.slideout_right);				
				break;
		}
	}
    
    private void setStatusMsg(String msg)
    {
    	Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
    
    private void checkFreeSpace()
    {
        StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
        // Casting before the multiply keeps the product from overflowing int; for example,
        // 4096-byte blocks × 100,000 free = 409,600,000 bytes, which is under the quota, so the
        // warning shows.
        long bytesAvailable = (long)stat.getBlockSize() * (long)stat.getFreeBlocks();
        
        // The 500 in the message is its own literal, so changing the quota means changing the text
        // too.
        if (bytesAvailable < WARNING_FREE_STORAGE_QUOTA)
            Utils.showAlertWithOffOption(this, 
            	"Warning!", 
            	String.format(Locale.US, "There is less than %dmb of available storage on your device.", 500), 
            	FREESPACE_SETTING_ID);   	
    }
}
