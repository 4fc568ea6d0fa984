/*
 * Views and edits one stored signal. onCreate reads the signal URI from the launching intent and
 * queries it for the survey id, photo path and RSSI. It then sets the title to the dBm value and
 * shows any saved photo on the camera button. The camera button starts a capture through
 * SurveyActivity.takePhoto. onActivityResult then loads and rotates the full-size picture, writes
 * a scaled PNG to an internal location, deletes the full-size file and stores the new path through
 * SignalTable. Delete removes the row and closes the activity, and Flurry session calls run in
 * onStart and onStop.
 */
package com.lordatro.coveragetester;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockActivity;
import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Activity to view/edit a signal.
 */
public class EditSignalActivity extends SherlockActivity {
	
	/**
	 * Target size passed to the image loader when a captured photo is scaled.
	 */
	public static final int DESIRED_PHOTO_WIDTH = 200;
	public static final int DESIRED_PHOTO_HEIGHT = 200;

	static final String TAG = "EditSignalActivity";
	
	/**
	 * onActivityResult handles only this request code, so a RESULT_OK with any other code changes
	 * nothing.
	 */
	public static final int TAKE_PHOTO = 1000;
	
	
    /**
     * Location of the full-size camera output. It is set to null when the capture is cancelled.
     */
    private Uri mExternalPhotoURI = null;
    /**
     * The scaled photo shown on the camera button. While it is null, setPhotoImage leaves the
     * button unchanged.
     */
    private Uri mScaledPhotoURI = null;

	ImageButton mCameraButton;
	
	Uri mSignalUri;
	long mSignalId;
	long mSurveyId;

