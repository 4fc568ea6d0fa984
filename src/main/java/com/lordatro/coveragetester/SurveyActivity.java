/*
 * Runs the screen for a single coverage survey. It opens an existing survey from the intent's data
 * URI, or inserts a new one and fills in its location and address from a recent fix or from live
 * location updates, geocoding off the main thread. The survey's signal rows are loaded once with a
 * cursor ordered by floor and handed to HouseView through SignalAdapter, which draws each point
 * differently for the current floor and for other floors. A photo is taken full-size into external
 * storage, scaled into an internal PNG in onActivityResult, and its path is stored on the survey
 * row. Floor and name changes are written back to the survey row at once, and the email action
 * builds a CSV file and an optional photo copy and passes them to a chooser.
 */
package com.lordatro.coveragetester;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.widget.SimpleCursorAdapter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One instance handles one survey, identified by mSurveyUri and mSurveyId, which onCreate sets
 * before any other method uses them. mFloor is shared by the floor buttons, changeFloor and
 * SignalAdapter.bindView, so changing it changes how every point is drawn. mScaledPhotoURI is read
 * by the camera button, the email action and createPhotoAttachment.
 */
public class SurveyActivity extends SherlockActivity {
	
	// constants
	public static final int TAKE_PHOTO = 1000;
	/**
	 * Target size passed to SurveyTable.loadImageIntoBitmap when the camera result is shrunk into
	 * the internal photo.
	 */
	public static final int DESIRED_PHOTO_WIDTH = 200;
	public static final int DESIRED_PHOTO_HEIGHT = 200;
	private static final String TAG = "SurveyActivity";
	/**
	 * Has the same value as TAKE_PHOTO, but one is a dialog id and the other is an activity
	 * request code, so they never meet in the same switch.
	 */
	public static final int RENAME_SURVEY_DIALOG = 1000;
	public static int THEME = R.style.Theme_Sherlock;
		
	// UI and internals
	private static Uri mExternalPhotoURI = null; // set to null to clear a photo in progress
	/**
	 * Floor now shown. It starts at 1 and onCreate replaces it with the survey's last_floor. The
	 * up and down buttons change it by one with no limit, so 0 or negative floors are displayed
	 * and stored as they are.
	 */
	int mFloor = 1;
	ImageButton mCameraButton;
	/**
	 * Internal scaled photo for this survey. While it is null, the camera button keeps its layout
	 * image and the email carries no photo.
	 */
	private Uri mScaledPhotoURI = null;
	SignalGraph mSignalGraph;
	String mName;
	/**
	 * Numeric id taken from the last path segment of mSurveyUri. It is used in signal queries and
	 * in photo file names.
	 */
	long mSurveyId;
	LocationManager lm;
	LocationListener myLocationListener;
	/**
	 * Set only when onCreate inserts a new survey. onResume consumes it once.
	 */
	boolean mShowPointer = false;
	/**
	 * Created with the activity on the UI thread, so a Runnable posted from the geocoding thread
	 * runs on the UI thread.
	 */
	Handler mHandler = new Handler();
	HouseView mHouseView;
	Uri mSurveyUri;
	
	
	/**
	 * Builds the screen in a fixed order. First the survey URI is resolved, inserting a row when
	 * none was given. Then mSurveyId is parsed, and the row's name, address, floor and photo are
	 * read. The signal cursor is bound to the house view, and the buttons are wired last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.survey_activity);

		mSignalGraph = new SignalGraph((GraphView) findViewById(R.id.signal_graph), (TextView) findViewById(R.id.signal_error));

		mCameraButton = (ImageButton) findViewById(R.id.camera_button);
		// Hides the camera button when no installed app answers ACTION_IMAGE_CAPTURE, so takePhoto
		// is never reached without a camera app.
		if (! isIntentAvailable(this, MediaStore.ACTION_IMAGE_CAPTURE)) {
			mCameraButton.setVisibility(View.GONE);
		}

		// Get the intent, verify the action and get the data
		Intent intent = getIntent();
		// A null data URI marks a new survey. Otherwise this is the row to edit.
		mSurveyUri = intent.getData();
		
		// Get the location manager
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Define a listener that responds to location updates
		myLocationListener = new MyLocationListener();
		
		// if survey is new
		if (mSurveyUri == null) {
			
			FlurryAgent.onEvent("New survey");
			
			// Creates the row first, so the location and geocoding steps below have a URI to
			// update.
			mSurveyUri = SurveyTable.insertSurvey(this);
			// Writes the new URI back onto the activity's intent, so later getIntent calls in this
			// instance see the survey being edited.
			setIntent(getIntent().setData(mSurveyUri));
			
			// Get last known location
			Location location = getLastKnownLocation();
			// A fix counts only if it is under 5 * 60 * 1000 = 300000 ms old. A fix taken 240000
			// ms ago is stored and geocoded at once. One taken 360000 ms ago, or no fix at all,
			// falls through to live updates.
			if ((location != null) && ((System.currentTimeMillis() - location.getTime()) < 5 * 60 * 1000)) {
				
				// Got last known location
				Log.i(TAG, "Got last known location");
				// Stores latitude, longitude and accuracy before geocoding, which only adds the
				// address text later.
				setSurveyLocation(location);
				doGeocode(location);
			} else {
				// Turns on GPS and network updates. The listener turns them off again after its
				// first fix.
				requestLocationUpdates(true);
			}
			
			// show animation of pointer etc. - need to wait until the view is built & layed out
			mShowPointer = true;
			
		} else {
			
			FlurryAgent.onEvent( "Edit survey" );
			
		} // if (mSurveyUri == null)
		
		// Throws NumberFormatException if the last path segment is not a number. Inserted URIs are
		// expected to end in the row id.
		mSurveyId = Long.valueOf(mSurveyUri.getLastPathSegment());

    	// Show details of the survey
    	Cursor surveyCursor = getContentResolver().query(mSurveyUri, null, null, null, null);
		// If the query returns null or no row, mName stays null, the floor stays 1 and no photo is
		// set.
		if (surveyCursor != null) {
			
			if (surveyCursor.moveToFirst()) {
				
				// The title and the rename dialog both start from this name.
				mName = surveyCursor.getString(surveyCursor.getColumnIndex("name"));
				setTitle(mName);

                // apply the address
                String address = surveyCursor.getString(surveyCursor.getColumnIndex("address"));
                TextView addressText = (TextView) findViewById(R.id.address_text);
                addressText.setText(address);
                
                // set the floor
                mFloor = surveyCursor.getInt(surveyCursor.getColumnIndex("last_floor"));
                
                // set the photo. Use the scaled photo attribute
				String uriString = surveyCursor.getString(surveyCursor.getColumnIndex("photo"));
				// A null or empty photo column means no photo. Any other text is parsed as a URI,
				// which for a stored path gives a path-only URI.
				if ((uriString != null) && (uriString.length() > 0)) {
					mScaledPhotoURI = Uri.parse(uriString);					
				} // if
			} // if (move to first)
			surveyCursor.close();
		} // if
		
		// Display the starting floor
        TextView floorText = (TextView) findViewById(R.id.floor_text);
		// Shows the floor before the house view is bound, so label and view start on the same
		// floor.
		floorText.setText(String.valueOf(mFloor));		
		
		// Tell the house view what to show for this survey
        mHouseView = (HouseView) findViewById(R.id.house_view);
        // The house view needs the survey id before it gets the adapter and floor.
        mHouseView.setSurveyId(mSurveyId);				
		// managedQuery ties the cursor's life to the activity, so it is not closed here. The
		// selection is built by joining the numeric id into the text. Rows come sorted by floor,
		// for all floors, and bindView decides per row how to draw it.
		Cursor cursor =   managedQuery(SignalTable.getInstance().getContentUri(), // Use the content URI for the provider
					null,								// Return all columns
					"survey_id = " + String.valueOf(mSurveyId), // selection column
		 			null, 								// selection = null to return all rows for the given URI
		 			"floor"); 			// Order
		mHouseView.setFloor(mFloor);
		// Empty from/to arrays turn off SimpleCursorAdapter's column binding.
		// SignalAdapter.bindView fills every view itself.
		mHouseView.setAdapter(new SignalAdapter(this, R.layout.signal_item, cursor,
				new String[] {}, new int[] {}));
		
		// find UI elements & set up handlers
		
    	ImageButton cameraButton = (ImageButton) findViewById(R.id.camera_button);
    	// Reads the same view as mCameraButton through a second lookup.
    	cameraButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			onCameraButtonClick();
    		} // onclick
    	});
    	ImageButton upButton = (ImageButton) findViewById(R.id.up_button);
    	// Up and down only change mFloor by one, and changeFloor does the rest.
    	upButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			onUpButtonClick();
    		} // onclick
    	});
    	
    	ImageButton downButton = (ImageButton) findViewById(R.id.down_button);
    	downButton.setOnClickListener(new OnClickListener() {
    		@Override
    		public void onClick(View v) {
    			onDownButtonClick();
    		} // onclick
    	});
	} // onCreate()

	/**
	 * Pauses the graph and the house view before the framework's own pause handling.
	 */
	@Override
	protected void onPause() {
		mSignalGraph.pause(this);
		mHouseView.pause();
		super.onPause();
	} // onPause
	
