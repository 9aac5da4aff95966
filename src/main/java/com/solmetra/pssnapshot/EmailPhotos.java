/*
 * Collects case details for a capture session and sends them, with the session's files, through an
 * email app. onCreate makes the status and service-type fields open pick-one dialogs. When the
 * capture step left valid coordinates and no map.jpg exists yet, it also loads a locked map
 * centred on that position. Choosing send first tries to save a map snapshot as map.jpg.
 * EmailCurrentPhotos then fills the bundled email.html template, renames and copies the
 * working-folder files into an email folder and starts a send-multiple intent. When that intent
 * returns, the activity passes result code 1 back and finishes.
 */
package com.solmetra.pssnapshot;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;

public class EmailPhotos extends Activity 
{
	public static final int EMAILPHOTOS_ACTIVITY_ID = 125;
	/**
	 * Request code for the email intent; onActivityResult matches it and also hands it back as
	 * this activity's own result code.
	 */
	private static final int INTERNAL_EMAIL_ACTIVITY_ID = 1;
	
	/**
	 * Set only once the async map is ready, so it stays null when coordinates are invalid or
	 * map.jpg already exists; onOptionsItemSelected treats null as sending without a snapshot.
	 */
	protected GoogleMap	map;
	/**
	 * Path of map.jpg in the working folder, set only when coordinates are valid; the snapshot
	 * callback writes to it.
	 */
	protected String mapFileName;
	
	protected EditText edServiceStatus;
	protected EditText edServiceType;
	/**
	 * Empty until a dialog button is chosen; both strings go into the template and the mail body
	 * as they stand, empty or not.
	 */
	protected String strStatus="";
	protected String strServiceType="";
	/**
	 * Each dialog reference is non-null only while its dialog is showing; the set methods dismiss
	 * through it and then clear it.
	 */
	protected AlertDialog dlgServiceStatus;
	protected AlertDialog dlgServiceType;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
	{
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.emailphotos);
        Utils.enableBackButton(getActionBar());
        
