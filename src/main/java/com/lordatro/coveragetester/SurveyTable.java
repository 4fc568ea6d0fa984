/*
 * Defines the survey table's schema as three parallel arrays and adds static helpers for survey
 * records and their photos. New surveys get a unique name by reading all names through the content
 * resolver and bumping a numeric suffix. Deleting a survey also removes its signal rows and its
 * PNG in the app's files directory. Photo loading decodes at a reduced sample size, rotates by a
 * given angle, then crops to the target aspect ratio and scales. Static helpers reach the table
 * through mInstance.
 */
package com.lordatro.coveragetester;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class SurveyTable extends SimpleTable {
    public final static String TAG = "com.lordatro.coveragetester.SurveyTable";
    
    /**
     * This order fixes the order of CURSOR_COL_INIT and CURSOR_COL_TYPE, which SimpleTable pairs
     * with these names by index.
     */
    public static final String[] CURSOR_COLS = {
        _ID,
        "name",
		"date",
		"photo",
    	"location",
		"longitude",
		"accuracy",
		"address",
		"last_floor",
    };
    
    public static final String[] INDEXED_CURSOR_COLS = new String[] {};

    static final String[] CURSOR_COL_INIT = {
        "INTEGER PRIMARY KEY AUTOINCREMENT",
        "STRING",
        "INTEGER",
        "STRING",
    	"FLOAT",
        "FLOAT",
        "FLOAT",
    	"STRING",
    	"INTEGER",
    };
    
    static final Integer[] CURSOR_COL_TYPE = {
    	COLUMN_TYPE_INTEGER,
    	COLUMN_TYPE_STRING,
    	COLUMN_TYPE_INTEGER,
    	COLUMN_TYPE_STRING,
    	COLUMN_TYPE_FLOAT,
    	COLUMN_TYPE_FLOAT,
    	COLUMN_TYPE_FLOAT,
    	COLUMN_TYPE_STRING,
    	COLUMN_TYPE_INTEGER,
    };

    public static final String DEFAULT_SORT_ORDER = "date";
    public static final String TABLE_NAME = "survey";

    public static final String NAME = "name";
   	public static final String DATE = "date";
    public static final String PHOTO = "photo";
    public static final String LATITUDE = "location";
    public static final String LONGITUDE = "longitude";
    public static final String ACCURACY = "accuracy";
    public static final String ADDRESS = "address";
    public static final String LAST_FLOOR = "last_floor";
      
    /**
     * Null until the provider builds the table, then the last one built; every getInstance caller
     * depends on it.
     */
    static SurveyTable mInstance; 

    SurveyTable(SimpleProvider provider) {
        super(provider);
        mInstance = this;
    }
    
    public static SurveyTable getInstance() {
    	return mInstance;
    }

    @Override
    public String getNullColumnHack() {
        return NAME;
    }
    
    @Override 
    public String getTableName() {
        return TABLE_NAME;
    }
    
    @Override 
    public String[] getCursorCols() {
        return CURSOR_COLS;
    }
    
    @Override
    public String[] getIndexedCols() {
        return INDEXED_CURSOR_COLS;
    }
    
    @Override 
    public String[] getCursorColInit() {
        return CURSOR_COL_INIT;
    }
    
    @Override
    public String getDefaultSortOrder() {
        return DEFAULT_SORT_ORDER;
    }
    
    @Override
    public Integer[] getColumnTypes() {
    	return CURSOR_COL_TYPE;
    }
    
    static public Uri insertSurvey(Context context) {
    	ContentValues values = new ContentValues();
    	// Starts from Survey 1; if taken, the next free number is used, e.g. Survey 3 when Survey
    	// 1 and Survey 2 exist.
    	String name = makeNameUnique(context, "Survey 1", null);
        values.put(DATE, System.currentTimeMillis()); 
        values.put(NAME, name);
        values.put(LAST_FLOOR, 1);
    	return context.getContentResolver().insert(SurveyTable.getInstance().getContentUri(), values);
    }
    
    private static String makeNameUnique(Context context, String name, Uri originalSurveyUri) {
    	// The id in the optional URI's last segment is left out of the comparison so a survey can
    	// keep its own name; -1 matches no row, as insert only succeeds with ids above zero.
    	long originalId = -1;
    	if (originalSurveyUri != null) {
    		originalId = Long.valueOf(originalSurveyUri.getLastPathSegment());	
    	}

    	String[] surveyNames = getSurveyArray(context, originalId);
    	
    	// If the name is already taken, bump its numeric suffix until it is free.
    	if (name == null) {
    		name = fixSuffix("Survey 1", surveyNames);
    	} else {
	    	for (String s : surveyNames) {
	    		if (s != null && s.equals(name)) {
	    			name = fixSuffix(name, surveyNames);
	    		}
	    	}
    	}
    	
    	return name;
    }
    
    public static boolean isNameUnique(Context context, String name) {
    	String[] surveyNames = getSurveyArray(context, -1);

    	// Compares against every survey with no exclusion, so checking a survey's own current name
    	// gives false.
    	for (String s : surveyNames) {
    		if (s != null && s.equals(name)) {
    			return false;
    		}
    	}

    	return true;
    }

    private static String fixSuffix(String name, String[] surveyNames) {
		// Fix the name to end in a number, following a string.
		int lastAlpha = name.length()-1;
		while (lastAlpha >= 0 && Character.isDigit(name.charAt(lastAlpha))) {
			lastAlpha--;
		}
		String alpha = name.substring(0, lastAlpha+1);
		int num = 1;

		if (lastAlpha+1 < name.length()) {
			// A digit run beyond int range makes Integer.valueOf throw NumberFormatException.
			num = Integer.valueOf(name.substring(lastAlpha+1));
		}
	
		boolean newNumNeeded = false;
		// Increments num until no entry matches, e.g. Survey 1 with Survey 1 and Survey 2 taken
		// ends at Survey 3; null entries never match.
		while (true) {
			name = String.format("%s%d", alpha, num);
			newNumNeeded = false;
			for (String s : surveyNames) {
				if (s != null && s.equals(name)) {
					num++;
					newNumNeeded = true;
					break;
				}
			}
			
			if (newNumNeeded) {
				continue;
			} else {
				break;
			}
		}    	
    	
		return name;
    }
    
    public String[] getSurveyArray(Context context) {
    	return getSurveyArray(context, -1);
    }
    
    public static String[] getSurveyArray(Context c, long excludeId) {
    	String[] ts = null;
    	Cursor cursor = c.getContentResolver().query(SurveyTable.getInstance().getContentUri(), null, null, null, null);
    	if (cursor != null) {
    		// One slot per survey row, null for the row whose id equals excludeId; the whole
    		// result is null if no cursor comes back.
    		ts = new String[cursor.getCount()];
    		int i = 0;
    		if (cursor.moveToFirst()) {
    			do {
    				long id = cursor.getLong(cursor.getColumnIndex(_ID));
    				if (id == excludeId) {
    					ts[i] = null;
    				} else {
    					ts[i] = cursor.getString(cursor.getColumnIndex(NAME));
    				}
    				i++;
    			} while (cursor.moveToNext());
    		}
    		cursor.close();
    	}

    	return ts;
    }

	public static void deleteSurvey(Context context, Uri surveyUri, long surveyId) {
		// Signal rows go first, then the survey row, then Survey<id>.png; a missing photo or files
		// directory is skipped.
		SignalTable.deleteForSurvey(context, surveyId);
		context.getContentResolver().delete(surveyUri, null, null);
		
		// Delete the photo too.
		File f = SurveyTable.getInternalPhotoFile(context, "Survey", surveyId, false);
		if (f != null && f.exists()) {
			f.delete();
		}
	}

    /**
     * Get a File object for this survey's photo in the app's files directory.
     * @param createDirectory whether to create the files directory if it is missing
     */
    @SuppressLint("NewApi")
    public static File getInternalPhotoFile(Context context, String prefix, long id, boolean createDirectory) {
		File mediaStorageDir = context.getFilesDir();

		if (!mediaStorageDir.exists()) {
			if (!createDirectory) {
				return null;
			}
			if (!mediaStorageDir.mkdirs()) {
				Log.d(TAG, "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String filenameStr = String.valueOf(id) + ".png";
		// Prefix Survey and id 12 give <filesDir>/Survey12.png; the file itself is never created
		// here.
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + prefix + filenameStr);
		return mediaFile;
	}

	public static Bitmap loadImageIntoBitmap(Context context, Uri fullPhotoUri, int thumbWidth, int thumbHeight, float rotation, boolean upSize) {
		Bitmap bitmap = null;
		InputStream is = null;
		BitmapFactory.Options options = new BitmapFactory.Options();

		try {
				// The URI path is checked as a local file path, so only URIs whose path is a real
				// file pass before the stream is opened.
				File fOrig = new File(fullPhotoUri.getPath());
				if (!fOrig.exists()) {
					Log.e(TAG, "image file not found: " + fullPhotoUri.getPath());
					return null;
				}
				is = context.getContentResolver().openInputStream(fullPhotoUri);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "FileNotFoundException for " + fullPhotoUri.toString(), e);
			return null;
		}

		try {
			// Calculate inSampleSize
			options.inJustDecodeBounds = true;
			// This pass only fills outWidth and outHeight, allocating no pixels.
			BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "decodeStream for bounds error for " + fullPhotoUri.toString(), e);
		}

		// options.outWidth and outHeight are the dims of the image we are about to load.
		double ar1 = options.outWidth / thumbWidth;
		double ar2 = options.outHeight / thumbHeight;
		int inSampleSize = (int) Math.min(ar1, ar2);
		if (inSampleSize < 1) {
			inSampleSize = 1;
		}

		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		options.inSampleSize = inSampleSize;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		try {
			is = context.getContentResolver().openInputStream(fullPhotoUri);
			bitmap = BitmapFactory.decodeStream(is, null, options);
			is.close();
		} catch (Exception e) {
			Log.e(TAG, "decodeStream for bitmap error for " + fullPhotoUri.toString(), e);
		}

		if (bitmap == null) {
			Log.e(TAG, "null bitmap after decodeStream for " + fullPhotoUri.toString());
			return null;
		}

		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();


		// 2. apply rotation if necessary.
		if (rotation != 0) {
			{
				Matrix mat = new Matrix();
				// createBitmap with this matrix sizes the result to the rotated bounds, so 90 or
				// 270 degrees swap width and height; the original is then recycled.
				mat.preRotate(rotation);

				// Create a new bitmap from the original using the matrix to transform the result
				Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), mat, true);

				bitmap.recycle();
				bitmap = rotatedBitmap;
				if (bitmap == null) {
					Log.e(TAG, "null bitmap before crop for" + fullPhotoUri.toString());
					return null;
				}
			}
		}

		// 3. crop if necessary.
		bitmap = SurveyTable.cropToAspectRatio(bitmap, thumbWidth, thumbHeight, upSize);
		if (bitmap == null) {
			Log.e(TAG, "null bitmap after crop for" + fullPhotoUri.toString());
			return null;
		}

		return bitmap;
	}

	public static float rotationForImage(Context context, Uri uri) {
		// Content URIs read the MediaStore orientation in degrees, file URIs map the EXIF tag;
		// other schemes or an EXIF read error give 0.
		if (uri.getScheme().equals("content")) {
			String[] projection = {MediaStore.Images.ImageColumns.ORIENTATION};
			Cursor c = context.getContentResolver().query(uri, projection, null, null, null);
			try {
				if (c.moveToFirst()) {
					return c.getInt(0);
				}
			} finally {
				c.close();
			}
		} else if (uri.getScheme().equals("file")) {
			try {
				ExifInterface exif = new ExifInterface(uri.getPath());
				return exifOrientationToDegrees(
						exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
								ExifInterface.ORIENTATION_NORMAL));
			} catch (IOException e) {
				Log.i("rotationForImage", "Error checking exif", e);
			}
		}

		return 0f;
	}

	private static float exifOrientationToDegrees(int exifOrientation) {
		// Only the three pure rotations map to degrees; normal, mirrored or transposed
		// orientations give 0.
		if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90) {
			return 90;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_180) {
			return 180;
		} else if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
			return 270;
		}
		return 0;
	}

	public static Bitmap cropToAspectRatio(Bitmap srcBitmap, int maxWidth, int maxHeight) {
		return cropToAspectRatio(srcBitmap, maxWidth, maxHeight, true);
	}

	/**
	 * Crop an image to a specified aspect ratio and scale it to the requested size.
	 */
	public static Bitmap cropToAspectRatio(Bitmap srcBitmap, int maxWidth, int maxHeight, boolean upSize) {
		if (maxWidth < 0 || maxHeight < 0) {
			Log.w("Utils.cropToAspectRatio", "Asking for bad size: " + maxWidth + ", " + maxHeight);
			return null;
		}

		float origWidth = srcBitmap.getWidth();
		float origHeight = srcBitmap.getHeight();

		float epsilon = 1.0f; // close enough to the requested size, keep as is.
		// With integer targets this holds only for an exact size match, and the same object is
		// returned.
		if (Math.abs(origWidth-maxWidth) + Math.abs(origHeight-maxHeight) < epsilon) {
			return srcBitmap;
		}

		// x and y are how much we crop from the origin
		// x0 and y0 are the dimensions we copy from there
		float x = 0;
		float y = 0;
		float x0 = maxWidth;
		float y0 = maxHeight;

		// Compares aspect ratios by cross-multiplying: 400x300 into 100x100 gives 400 > 300, so a
		// centred 300x300 from x=50 is kept, then scaled; 300x400 takes the else branch with y=50.
		if (origWidth * (float) maxHeight / (float) maxWidth > origHeight) {
			// wider, crop the sides
			y0 = origHeight;
			x0 = origHeight * (float) maxWidth / (float) maxHeight;
			x = (origWidth - x0) / 2;
		} else {
			// taller, crop the top and bottom
			x0 = origWidth;
			y0 = origWidth * (float) maxHeight / (float) maxWidth;
			y = (origHeight - y0) / 2;
		}

		try {
			// This will create a new bitmap from what we copied.
			Bitmap destBitmap = createSizedBitmap(srcBitmap, (int) x, (int) y, (int) x0, (int) y0);

			// Free up the memory occupied by source bitmap
			if (srcBitmap != destBitmap) {
				// Recycled only when a new bitmap was made, since createBitmap can return the
				// source itself; callers must not reuse srcBitmap.
				srcBitmap.recycle();
			}
			srcBitmap = null;
			
			 if (destBitmap == null) {
				 Log.e(TAG, "createSizedBitmap failed in cropToAspectRatio");
				 return null;
			 }
			 
			 // Only width is tested: 80x60 into 100x100 crops to 60x60 and returns it unscaled.
			 if (!upSize && maxWidth > destBitmap.getWidth()) {
				 return destBitmap;
			 }
			 
			// Now scale it to the requested size
			Bitmap finalBitmap = Bitmap.createScaledBitmap(destBitmap, maxWidth, maxHeight, true /* filter */);
			if (destBitmap != finalBitmap) {
				destBitmap.recycle();
			}

			return finalBitmap;
		} catch (Exception exc) {
			Log.e("Utils", "Exception in cropToAspectRatio", exc);
		} catch (OutOfMemoryError exc) {
			Log.e("Utils", "OutOfMemoryError in cropToAspectRatio", exc);
		}
		return null;
	}

	private static Bitmap createSizedBitmap(Bitmap srcBitmap, int x, int y, int x0, int y0) {
		Bitmap destBitmap = null;
		try {
			// Out-of-memory becomes null, which cropToAspectRatio logs and returns.
			destBitmap = Bitmap.createBitmap(srcBitmap, x, y, x0, y0);
		} catch (OutOfMemoryError exc) {
			destBitmap = null;
		}
		return destBitmap;
	}

}