	/**
	 * Resumes the graph, then refreshes the camera image on each resume, so a photo saved while
	 * the camera app was in front shows up.
	 */
	@Override
	protected void onResume() {
		mSignalGraph.resume(this);
		super.onResume();

		// update the camera image to match this survey
		setCameraButtonImage();
		
		// Runs at most once per new survey, because the flag is cleared before the pointer code
		// runs.
		if (mShowPointer) {
			
            // flag cleared here so as to not show more than once per invocation
            mShowPointer = false;
			
            // show pointer animation etc.
            showPointer();
            
		} // if (mShowPointer)
        
		
	} // onResume
	
	private void showPointer() {
		// pointer animation is currently disabled
	} // showPointer()

	
	/**
	 * Starts the analytics session and the signal graph. Both are undone in onStop, in the reverse
	 * pairing.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
		mSignalGraph.start(this);
	} // onStart
	
	/**
	 * Stops the house view and graph, then ends the analytics session opened in onStart.
	 */
	@Override
	protected void onStop() {
		super.onStop();
		mHouseView.stop();
		mSignalGraph.stop(this);		
		FlurryAgent.onEndSession(this);
	} // onStop

	/**
	 * Removes the location listener even if updates were never requested or were already stopped.
	 * This covers a new survey closed before any fix arrived.
	 */
	@Override
	protected void onDestroy() {
		requestLocationUpdates(false);
		mSignalGraph.destroy();
		super.onDestroy();
	} // onDestroy()
	
    /**
     * Stores the expected external file URI, or null when storage is not mounted. onActivityResult
     * rebuilds the same URI on its own and does not rely on this field.
     */
    private void onCameraButtonClick() {
    	
    	FlurryAgent.onEvent( "Survey Photo" );
    	
    	// Take a photo of the survey
    	// Replacing any previous image
    	mExternalPhotoURI = takePhoto(SurveyActivity.this, "Survey", mSurveyId);
    	
    } // onCameraButtonClick