        edServiceStatus = findViewById(R.id.editServiceStatus);
        edServiceStatus.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				showServiceStatusDlg();				
			}        	
        });
        
        edServiceType = findViewById(R.id.editServiceType);
        edServiceType.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				showServiceTypeDlg();				
			}        	
        });               
                
        MapFragment mapFragment = (MapFragment)getFragmentManager().findFragmentById(R.id.map);
        
        // CameraCapture's static fields must already hold the coordinates from the capture step;
        // without valid ones the map fragment is hidden and map stays null.
        if (CameraCapture.bHaveValidCoordinates)
        {
        	mapFileName = String.format("%s/%s", Utils.getWorkingFolder(this), "map.jpg");
        	
        	File	mapFile = new File(mapFileName);
        	// An existing map.jpg skips loading the map, so no new snapshot is taken on send and
        	// the existing file is attached as it is.
        	if (!mapFile.exists())
        	{
        		final LatLng pos = new LatLng(CameraCapture.fLatitude, CameraCapture.fLongitude);
        		mapFragment.getMapAsync(new OnMapReadyCallback() {				
    	            @Override
    	            public void onMapReady(GoogleMap googleMap) 
    	            {
    	            	map = googleMap;
    					map.addMarker(new MarkerOptions().position(pos));
    					// Zoom level 15 around the capture point, with gestures and zoom buttons
    					// off, so the snapshot shows a fixed view of that spot.
    					map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 15));
    					map.getUiSettings().setZoomControlsEnabled(false);
    					map.getUiSettings().setAllGesturesEnabled(false);        		            
    	            }
    	        });
        	}        	        	                        	        	        
        }
        else
        {
        	FragmentTransaction ft = getFragmentManager().beginTransaction();
         ft.hide(mapFragment);
        	ft.commit();        	
        }                       
    }
	
	/**
	 * Called only from the dialog's buttons, so dlgServiceStatus is the dialog on screen;
	 * dismissing it closes the picker, and the field text mirrors strStatus for the mail.
	 */
	void setServiceStatus(String strStatus)
	{
		dlgServiceStatus.dismiss();
		dlgServiceStatus = null;
		
		this.strStatus = strStatus;
		edServiceStatus.setText(strStatus);
	}
	
	void showServiceStatusDlg()
	{
		// The field opens the dialog on click, so the soft keyboard is hidden to keep it from
		// covering the picker.
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edServiceStatus.getWindowToken(), 0);
		
		View dlg = getLayoutInflater().inflate(R.layout.dlgservicestatus, null);
		
		Button button = dlg.findViewById(R.id.buttonServed);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				setServiceStatus("Served");
			}			
		});

		button = dlg.findViewById(R.id.buttonNonServed);	
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				setServiceStatus("Non Served");
			}			
		});
				
		// A new dialog is built on each click, and the reference is kept so setServiceStatus can
		// dismiss it.
		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		adb.setView(dlg);
		dlgServiceStatus = adb.create();
		dlgServiceStatus.show();		
	}

		
	/**
	 * Same pattern as setServiceStatus: the dialog must be showing, and the choice goes both into
	 * strServiceType and into the field.
	 */
	void setServiceType(String strServiceType)
	{
		dlgServiceType.dismiss();
		dlgServiceType = null;
		
		this.strServiceType = strServiceType;
		edServiceType.setText(strServiceType);
	}
	
	void showServiceTypeDlg()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(
			      Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(edServiceType.getWindowToken(), 0);
		
		// Each of the five buttons sets one fixed service-type label and closes the dialog through
		// setServiceType.
		View dlg = getLayoutInflater().inflate(R.layout.dlgservicetype, null);
		
		Button button = dlg.findViewById(R.id.buttonIndividual);
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				setServiceType("Individual");
			}			
		});

		button = dlg.findViewById(R.id.buttonCorporate);	
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				setServiceType("Corporate");
			}			
		});

		button = dlg.findViewById(R.id.buttonSubstitute);	
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				setServiceType("Substitute");
			}			
		});

		button = dlg.findViewById(R.id.buttonNonService);	
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				setServiceType("Non-Service");
			}			
		});

		button = dlg.findViewById(R.id.buttonOther);	
		button.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) 
			{
				setServiceType("Other");
			}			
		});

		AlertDialog.Builder adb = new AlertDialog.Builder(this, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
		adb.setView(dlg);
		dlgServiceType = adb.create();
		dlgServiceType.show();		
	}

	
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.meditadditionaldetails, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		if (android.R.id.home == item.getItemId())
		{
			finish();
			return true;
		}
		
		// Every path here ends in EmailCurrentPhotos: after the snapshot callback, at once when
		// there is no map, or when snapshot throws IllegalArgumentException.
		if (R.id.btnSendMail == item.getItemId())
		{
			if (map != null)
			{
				try
				{				
					SnapshotReadyCallback	callback = new SnapshotReadyCallback()
					{
						@Override
			        	public void onSnapshotReady(Bitmap snapshot) 
	    	            {
	    	            	try 
	    	            	{
	    	            	    // No snapshot means no map.jpg; the finally block still builds the mail.
	    	            	    if (snapshot == null) return;
	    	            	    // JPEG at quality 70 overwrites any map.jpg in the working folder,
	    	            	    // and the folder listing in EmailCurrentPhotos then attaches it.
	    	            	    FileOutputStream out = new FileOutputStream(mapFileName);
	    	            	    snapshot.compress(Bitmap.CompressFormat.JPEG, 70, out);
	    	            	    out.close();
	    	            	} catch (FileNotFoundException e) { 
	    	            		// failed to create the file
	    	            		
	    	            	} catch (IOException e) { // failed to write to file
	    	            		// A partly written map.jpg is removed so that a broken image is
	    	            		// not attached.
	    	            		File	mapFile = new File(mapFileName);
	    	            		if (mapFile.exists())
	    	            			mapFile.delete();
	    	            	}
	    	            	finally 
	    	            	{
	    	            		// Runs whether the write succeeded, failed or was skipped, so the
	    	            		// mail is still built without a map.
	    	            		EmailCurrentPhotos();
	    	            	}
	    	            }												
					};
					
					if (null != map)
					{						
						map.snapshot(callback);
					}				
				}
				catch (IllegalArgumentException e)
				{
					EmailCurrentPhotos();
				}
			}
			else	
				EmailCurrentPhotos();
			
			return true;			
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		// Only the email intent's request code is handled; any resultCode, including a cancel,
		// ends this screen.
		switch (requestCode)
		{
			case INTERNAL_EMAIL_ACTIVITY_ID:
				
				setResult(INTERNAL_EMAIL_ACTIVITY_ID);
				finish();								
				break;						 
		}
	}
	
	/**
	 * Reads every field at call time, writes the filled template, copies the working-folder files
	 * and then builds the mail; an empty working-folder path closes the activity with no mail.
	 */
	private void EmailCurrentPhotos()
	{	
		String strFileName = ((EditText)findViewById(R.id.editFileName)).getText().toString();
    	String strFolder = Utils.getWorkingFolder(this);    	    	    	
    	    	
    	if (strFolder.length() == 0)
	    {
	    	finish();
    		return;
	    }
    	
    	// The file name, when given, is appended to the fixed subject, for example "Process Server
    	// Snapshot! case7".
    	String strSubject = "Process Server Snapshot! ";
    	if (strFileName.length() > 0)
    		strSubject += (strFileName);    	
    	
    	String strAddress1 = ((EditText)findViewById(R.id.editAddress1)).getText().toString();
    	String strAddress2 = ((EditText)findViewById(R.id.editAddress2)).getText().toString();
    	String strCity = ((EditText)findViewById(R.id.editCity)).getText().toString();
    	String strState = ((EditText)findViewById(R.id.editState)).getText().toString();
    	String strZip = ((EditText)findViewById(R.id.editZip)).getText().toString();
    	String strDescription = ((EditText)findViewById(R.id.editNotes)).getText().toString();
    	
    	ArrayList<Uri> uriList = new ArrayList<Uri>();    	
       	    	
	    // The copies go into a subfolder of the email folder named after the working folder's path
	    // without its SD part; mkdirs creates the whole chain.
	    File	emailFolder = new File(Utils.getEmailFolder(this), Utils.getWorkingFolderWithoutSD(this));
	    emailFolder.mkdirs();
	    
        InputStream inEmail;
		// Any I/O failure here, from opening the asset to the write, is swallowed, so the mail is
		// still sent, only without pss_email.html.
		try {
			inEmail = this.getAssets().open("email.html");        	
        		        
        	String strEmailContent = Utils.loadFileContent(inEmail);
        	
        	// String.replace swaps every occurrence of each placeholder, and the values are
        	// inserted exactly as typed or stored.
        	strEmailContent = strEmailContent
			.replace("%FIRST_NAME%", ServerDetails.strFirstName)
			.replace("%LAST_NAME%", ServerDetails.strLastName)
			.replace("%COMPANY_NAME%", ServerDetails.strCompanyName)
			.replace("%FILE_NAME%", strFileName)
			.replace("%ADDRESS_1%", strAddress1)
			.replace("%ADDRESS_2%", strAddress2)
			.replace("%CITY%", strCity)
			.replace("%STATE%", strState)
			.replace("%ZIP%", strZip)
			.replace("%STATUS%", strStatus)
			.replace("%SERVICE_TYPE%", strServiceType)
			.replace("%LATITUDE%", CameraCapture.strLatitude)
			.replace("%LONGITUDE%", CameraCapture.strLongitude)
			.replace("%UUID%", CameraCapture.strDeviceID)
			.replace("%TRUST_ID%", CameraCapture.strTrustIT)
			.replace("%DESCRIPTION%", strDescription);
			
        	// Written fresh each time (append is false) and added before the loop, so the filled
        	// template is the first attachment.
        	File	emailHtml = new File(emailFolder, "pss_email.html");
	    	BufferedWriter br = new BufferedWriter(new FileWriter(emailHtml, false));
	    	br.write(strEmailContent);
	        br.flush();    
	        br.close();    	   
	        uriList.add(Utils.getCachedURIFromFile(this, emailHtml));   
	    	
		} catch (IOException e) {}
		
	    // The listing covers only the working folder; the template written above lives in the
	    // email folder, not here.
	    final File[] files = new File(strFolder).listFiles();				 			
		for (int i = 0; i < files.length; i++) 
		{
			File file = files[i];	
						
			// With a file name set, each file except map.jpg is renamed after it before copying.
			// Other files get their listing index plus one, so "case7" and a third-listed
			// photo.jpg give case7_3.jpg, and numbers skip where map.jpg sits. An .html file takes
			// the bare name, case7.html. A failed rename, or a name already taken, keeps the old name.
			if (strFileName.length() > 0 && 0 != file.getName().compareToIgnoreCase("map.jpg"))
			{
				String strExtension = Utils.getFileExtension(file);
				String strNewName;
				if (0 == strExtension.compareToIgnoreCase(".html"))
					strNewName = String.format("%s/%s%s", strFolder, strFileName, strExtension);
				else
					strNewName = String.format(Locale.US, "%s/%s_%d%s", strFolder, strFileName, i + 1, strExtension);
				
				File rFile = new File(strNewName);
				if (!rFile.exists() && file.renameTo(rFile))
					file = rFile;				
			}
			
			if (0 == file.getName().compareToIgnoreCase("pss_email.html"))
				continue;   // we already added this one
			
    	    try 
    	    {    	    	        	    	        	    	    
    	        // The copy keeps the current name, so a file whose rename failed is attached under
    	        // its old name.
    	        File f = new File(emailFolder, file.getName());    	        
   	
    	        Utils.copyFile(file.getAbsolutePath(), f.getAbsolutePath());
    	        
    	        uriList.add(Utils.getCachedURIFromFile(this, f));
    	        
    	    } catch (IOException e) {
    	    	// A failed copy drops only that file; the loop and the mail go on.
    	    	Toast.makeText(this, file.getName() + " could not be attached", Toast.LENGTH_LONG).show();
    	    }
		}	

    	// The body repeats the main fields as simple HTML; it shows the truncated coordinate
    	// string, while the template got separate latitude and longitude.
    	StringBuilder sBuilder = new StringBuilder();
    	sBuilder.append("<html><head></head><body>");
    	
    	sBuilder.append("<b>Server:</b> ");
    	sBuilder.append(ServerDetails.strFirstName);
    	sBuilder.append(" ");
    	sBuilder.append(ServerDetails.strLastName);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>Address 1: </b> ");
    	sBuilder.append(strAddress1);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>Address 2: </b> ");
    	sBuilder.append(strAddress2);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>City: </b> ");
    	sBuilder.append(strCity);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>State: </b> ");
    	sBuilder.append(strState);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>Zip: </b> ");
    	sBuilder.append(strZip);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>Status: </b>");
    	sBuilder.append(strStatus);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>Type of Service: </b>");
    	sBuilder.append(strServiceType);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>Coordinates: </b>");    	
    	sBuilder.append(CameraCapture.strTruncatedCoordinates);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>UUID: </b>");
    	sBuilder.append(CameraCapture.strDeviceID);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>TrustIT: </b>");
    	sBuilder.append(CameraCapture.strTrustIT);
    	sBuilder.append("<br>");
    	
    	sBuilder.append("<b>Description: </b>");
    	sBuilder.append(strDescription);
    	
    	sBuilder.append("</body></html>");
    	    	    
    	// Html.fromHtml turns the markup into styled text, which is what goes into EXTRA_TEXT.
    	Spanned htmlSpan = Html.fromHtml(sBuilder.toString());
	    	    
    	// ACTION_SEND_MULTIPLE with EXTRA_STREAM carries the URI list: the template first, then
    	// each copied file in listing order.
    	Intent email  = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
    	email.setType("text/html"); 
    	email.putExtra(android.content.Intent.EXTRA_SUBJECT, strSubject);
    	
    	email.putExtra(android.content.Intent.EXTRA_TEXT, htmlSpan);
    	email.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
    	
    	// Started for a result so that onActivityResult closes this screen once the mail app
    	// returns.
    	startActivityForResult(email, INTERNAL_EMAIL_ACTIVITY_ID);				
	}
}