	View.OnClickListener deleteListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onDelete();
		}
	};
	
	View.OnClickListener cameraListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onCamera();
		}
	};
	
	View.OnClickListener doneListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			finish();
		}
	};

	@Override
	protected void onCreate (Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");		
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.edit_signal_activity);		
		
		// Buttons
		ImageButton deleteButton = (ImageButton)findViewById(R.id.delete_button);
		deleteButton.setOnClickListener(deleteListener);
		mCameraButton = (ImageButton)findViewById(R.id.camera_button);
		mCameraButton.setOnClickListener(cameraListener);
		ImageButton doneButton = (ImageButton)findViewById(R.id.done_button);
		doneButton.setOnClickListener(doneListener);
		
		final Intent intent = getIntent ();
		mSignalUri = intent.getData();
		// The id is the last path segment of the URI, so a URI ending in /42 gives 42. It keys the
		// photo locations used by the camera methods.
		mSignalId = Long.valueOf(mSignalUri.getLastPathSegment());
		
		// Get the survey id, photo and signal level of this signal
		Cursor cursor = getContentResolver().query(mSignalUri, null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				// If the cursor has no rows, mSurveyId stays 0, and onDelete passes that value.
				mSurveyId = cursor.getLong(cursor.getColumnIndex("survey_id"));

				String photoUri = cursor.getString(cursor.getColumnIndex("photo"));
				// A null or empty photo column leaves mScaledPhotoURI null, so no image is set.
				if (photoUri != null && photoUri.length() > 0) {
			    	mScaledPhotoURI = Uri.parse(photoUri);
				}

				int rssi = cursor.getInt(cursor.getColumnIndex("rssi"));
				// -2 marks a signal that is still being measured
				if (rssi == SignalTable.PENDING_RSSI)
					setTitle("");
				else {
					// The title shows the converted value, so a dbForSignal result of -85 gives
					// "-85 dBm".
					int dbm = SignalGraph.dbForSignal(rssi);
					setTitle(String.format("%d dBm", dbm));
				}
				
			}
			cursor.close();
		}
		// Runs after the cursor is closed, and again in onActivityResult after a new photo is
		// stored.
		setPhotoImage();

	}


	
	@Override
	protected void onResume() {
		Log.i(TAG, "onResume");
        super.onResume();
	}
	@Override
	protected void onPause() {
		Log.i(TAG, "onPause");
		super.onPause();
	}

    @Override
    protected void onStart() {
        super.onStart();
    	FlurryAgent.onStartSession(this, "YOUR_FLURRY_API_KEY");
   }

    @Override
    protected void onStop() {
        Log.i(TAG, "onStop");
        FlurryAgent.onEndSession(this);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.i(TAG, "onDestroy");
        super.onDestroy();
    }

	void onDelete() {
		Log.i(TAG, "Deleting signal " + mSignalUri.toString());
		// mSurveyId comes from the query in onCreate and is passed along with the signal URI.
		SignalTable.deleteSignal(this, mSurveyId, mSignalUri);
		finish();
	}
	
	void onCamera() {
		// Send usage metrics to Flurry
		FlurryAgent.onEvent("Measurement Photo");
		// The returned location is kept, but onActivityResult recomputes it from the same "Signal"
		// prefix and id.
		mExternalPhotoURI = SurveyActivity.takePhoto(this, "Signal", mSignalId);
	}


	/**
	 * Called when child activities return to the now front activity.
	 */
	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) { 
	    // Result codes other than OK and CANCELED leave all state unchanged.
	    if (resultCode == RESULT_OK) {
	    	switch (requestCode) {
	    	case TAKE_PHOTO:
	    		// Derived again from the prefix and id, so this step does not rely on the value
	    		// stored by onCamera still being present.
	    		mExternalPhotoURI = SurveyActivity.getExternalPhotoUri(this, "Signal", mSignalId);
	    		if (mExternalPhotoURI == null)
	    			Log.e(TAG, "Null mExternalPhotoURI in onActivityResult");
	    		else {
	    			Log.i(TAG, "Processing photo: " + mExternalPhotoURI.getPath());

					// Get the image and save to internal scaled photo location
					float rotation = SurveyTable.rotationForImage(this, mExternalPhotoURI);
					// Loads the full-size photo at the 200 by 200 target, using the rotation read
					// from the file.
					Bitmap image = SurveyTable.loadImageIntoBitmap(this, mExternalPhotoURI, DESIRED_PHOTO_WIDTH, DESIRED_PHOTO_HEIGHT, rotation, true);
					
		            // Store the image in the scaled photo location
					Uri internalUri = SurveyActivity.getInternalPhotoUri(this, "Signal", mSignalId);
		            OutputStream bos = null;
		            try {
		               bos = new FileOutputStream(internalUri.getPath());
		               image.compress(Bitmap.CompressFormat.PNG, 100, bos);
		               bos.close();
		            } catch (Exception e) {
		                Log.e(TAG, "Exception compressing photo in onActivityResult", e);
		                try { if (bos != null) bos.close(); } catch (IOException e2) {}
		                // Returning here skips deleting the full-size file and updating the row,
		                // so the signal keeps its previous photo.
		                return;  // keep the full-size photo and the stored uri
		            }

		            // Remove the temp full sized photo file
		            File externalPhotoFile = new File(mExternalPhotoURI.getPath());
		            // A missing full-size file is only logged, and processing continues.
		            if(externalPhotoFile.exists()) {
		            	externalPhotoFile.delete();
		            } else {
		            	Log.e(TAG, "Failed to delete full-size photo: " + mExternalPhotoURI.getPath());
		            }

		            // Store scaled photo uri
					mScaledPhotoURI = internalUri;
					Log.i(TAG, "Got scaled photo: " + mScaledPhotoURI.getPath());
					setPhotoImage();

					// Store the photo uri
					SignalTable.updatePhoto(this, mSignalUri, mScaledPhotoURI.getPath());
	    			
	    		}
	    		break;
	    	}
	    } else if (resultCode == RESULT_CANCELED) {
	    	// Cancelled
	        mExternalPhotoURI = null;
	    }
	}
	

	private void setPhotoImage() {
		if (mScaledPhotoURI != null) {
			// Clearing the URI first makes ImageView reload the image. Otherwise, setting a URI
			// equal to the current one is ignored, and the internal path is the same for every
			// photo of this signal.
			mCameraButton.setImageURI(null);
			mCameraButton.setImageURI(mScaledPhotoURI);
			mCameraButton.invalidate();
		}
	}

}