    /**
     * Static and parameterized by prefix, so any activity can call it. The result comes back to
     * that activity's onActivityResult with request code TAKE_PHOTO. The call returns the target
     * URI, or null when storage is unmounted or the directory cannot be made, in which case no
     * camera is started.
     */
    public static Uri takePhoto(Activity activity, String prefix, long surveyId) {
    	// Take a photo into external storage
    	Uri photoUri = null;
    	if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
    		photoUri = getExternalPhotoUri(activity, prefix, surveyId);
        	if (photoUri != null) {
        		Log.i(TAG, "takePhoto with " + photoUri.toString());
        		Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            	// With EXTRA_OUTPUT the camera app writes the full-size image to this file instead
            	// of returning a small bitmap in the result intent.
            	takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        		activity.startActivityForResult(takePhotoIntent, TAKE_PHOTO);
        	}
    	} else {
    		Log.i(TAG, "takePhoto - no external storage");
    		// The toast is the only sign to the user that nothing was started.
    		showToast(activity, activity.getResources().getString(R.string.toast_cannot_save_photo_sd_not_mounted));
    	} // if
		return photoUri;
    } // takePhoto
    
	/**
	 * Copies the scaled survey photo to a fixed external file, so each call replaces the previous
	 * copy. It requires mScaledPhotoURI to be non-null, which emailSurvey checks first. It returns
	 * the copy's URI, or null on any copy or close failure, or when storage is unmounted.
	 */
	public Uri createPhotoAttachment() {
		// Copy the scaled photo for this survey into the coveragetester directory
		Uri attachmentUri = null;
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			// Uses an app folder at the root of external storage, created on first use.
			File appDirectory = new File( Environment.getExternalStorageDirectory().getAbsolutePath(), "coveragetester");
			if (!appDirectory.exists())	{				
				appDirectory.mkdir();
			}			
			File attachmentFile = new File(appDirectory, "CoverageTesterSurvey.png");  // Could add timestamp, if directory is cleaned up otherwise
			if (attachmentFile.exists()) {
				// Deletes the old copy first, so a failed copy cannot leave an earlier survey's
				// photo attached.
				attachmentFile.delete();  // Ditch the old one
			} // if
			
			// Copy my scaled photo into the attachment file
			FileInputStream in = null;
			FileOutputStream out = null;
			File inFile = new File(mScaledPhotoURI.getPath());
			try {
				in = new FileInputStream(inFile);
				out = new FileOutputStream(attachmentFile);
				// Copies in 4096-byte chunks until read returns -1. A 10000-byte photo takes reads
				// of 4096, 4096 and 1808 bytes.
				byte[] buffer = new byte[4096];
				int bytesRead = 0;
				while((bytesRead = in.read(buffer)) != -1) {
					out.write(buffer, 0, bytesRead);
				} // while
				// Set only after the whole loop finishes. Any exception in the try leaves it null.
				attachmentUri = Uri.fromFile(attachmentFile);
			} catch(Exception e) {
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					// If closing the output fails, its contents cannot be relied on, so the
					// attachment is dropped.
					attachmentUri = null;
				}
			}
		} else {
			showToast(this, getResources().getString(R.string.toast_cannot_email_survey_sd_not_mounted));
		} // if (coverage tester directory accessible)
		
		return attachmentUri;
	}
	
	/**
	 * Writes the CSV attachment in three parts. First a block of survey detail lines, then the
	 * "Floor,X,Y,dBm,Best" heading, then one line per finished signal in floor order. It returns
	 * the file URI, or null when storage is unmounted or any step throws.
	 */
	public Uri createSurveyAttachment() {
		Uri attachmentUri = null;
		if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {
			File appDirectory = new File( Environment.getExternalStorageDirectory().getAbsolutePath(), "coveragetester");
			if (!appDirectory.exists())	{				
				appDirectory.mkdir();
			}			
			// The fixed name means the file is rebuilt from scratch on every email.
			File attachmentFile = new File(appDirectory, "CoverageTesterSurvey.csv");  // Could add timestamp, if directory is cleaned up otherwise
			if (attachmentFile.exists()) {
				attachmentFile.delete();  // Ditch the old one
			} // if
			FileWriter surveyWriter = null;
			Cursor cursor = null;
			try {
				// Setup the file and cursor
				surveyWriter = new FileWriter(attachmentFile);
				// Same selection and order as the adapter's cursor, but an unmanaged cursor, so it
				// is closed in both paths below.
				cursor =   getContentResolver().query(SignalTable.getInstance().getContentUri(), // Use the content URI for the provider
						null,								// Return all columns
						"survey_id = " + String.valueOf(mSurveyId), // selection column
			 			null, 								// selection = null to return all rows for the given URI
			 			"floor"); 			// Order
				
				// Write out the survey details, headings, and data
				writeSurveyDetailsToCSV(surveyWriter);
				writeSignalHeadingsToCSV(surveyWriter);
				// A survey with no signal rows still produces a file with the details and the
				// heading line.
				if ((cursor != null) && (cursor.moveToFirst()))	{
					do {
						writeSignalToCSV(cursor, surveyWriter);
					} while (cursor.moveToNext()); 
				} // if
				
				// Close up and create a uri to pass as an attachment to email
				cursor.close();
				surveyWriter.close();
				// Only reached when every write and close succeeded. The catch path leaves the
				// result null, so emailSurvey sends nothing.
				attachmentUri = Uri.fromFile(attachmentFile);
			} catch(Exception e) {
				if (cursor != null) cursor.close();
				try { if (surveyWriter != null) surveyWriter.close(); } catch (IOException e2) {}
			}
		} else {
			showToast(this, getResources().getString(R.string.toast_cannot_email_survey_sd_not_mounted));
		} // if (coverage tester directory accessible)
		return attachmentUri;
	}
	
	/**
	 * Re-reads the survey row and appends one CRLF-ended line per detail. Any failure is swallowed
	 * and leaves the lines written so far. The cursor is closed in finally whether or not writing
	 * succeeded.
	 */
	public void writeSurveyDetailsToCSV(FileWriter fileWriter) {		
		Cursor surveyCursor = null;
		try {
	    	// Read details of the survey
	    	surveyCursor = getContentResolver().query(mSurveyUri, null, null, null, null);
			if ((surveyCursor != null) && (surveyCursor.moveToFirst())) {
				
				// Doubles each quote for CSV quoting. A name of a "big" room is written as a
				// ""big"" room inside the quoted field. A null name throws here, and the swallowed
				// exception ends the detail block.
				String name = surveyCursor.getString(surveyCursor.getColumnIndex("name")).replaceAll("\"", "\"\"") ;
				String detailString = String.format("Survey Name,\" %s\"\r\n", name);				
				fileWriter.append(detailString);  //  store as text
	
                // String.valueOf turns a null address into the text null before quoting.
                detailString = String.format("Address,\"%s\"\r\n", String.valueOf(surveyCursor.getString(surveyCursor.getColumnIndex("address"))).replaceAll("\"", "\"\""));
				fileWriter.append(detailString);
				
				// The date column holds milliseconds. It is formatted in the device's default
				// locale and time zone.
				Date date = new Date(surveyCursor.getLong(surveyCursor.getColumnIndex("date")));				
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
				detailString = String.format("Date,\" %s\"\r\n", sdf.format(date));
				fileWriter.append(detailString);
				
				// Latitude is kept in the column named location, which setSurveyLocation writes.
				// %f prints six decimals, so 51.5 becomes 51.500000.
				detailString = String.format("Latitude,%f\r\n", surveyCursor.getDouble(surveyCursor.getColumnIndex("location")));				
				fileWriter.append(detailString);
			
				detailString = String.format("Longitude,%f\r\n", surveyCursor.getDouble(surveyCursor.getColumnIndex("longitude")));				
				fileWriter.append(detailString);
			
				detailString = String.format("Accuracy,%f\r\n", surveyCursor.getDouble(surveyCursor.getColumnIndex("accuracy")));				
				fileWriter.append(detailString);

				// Builds a map query link from the same latitude and longitude columns.
				detailString = String.format( "Google Maps,\"http://maps.google.com/?q=loc:%f,%f\"\r\n",
						surveyCursor.getDouble( surveyCursor.getColumnIndex( "location" )), 
						surveyCursor.getDouble( surveyCursor.getColumnIndex( "longitude" )) );				
				fileWriter.append( detailString );
				
				// Flushes, so the details reach the file before the signal rows are added.
				fileWriter.flush();
			} // if
		} catch(Exception e) {
		} finally {
			if (surveyCursor != null) surveyCursor.close();
		}
	}
	
	/**
	 * Column order here must match the fields written by writeSignalToCSV.
	 */
	public void writeSignalHeadingsToCSV(FileWriter fileWriter) {
		try {
			// Write out the column headings
			String headingString = "Floor,X,Y,dBm,Best\r\n";
			fileWriter.append(headingString);
			
			fileWriter.flush();
		} catch(Exception e) {
		}
	} // writeSignalHeadingsToCSV

	/**
	 * Writes one CSV line for the cursor's current row, with floor, nx, ny, dBm and is_best. Rows
	 * still at SignalTable.PENDING_RSSI are skipped, so a point still scanning never shows in the
	 * export. A finished row on floor 2 at nx 10, ny 5 marked best gives "2,10,5,<dBm>,1". The dBm
	 * value comes from SignalGraph.dbForSignal.
	 */
	public void writeSignalToCSV(Cursor cursor, FileWriter fileWriter) {
		try {
			// Write out the data, grabbing them from the cursor row into the file row
			int rssi =  cursor.getInt(cursor.getColumnIndex("rssi"));
			if (rssi != SignalTable.PENDING_RSSI) {
				String dataString = String.format("%d,%d,%d,%d,%d\r\n", 
						cursor.getInt(cursor.getColumnIndex("floor")),
						cursor.getInt(cursor.getColumnIndex("nx")),
						cursor.getInt(cursor.getColumnIndex("ny")),
						SignalGraph.dbForSignal(rssi),
						cursor.getInt(cursor.getColumnIndex("is_best")));
				fileWriter.append(dataString);
	
				// Flushes after each line, so a failure part-way still leaves every earlier line
				// in the file.
				fileWriter.flush(); // Flush after every record
			}
		} catch(Exception e) {
		}
	}	
    
    /**
     * The path depends only on prefix and survey id, so the same URI can be rebuilt at any time.
     * onActivityResult relies on this.
     */
    public static Uri getExternalPhotoUri(Context context, String prefix, long surveyId){
    	File outputMediaFile = getExternalPhotoFile(context, prefix, surveyId);
    	return outputMediaFile != null ? Uri.fromFile(outputMediaFile) : null;
    } // getExternalPhotoUri
    
    /**
     * Builds, but does not create, the file prefix + id + ".jpg" in the app's external pictures
     * folder. Prefix "Survey" and id 42 give Survey42.jpg. It returns null when storage is
     * unmounted or the folder cannot be created.
     */
    @SuppressLint("NewApi")
	public static File getExternalPhotoFile(Context context, String prefix, long surveyId) {
    	File photoFile = null;
    	
    	// Check storage card is mounted
    	if (android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED)) {

    		File mediaStorageDir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);	    	

    	    // Create the storage directory if it does not exist
    	    if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
    	        Log.d(TAG, "failed to create directory");
    	    } else {

	        	// Create my stored survey photo file name using the survey id
        		String imageFileName = String.valueOf(surveyId) + ".jpg";
        		// Reusing the name per survey means a new photo overwrites the earlier external
        		// file for that survey.
        		photoFile = new File(mediaStorageDir.getPath() + File.separator + prefix + imageFileName);
    	    } // if (mediaStorageDir exists)
    	} else {
    		Log.d(TAG, "failed to create directory - storage card not mounted");
    	} // if (SDCard mounted)
    	
    	// Return the photo file
    	return photoFile;

    } // getExternalPhotoFile
    
    /**
     * Delegates the path to SurveyTable.getInternalPhotoFile and wraps it as a file URI, or
     * returns null when no file is given back.
     */
    public static Uri getInternalPhotoUri(Context context, String prefix, long surveyId){
    	File outputMediaFile = SurveyTable.getInternalPhotoFile(context, prefix, surveyId, true);
    	return outputMediaFile != null ? Uri.fromFile(outputMediaFile) : null;
    } // getInternalPhotoUri
    
    private void onUpButtonClick() {
    	mFloor++;
    	changeFloor();
    }
    
    private void onDownButtonClick() {
    	mFloor--;
    	changeFloor();
    }
    
    /**
     * The order matters. The house view and label take the new floor first. Then
     * notifyDataSetChanged makes bindView run again, and bindView compares each row's floor with
     * mFloor to choose ghost or full display. Last, last_floor is saved so reopening the survey
     * starts on this floor.
     */
    private void changeFloor() {
    	mHouseView.setFloor(mFloor);
    	// Display the new floor
        TextView floorText = (TextView) findViewById(R.id.floor_text);
		floorText.setText(String.valueOf(mFloor));
		SignalAdapter adapter = (SignalAdapter) mHouseView.getAdapter();
		adapter.notifyDataSetChanged();
		
		ContentValues values = new ContentValues();
		values.put("last_floor", mFloor);
		getContentResolver().update(mSurveyUri, values, null, null);
    } // changeFloor

    /**
     * Does no validation of its own. Callers must pass the name through goodSurveyName first.
     */
    private void changeName(String newName) {
		mName = newName;
		setTitle(mName);
		// Update exsiting values
		ContentValues values = new ContentValues();
		values.put("name", mName);
		getContentResolver().update(mSurveyUri, values, null, null);
    } // changeName
    
    
    // --------------------    pointer animation stuff    ---------------------
	private void showPointerStart() {

	    // Start pointer & signal animation
	    ImageView pointerImage = (ImageView) findViewById(R.id.pointer_view);	
	    pointerImage.setVisibility(View.VISIBLE);
	    Animation pointerAnimation = AnimationUtils.loadAnimation(this, R.anim.pointer_start);
	    pointerAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// chain to phase 2 of the animation (start the dot growing)
				showPointerGrow();
			} // onAnimationEnd
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			} // onAnimationRepeat
			
			@Override
			public void onAnimationStart(Animation animation) {
			}  // onAnimationStart
	    });
	    pointerImage.startAnimation(pointerAnimation);

	} // showPointerStart()

	private void showPointerGrow() {

		// Start pointer & signal animation
	    ImageView pointerImage = (ImageView) findViewById(R.id.pointer_view);	
	    pointerImage.setVisibility(View.VISIBLE);
	    Animation pointerAnimation = AnimationUtils.loadAnimation(this, R.anim.pointer_grow);
	    pointerAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				// chain to phase 3 of the animation (put the pointer away)
				showPointerEnd();				
			}

			@Override
			public void onAnimationRepeat(Animation animation) {			
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
	    });
	    pointerImage.startAnimation(pointerAnimation);
	} // showPointerGrow()
	
	private void showPointerEnd() {
		
		// Start pointer & signal animation
	    ImageView pointerImage = (ImageView) findViewById(R.id.pointer_view);
	    pointerImage.setVisibility(View.VISIBLE);
	    
	    ImageView demoImage = (ImageView) findViewById(R.id.demo_signal);	
	    demoImage.setVisibility(View.VISIBLE);

	    Animation pointerAnimation = AnimationUtils.loadAnimation(this, R.anim.pointer_end);
	    Animation demoAnimation = AnimationUtils.loadAnimation(this, R.anim.demo_start);
	    
	    pointerAnimation.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				
				// animation complete - turn off the pointer and demo image 
			    ImageView pointerImage = (ImageView) findViewById(R.id.pointer_view);
			    pointerImage.setVisibility(View.GONE);
				   
			    ImageView demoImage = (ImageView) findViewById(R.id.demo_signal);
			    demoImage.setVisibility(View.GONE);

			} // onAnimationEnd
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			} // onAnimationRepeat
			
			@Override
			public void onAnimationStart(Animation animation) {
			} // onAnimationStart
	    });
	    
	    // start both animations
	    pointerImage.startAnimation(pointerAnimation);
	    demoImage.startAnimation(demoAnimation);
	    
	} // showPointerEnd()
    // --------------------------------------------------------------------------------
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	     // Only RESULT_OK with TAKE_PHOTO does work. Other request codes with RESULT_OK fall
	     // through the switch untouched.
	     if (resultCode == Activity.RESULT_OK) {

	         switch(requestCode) {
		         case TAKE_PHOTO:
		        	 
		        	 // rescale the gotten exterior photo and save as an internal scaled photo
		        	 mExternalPhotoURI = getExternalPhotoUri(this, "Survey", mSurveyId);
		 			 if (mExternalPhotoURI != null) {
			        	 // Reads the rotation from the external file so the scaled bitmap is
			        	 // stored upright.
			        	 float rotateXByDegrees = SurveyTable.rotationForImage(this, mExternalPhotoURI); // Take into account photo rotation
			 			 Bitmap bitmap = SurveyTable.loadImageIntoBitmap(this, mExternalPhotoURI, DESIRED_PHOTO_WIDTH, DESIRED_PHOTO_HEIGHT, rotateXByDegrees, true);				
				         Uri internalUri = getInternalPhotoUri(this, "Survey", mSurveyId);
						OutputStream os = null;
						try {
							// PNG is lossless, so the quality value 100 has no effect on the
							// output.
							os = new FileOutputStream(internalUri.getPath());
							bitmap.compress(CompressFormat.PNG, 100, os);
							os.close();
						} catch (Exception e) {
							e.printStackTrace();
							try { if (os != null) os.close(); } catch (IOException e2) {}
							// On a failed write the method returns before the delete and the
							// database update. The full-size file and the old photo column stay as
							// they were.
							return;  // keep the big photo and the stored uri
						} // try
		 		        
						// and delete big image from the sdcard
		 			    File bigFile = new File(mExternalPhotoURI.getPath());
		 			    if (bigFile.exists()) {
		 			    	bigFile.delete();
		 			    }
				         
				         mScaledPhotoURI = internalUri;
				         
				         // Shows the new photo at once. onResume would refresh it again.
				         setCameraButtonImage();
				         
				         // Update existing values
						 ContentValues values = new ContentValues();
						 // Stores the plain file path. onCreate reads it back with Uri.parse.
						 values.put("photo", mScaledPhotoURI.getPath());
						 getContentResolver().update(mSurveyUri, values, null, null);	
	
		 			} // if
		        	 break;    
	         } // switch
		 } else if (resultCode == Activity.RESULT_CANCELED) {
			 
			 // Photo cancelled - reset the filname to the null state (Failed attempts result in image file name set but no image)
			 mExternalPhotoURI = null;
		 } // else
	     
	} // onActivityResult
	
	/**
	 * Does nothing while there is no scaled photo, leaving the button's layout image. The same
	 * internal path is reused for each new photo, which is why the image is reset before setting
	 * it again.
	 */
	private void setCameraButtonImage() {
		if (mScaledPhotoURI != null) {
			mCameraButton.setImageURI(null); // Flash to invalidate previous image URI, ensuring update every time
			mCameraButton.setImageURI(mScaledPhotoURI);     
			mCameraButton.invalidate();
		} // if	 
	} // setCameraButtonImage
	
	
    // --------------------------------------------------------------------------------   
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The delete, rename, email and about items are handled in onOptionsItemSelected.
        getSupportMenuInflater().inflate(R.menu.survey, menu);
        return true;
    } // onCreateOptionsMenu
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
    	
    	boolean retVal = true;
    	
        // Deletes the survey and its data through SurveyTable, then closes the screen so it does
        // not stay on a deleted row.
        if (item.getItemId() == R.id.menu_delete) {
        	SurveyTable.deleteSurvey(this, mSurveyUri, mSurveyId);
        	this.finish();
        } else if (item.getItemId() == R.id.menu_rename) {
        	// Managed dialogs are built by onCreateDialog on first use and reused after that. The
        	// name field is filled with mName only when the dialog is first built.
        	showDialog(RENAME_SURVEY_DIALOG);
        } else if (item.getItemId() == R.id.menu_email) {
        	emailSurvey();
        } else if (item.getItemId() == R.id.menu_about) {
        	startActivity(new Intent(this, About.class));
        } else {
            // Items not listed here go to the framework, and its return value becomes the result.
            retVal = super.onOptionsItemSelected(item);
        } // if
        return retVal;
    } // onOptionsItemSelected
	// --------------------------------------------------------------------------------
    
    @Deprecated
    @Override
    protected Dialog onCreateDialog(int id) {
		// Final so the button listeners below can close over it.
		final Dialog dialog;
	        
        switch ( id ) {
	        case RENAME_SURVEY_DIALOG: 
	    		
	    		dialog = new Dialog(this);
	    		dialog.setContentView(R.layout.rename_survey_dialog);
	    		dialog.setTitle("Rename Survey");
	    		
	    		EditText edit = (EditText) dialog.findViewById(R.id.rename_dialog_name);
	    		edit.setText(mName);
	    		
	    		Button okButton = (Button) dialog.findViewById(R.id.rename_dialog_ok);
	    		okButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				// Rename OK button
	    	    		EditText edit = (EditText) dialog.findViewById(R.id.rename_dialog_name);
	    	    		String newName = edit.getText().toString();
	    	    		// An invalid name shows a toast and leaves the dialog open for another
	    	    		// try.
	    	    		if (goodSurveyName(newName)) {
	    	    			changeName(newName);
	    	    			dialog.dismiss();
	    	    		} // if
	    			} // onclick
	    		});
	    		
	    		Button cancelButton = (Button) dialog.findViewById(R.id.rename_dialog_cancel);
	    		cancelButton.setOnClickListener(new OnClickListener() {
	    			@Override
	    			public void onClick(View v) {
	    				dialog.dismiss();
	    			} // onclick
	    		});
	            break;
	            
	        default:
	        	// Any other id goes to the framework's default.
	        	dialog = super.onCreateDialog(id);
        }
        return dialog;
    } // onCreateDialog
    
    /**
     * Rejects an empty name. Accepts the unchanged current name without a uniqueness check, so
     * pressing OK on "Kitchen" when the survey is already "Kitchen" passes. A changed name passes
     * only if SurveyTable.isNameUnique agrees. Each rejection shows its own toast.
     */
    protected boolean goodSurveyName(String surveyName) {
    	boolean ok = true;
    	
		if (surveyName.length() == 0) {
			ok = false;
			showToast(this, getResources().getString(R.string.toast_please_enter_survey_name));
		} else if (! surveyName.equals(mName) && ! SurveyTable.isNameUnique(this, surveyName)) { // changed needs to be unique
			ok = false;
			showToast(this, getResources().getString(R.string.toast_survey_name_already_used));
		} // if
    	
    	return ok;
    } // goodSurveyName

	/**
	 * The CSV is required. If createSurveyAttachment returns null nothing is sent, and its own
	 * toast, if any, is the only feedback. The photo is optional and added only when a scaled
	 * photo exists and its copy succeeds.
	 */
	protected void emailSurvey() {
    	
    	FlurryAgent.onEvent( "Survey emailed" );
    	
    	// Create an attachment for the survey to go in the email
		Intent i = null;
    	Uri surveyUri = createSurveyAttachment();
    	
    	if (surveyUri != null) {  // Everything went well
    		Uri photoUri = null;
    		if (mScaledPhotoURI != null) {
    			photoUri = createPhotoAttachment();
    		}
			if (photoUri != null) {
				// With both files, ACTION_SEND_MULTIPLE carries the CSV then the photo in a URI
				// list under EXTRA_STREAM.
				i = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
				i.setType("multipart/mixed");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.coverage_survey_email_subject_prefix) + " " + mName);
				ArrayList<Uri> list = new ArrayList<Uri>();
				list.add(surveyUri);
				list.add(photoUri);
				i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, list);
			} else {
				// With only the CSV, a single ACTION_SEND carries one EXTRA_STREAM URI.
				i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("message/rfc822");
				i.putExtra(android.content.Intent.EXTRA_SUBJECT, getResources().getString(R.string.coverage_survey_email_subject_prefix) + " " + mName);
	    		i.putExtra(Intent.EXTRA_STREAM, surveyUri);
			} // if
    		try {
				// Lets the user pick a sending app. If nothing can handle the intent, a toast
				// explains instead.
				startActivity(Intent.createChooser(i, getResources().getString(R.string.email_survey_chooser_title)));
			} catch (ActivityNotFoundException ex) {
			    // Unable to find an email client
				showToast(this, getResources().getString(R.string.toast_cannot_email_no_clients));
			} // try
    	} // if (didn't fail)
    	
    } //emailSurvey
    

    /**
     * Creates a new intent which can be used to start the named activity.
     */
    protected Intent activityIntent(String pkg, String componentName) {
        Intent result = new Intent();
        result.setClassName(pkg, componentName);
        return result;
    }

    /**
     * Creates an intent that starts this activity with the given path as an extra.
     */
    protected Intent browseIntent(String path) {
        Intent result = new Intent();
        result.setClass(this, SurveyActivity.class);
        result.putExtra("com.example.android.apis.Path", path);
        return result;
    } // browseIntent


	/**
	 * Add an item to the list, mapping from a title string to an intent.
	 */
    protected void addItem(List<Map<String, Object>> data, String name, Intent intent) {
        Map<String, Object> temp = new HashMap<String, Object>();
        temp.put("title", name);
        temp.put("intent", intent);
        data.add(temp);
    } // addItem
    
    
    
	// --------------------   location stuff   --------------------
	private Location getLastKnownLocation() {

		// Get the best last known lcoation from GPS or Network
		Location gpslocation = null;
		// Each provider is tried in its own try. A missing provider or permission for one still
		// lets the other give a fix.
		try {
			gpslocation =  lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		} catch (java.lang.SecurityException e) {
		    Log.d(TAG, "Failed to retrieve GPS location: access appears to be disabled.");
		} catch (IllegalArgumentException e) {
		    Log.d(TAG, "Failed to retrieve GPS location: device has no GPS provider.");
		} // try
		
		Location nwlocation = null;
		try {
			nwlocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		} catch (java.lang.SecurityException e) {
		    Log.d(TAG, "Failed to retrieve network location: access appears to be disabled.");
		} catch (IllegalArgumentException e) {
		    Log.d(TAG, "Failed to retrieve network location: device has no network provider.");
		} // try
		
		Location location;
		if (gpslocation == null && nwlocation == null) {
				location = null;
		} else {
			// When both exist, the later fix wins. GPS at time 1000 and network at 2000 returns
			// network. Equal times also return network, because the test is strictly greater.
			if (gpslocation != null && nwlocation != null) {
				// prefer the most recent fix
				if(gpslocation.getTime() > nwlocation.getTime()) {
					location = gpslocation;
				} else {
					location = nwlocation;
				} // if
			} else if (gpslocation != null) {
				location = gpslocation;
			} else {
				location = nwlocation;
			} // if
		} // else		
		return location;
		
	} // getLastKnownLocation
	

	/**
	 * Latitude goes into the location column and longitude into longitude. writeSurveyDetailsToCSV
	 * reads them back with the same names.
	 */
	void setSurveyLocation(Location location) {
		// Update existing values
		ContentValues values = new ContentValues();
		values.put("location", location.getLatitude());
		values.put("longitude", location.getLongitude());
		values.put("accuracy", location.getAccuracy());
		getContentResolver().update(mSurveyUri, values, null, null);                		
	}

	/**
	 * Called from the geocoding thread. The database update runs on that thread, and the text
	 * change is posted to the UI thread through mHandler.
	 */
	void setSurveyAddress(final String address) {
		ContentValues values = new ContentValues();
		values.put("address", address);
	    getContentResolver().update( mSurveyUri, values, null, null );                		

	    mHandler.post(new Runnable() {
			@Override
			public void run() {
				((TextView) findViewById(R.id.address_text)).setText(address);
			}
		});
	}

	/**
	 * With on true, each provider is registered with zero minimum time and distance, so updates
	 * come as often as the provider sends them. A provider that throws is skipped quietly. With
	 * off, every registration of the listener is removed at once.
	 */
	private void requestLocationUpdates(boolean on) {
		if (on) {
			try {
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocationListener);
			} catch (Exception e) {
			}
			try {
				lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocationListener);
			} catch (Exception e) {
			}
		} else {
			lm.removeUpdates(myLocationListener);
		} // if
	}
	
	/**
	 * Looks up one address on a new thread, so the network call does not block the UI. Its
	 * non-null lines are joined with ", ", and the result is prefixed with the accuracy in whole
	 * meters. Lines "1 Main St", null and "Springfield" with accuracy 12.7 give the
	 * address_accuracy text for 12, then "1 Main St, Springfield".
	 */
	void doGeocode(final Location location) {		

		new Thread () {
			@Override
			public void run() {
				try {
					Geocoder geo = new Geocoder(SurveyActivity.this);
					List<Address> addresses = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
					// With no result nothing is stored, and the address keeps its old value.
					if (addresses == null || addresses.size() <= 0) {
						// No results
					} else {
						Address a = addresses.get(0);
						String address = "";
						// The bound is inclusive because getMaxAddressLineIndex is the last valid
						// index. It is -1 when there are no lines, which skips the loop.
						for (int j = 0; j <= a.getMaxAddressLineIndex(); j++) {
							if (a.getAddressLine(j) != null) {
								if (address.length() > 0) {
									address += ", ";
								} // if
								address += a.getAddressLine(j);
							} // if
						} // for loop
						// The int cast truncates the accuracy, so 12.7 m is shown as 12.
						address = String.format(getString(R.string.address_accuracy), (int) location.getAccuracy()) + " " + address;
						setSurveyAddress(address);
					} // if	
				} catch (IOException e) {
					Log.e(TAG, "Failed to geocode", e);
				}
			} // run
		}.start();
	} // doGeocode
	// --------------------------------------------------------------------------------
	
	private class MyLocationListener implements LocationListener {
		
		/**
		 * Both providers share this listener, so the first fix from either one is stored. Updates
		 * are then stopped and the fix is geocoded. Later fixes do not come in after removal.
		 */
		@Override
		public void onLocationChanged(Location location) {
			Log.i(TAG, "Got location in listener");
			setSurveyLocation(location);
			requestLocationUpdates(false);
			doGeocode(location);
		}
		
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
		
		@Override
		public void onProviderEnabled(String provider) {
		}
		
		@Override
		public void onProviderDisabled(String provider) {
		}
	} // MyLocationListener
	// --------------------------------------------------------------------------------
	
    
	public static boolean isIntentAvailable(Context context, String action) {
		// Asks the package manager which activities resolve the bare action. An empty list means
		// no app can handle it.
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		List<ResolveInfo> list =
				packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return list.size() > 0;
	} // isIntentAvailable();
	
	
	
	// Simple cursor adapter for the signal points
	class SignalAdapter extends SimpleCursorAdapter {

		/**
		 * FLAG_AUTO_REQUERY makes the cursor refresh when signal rows change, so points added or
		 * finished elsewhere show up without a manual requery.
		 */
		public SignalAdapter(Context context, int layout, Cursor c, String[] from, int[] to) {
			super(context, layout, c, from, to, FLAG_AUTO_REQUERY);
		} // SignalAdapter

		@Override
		protected void onContentChanged() {
			super.onContentChanged();
		} // onContentChanged
		
		@Override
		public boolean areAllItemsEnabled()
		{
			return true;
		} // areAllItemsEnabled
		
		public long getSelectedItemId()
		{
			return 0;

		} // getSelectedItemId
		
		/**
		 * Reuses an existing holder, but looks up all child views again on every call and stores
		 * the holder back as the view's tag.
		 */
		void addTag(View view) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder == null) {
				viewHolder = new ViewHolder();
			} // if
			viewHolder.mBestBackground = (ImageView) view.findViewById(R.id.best_background);
			viewHolder.mSignalBackground = (ImageView) view.findViewById(R.id.signal_background);
			viewHolder.mGhostFloorText = (TextView) view.findViewById(R.id.ghost_floor_text);
			viewHolder.mDbTextView = (TextView) view.findViewById(R.id.db_text);
			viewHolder.mMeterView = (MeterView) view.findViewById(R.id.meter_view);
			viewHolder.mProgressBar = (ProgressBar) view.findViewById(R.id.scanning_progress);
			viewHolder.mPhotoIndicator = (ImageView) view.findViewById(R.id.photo_indicator_image);
			view.setTag(viewHolder);
		} // addTag

		/**
		 * Expects addTag to have run first, because it reads the holder without a null check. It
		 * marks the holder as not yet bound to any row.
		 */
		private void clearTag(View view) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			viewHolder.mSignalIndex = -1;
			viewHolder.mSignalId = -1;
		} // clearTag
		
		/**
		 * Each new view gets a holder before bindView runs, so the null-tag branch in bindView is
		 * not reached for views made here.
		 */
		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = super.newView(context, cursor, parent);
			addTag(view);
			clearTag(view);
			return view;
		} // newView

		/**
		 * super.getView makes or reuses the view and binds it. addTag then refreshes the holder's
		 * view references.
		 */
		@Override
		public View getView (int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);			
		    addTag(view);
			return view;
		} // getView
		
		/**
		 * Per-view copy of the bound row: cursor position, _id, grid position nx and ny, rssi,
		 * best flag and floor. It also holds the child views bindView changes.
		 */
		class ViewHolder {
			int mSignalIndex = -1;
			long mSignalId = -1;
			int nx;
			int ny;
			int rssi;
			boolean isBest;
			ImageView mBestBackground;
			ImageView mSignalBackground;
			TextView mGhostFloorText;
			TextView mDbTextView;
			MeterView mMeterView;
			ProgressBar mProgressBar;
			ImageView mPhotoIndicator;
			int mFloor;
		} // class ViewHolder

		/**
		 * Copies the row into the holder, then draws one of three states. A point on another floor
		 * shows only its floor number, plus a spinner if still pending. A pending point on this
		 * floor shows its background and spinner. A finished point shows the meter, the dBm text
		 * and a best highlight when flagged.
		 */
		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			ViewHolder viewHolder = (ViewHolder) view.getTag();
			if (viewHolder == null) {
				Log.e(TAG, "Null tag in bindView!");
			} else {
				viewHolder.mSignalIndex = cursor.getPosition();
				viewHolder.mSignalId = cursor.getLong(cursor.getColumnIndex("_id"));
				viewHolder.nx = cursor.getInt(cursor.getColumnIndex("nx"));
				viewHolder.ny = cursor.getInt(cursor.getColumnIndex("ny"));
				viewHolder.rssi = cursor.getInt(cursor.getColumnIndex("rssi"));
				viewHolder.isBest = cursor.getInt(cursor.getColumnIndex("is_best")) != 0;
				viewHolder.mFloor = cursor.getInt(cursor.getColumnIndex("floor"));
				viewHolder.mGhostFloorText.setText(String.valueOf(viewHolder.mFloor));
				String photoUri = cursor.getString(cursor.getColumnIndex("photo"));
				// Points from other floors are shown as disabled ghosts labelled with their own
				// floor.
				if (viewHolder.mFloor != mFloor) {
					viewHolder.mBestBackground.setVisibility(View.INVISIBLE);
					viewHolder.mSignalBackground.setVisibility(View.INVISIBLE);
					viewHolder.mGhostFloorText.setVisibility(View.VISIBLE);
					viewHolder.mDbTextView.setVisibility(View.INVISIBLE);
					viewHolder.mMeterView.setVisibility(View.INVISIBLE);
					viewHolder.mPhotoIndicator.setVisibility(View.INVISIBLE);
					// A point still scanning on another floor keeps its spinner, so unfinished
					// scans stay visible from any floor.
					if (viewHolder.rssi == SignalTable.PENDING_RSSI) {
						viewHolder.mProgressBar.setVisibility(View.VISIBLE);
					} else {
						viewHolder.mProgressBar.setVisibility(View.INVISIBLE);
					} // if (still scanning)
					view.setEnabled(false);
				} else if (viewHolder.rssi == SignalTable.PENDING_RSSI) {
					viewHolder.mBestBackground.setVisibility(View.INVISIBLE);
					viewHolder.mSignalBackground.setVisibility(View.VISIBLE);
					viewHolder.mGhostFloorText.setVisibility(View.INVISIBLE);
					viewHolder.mDbTextView.setVisibility(View.INVISIBLE);
					viewHolder.mMeterView.setVisibility(View.INVISIBLE);
					viewHolder.mProgressBar.setVisibility(View.VISIBLE);
					if (photoUri == null) {
						viewHolder.mPhotoIndicator.setVisibility(View.INVISIBLE);
					} else {
						viewHolder.mPhotoIndicator.setVisibility(View.VISIBLE);
					} // if (photoUri == null)
					view.setEnabled(true);
				} else {
					if (viewHolder.isBest) {
						viewHolder.mBestBackground.setVisibility(View.VISIBLE);
					} else {
						viewHolder.mBestBackground.setVisibility(View.INVISIBLE);
					} // if (viewHolder.isBest)
					viewHolder.mSignalBackground.setVisibility(View.VISIBLE);
					viewHolder.mGhostFloorText.setVisibility(View.INVISIBLE);
					
					int db = SignalGraph.dbForSignal(viewHolder.rssi);
					
					viewHolder.mProgressBar.setVisibility(View.INVISIBLE);
					viewHolder.mDbTextView.setVisibility(View.VISIBLE);
					// Only a positive rssi gets dBm text. Zero or below leaves the label empty,
					// but the meter below is still drawn with that value.
					if (viewHolder.rssi > 0) {
						viewHolder.mDbTextView.setText(String.format("%d dBm", db));
					} else {
						viewHolder.mDbTextView.setText("");
					} // if
					viewHolder.mMeterView.setVisibility(View.VISIBLE);
					// The meter is scaled against SignalGraph.MAX_METER_RSSI and coloured from the
					// dBm value.
					viewHolder.mMeterView.setData(viewHolder.rssi, SignalGraph.MAX_METER_RSSI, SignalGraph.colourForDb(db));
					if (photoUri == null) {
						viewHolder.mPhotoIndicator.setVisibility(View.INVISIBLE);
					} else {
						viewHolder.mPhotoIndicator.setVisibility(View.VISIBLE);
					} // if (photoUri == null)
					view.setEnabled(true);
				} // if
			} // if (viewHolder == null)
		}
		
	} // SignalAdapter 
	
    /**
     * Lets a worker thread show a toast, since showToast inflates and shows views, which must run
     * on the UI thread.
     */
    public static void showToastOnUI(final Activity activity, final String text) {
	    activity.runOnUiThread(new Runnable() {
	        @Override
	        public void run() {
	             showToast(activity, text);
	        }
        });    	
    } // showToastOnUI
    
    /**
     * Shows a long toast with the custom toast layout, centred vertically. Must be called on the
     * UI thread. Other threads use showToastOnUI.
     */
    public static void showToast(Activity activity, String text) {
    	Log.i(TAG, "showToast: " + text);
		// Inflate our Toast layout
		LayoutInflater inflater = activity.getLayoutInflater();
		
		// Find and update the text element of the layout
		View layout = inflater.inflate(R.layout.toast_layout, (ViewGroup) activity.findViewById(R.id.toast_layout_root));		
		TextView textView = (TextView) layout.findViewById(R.id.text);
		textView.setText(text);
		// Uses the application context, so the toast is not tied to this activity.
		Toast toast = new Toast(activity.getApplicationContext());
		toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
    } // showToast
    
} // class SurveyActivity
