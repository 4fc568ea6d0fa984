/*
 * Describes the "signal" SQLite table for SimpleProvider: its column names, SQL column
 * definitions, cursor types and sort order. Static helpers read and write its rows through the
 * ContentResolver. Each row holds one reading for a survey at a floor and grid position (nx, ny),
 * with an optional photo path. The constructor stores itself as the singleton, and every static
 * helper reaches the table URI through getInstance(), so the provider must have built the table
 * first. Each insert, RSSI update and single-row delete recomputes which rows of the survey carry
 * the is_best flag.
 */
package com.lordatro.coveragetester;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.io.File;

public class SignalTable extends SimpleTable {
	public static final String TAG =
		"com.lordatro.coveragetester.SignalTable";
	static SignalTable mInstance;

	/**
	 * Returns null until the constructor has run.
	 */
	public static SignalTable getInstance() { return mInstance; }
	SignalTable(SimpleProvider parent) {
		super(parent);
		mInstance = this;
	}
	@Override
	public String getNullColumnHack() {
		// The survey id column is the one handed back as the null-column hack.
		return SURVEY_ID;
	}	
	@Override
	public String getTableName() { return TABLE_NAME; }
	
	@Override
	public String[] getCursorCols() { return CURSOR_COLS; }
	@Override
	public String[] getCursorColInit() { return CURSOR_COL_INIT; }
	@Override
	public String[] getIndexedCols() { return INDEXED_CURSOR_COLS; }
	@Override
	public String getDefaultSortOrder() { return DEFAULT_SORT_ORDER; }
	@Override
	public Integer[] getColumnTypes() { return CURSOR_COL_TYPE; }


	public static final String TABLE_NAME = "signal"; 

	/** Column names */
	public static final String SURVEY_ID = "survey_id";
	public static final String FLOOR = "floor";
	public static final String NX = "nx";
	public static final String NY = "ny";
	public static final String RSSI = "rssi";
	public static final String IS_BEST = "is_best";
	public static final String PHOTO = "photo";

	/**
	 * Order matters: CURSOR_COL_INIT and CURSOR_COL_TYPE are matched to these names by index, so a
	 * new column needs an entry at the same position in all three arrays.
	 */
	public static final String[] CURSOR_COLS = new String[] {
		BaseColumns._ID,
		SURVEY_ID,
		FLOOR,
		NX,
		NY,
		RSSI,
		IS_BEST,
		PHOTO,
	};
	public static final String[] INDEXED_CURSOR_COLS = new String[] {};

	static final String[] CURSOR_COL_INIT = new String[] {
		"INTEGER PRIMARY KEY AUTOINCREMENT", // _ID
		"INTEGER", // SURVEY_ID
		"INTEGER", // FLOOR
		"INTEGER", // NX
		"INTEGER", // NY
		"INTEGER", // RSSI
		"INTEGER", // IS_BEST
		"STRING", // PHOTO
	};

	static final Integer[] CURSOR_COL_TYPE = new Integer[] {
		Cursor.FIELD_TYPE_INTEGER, // _ID
		Cursor.FIELD_TYPE_INTEGER, // SURVEY_ID
		Cursor.FIELD_TYPE_INTEGER, // FLOOR
		Cursor.FIELD_TYPE_INTEGER, // NX
		Cursor.FIELD_TYPE_INTEGER, // NY
		Cursor.FIELD_TYPE_INTEGER, // RSSI
		Cursor.FIELD_TYPE_INTEGER, // IS_BEST
		Cursor.FIELD_TYPE_NULL, // PHOTO
	};

	/* Constants */
	public static final String DEFAULT_SORT_ORDER = RSSI;
	/**
	 * RSSI stored for a reading not yet measured. updateBest never marks it best,
	 * getPendingSignalUri searches for it, and dbForSignal maps it to -127 dBm.
	 */
	static final int PENDING_RSSI = -2;
	static final int MAX_COORD = 1024;

	/** Returns the uri of the new signal record */
	public static Uri insertSignal(Context context,
								   long surveyId,
								   int floor,
								   int nx,
								   int ny,
								   int rssi) {
		ContentValues vals = new ContentValues();
		vals.put(SURVEY_ID,surveyId);
		vals.put(FLOOR,floor);
		vals.put(NX,nx);
		vals.put(NY,ny);
		vals.put(RSSI,rssi);
		// The insert goes through the content provider, so getInstance must already be set;
		// IS_BEST and PHOTO are filled later by updateBest and updatePhoto.
		Uri sigUri = context.getContentResolver().insert(
				getInstance().getContentUri(), vals);
		// Recomputed after the insert so the new reading can take or share the best flag.
		updateBest(context,surveyId);
		return sigUri;
	}

	public static void updateSignal(Context context,
			long surveyId,
	    final Uri signal,
	    final int rssi) {
		ContentValues vals = new ContentValues();
		vals.put(RSSI,rssi);
		// A failed update is only logged, not thrown; the best flags are still recomputed
		// afterwards.
		try {
			context.getContentResolver().update(signal, vals, null, null);
		} catch (Exception e) {
			Log.e(TAG,
				"Exception in updateSignal for "+
				signal.toString(),e);
		}
		updateBest(context,surveyId);
	}

	public static void updatePhoto(Context context,
	    final Uri signal,
	    final String photo) {
		ContentValues vals = new ContentValues();
		vals.put(PHOTO,photo);
		try {
			context.getContentResolver().update(signal, vals, null, null);
		} catch (Exception e) {
			Log.e(TAG,
				"Exception in updatePhoto for "+
				photo,e);
		}
	}

	public static void deleteSignal(Context context,long surveyId,final Uri signal) {
  		try {
		  context.getContentResolver().delete(signal,null,null);
	  		 } catch (Exception e) {
  		  Log.e(TAG,
				"Exception in deleteSignal for "+
				signal.toString(),e);
  		}
  		// The row id comes from the URI's last path segment; a non-numeric segment makes
  		// Long.valueOf throw NumberFormatException.
  		long id = Long.valueOf(signal.getLastPathSegment());
		  // clean up photo storage
  		File photo = SurveyTable.getInternalPhotoFile(context,"Signal",id,false);
  		// The photo file is removed only if it exists; the row delete above has already run either
  		// way.
  		if (photo != null && photo.exists()) {
  			photo.delete();
  		}
		updateBest(context,surveyId);
	}

	public static void deleteForSurvey(Context context,long surveyId) {
		// clean up photo storage
 	   	Cursor c = context.getContentResolver().query(getInstance().getContentUri(), null, SURVEY_ID + " = " + String.valueOf(surveyId), null, null);
 	   	if( null != c ) {
 	   		if (c.moveToFirst()) {
 	    		do {
 	    			String p = c.getString(c.getColumnIndex(PHOTO));
 	    			// A null or empty path skips the row; inside do-while, continue jumps to the
 	    			// moveToNext condition.
 	    			if (p == null ||
 	    				p.length() <= 0) continue;
 	    			File photo = new File(p);
 	    			if (photo.exists()) {
 	    				photo.delete();
 	    			}
 	    		} while (c.moveToNext());
 	    	}
 	    	c.close();
 	   	}
		// Removes every row of the survey in one call; is_best is not recomputed because no rows
		// of that survey remain.
		context.getContentResolver().delete(getInstance().getContentUri(),SURVEY_ID + " = "+String.valueOf(surveyId),null);
	}

	/**
	 * Works in two passes: find the highest RSSI, then rewrite is_best on every row. For example,
	 * RSSIs 5, 12, 12 and -2 give best 12, so both rows with 12 get 1 and the others get 0. If
	 * every RSSI is 0 or less, best stays 0 and all flags are cleared.
	 */
	public static void updateBest(Context context,long surveyId) {
 	   	Cursor c = context.getContentResolver().query(getInstance().getContentUri(), null, SURVEY_ID + " = " + String.valueOf(surveyId), null, null);
 	   	if( null != c )  {
 	   		int best = 0;
 	   		// The fresh cursor sits before the first row, so moveToNext visits every row;
 	   		// moveToFirst below rewinds it for the second pass.
 	   		while (c.moveToNext()) {
 	   			int i = c.getInt(c.getColumnIndex(RSSI));
 	   			if (i>best) best = i;
 	   		}
	 	    if (c.moveToFirst()) {
	 	    	do {
	 	    		int i = c.getInt(c.getColumnIndex(RSSI));
	 	    		long id = c.getInt(c.getColumnIndex(BaseColumns._ID)); 
 	    			boolean isBest = best > 0 && i >= best && i!=PENDING_RSSI;
 	    			ContentValues vals = new ContentValues();
 	    			vals.put(IS_BEST, Integer.valueOf(isBest?1:0));
 	    			// Each row is updated through its own row URI, which means one provider call
 	    			// per row in the survey.
 	    			context.getContentResolver().update(
 	    				Uri.withAppendedPath(
 	    					getInstance().getContentUri(),
 	    					String.valueOf(id)),
 	    				vals,null,null);
	 	    	} while (c.moveToNext());
	 	    }
 	    	c.close();
 	   	}
	}

	public static Uri getPendingSignalUri(Context context,long surveyId) {
		Uri result = null;
 	   	// Matches rows of this survey whose RSSI equals PENDING_RSSI; the numeric values are
 	   	// concatenated straight into the selection.
 	   	Cursor c = context.getContentResolver().query(
 	   			getInstance().getContentUri(), null,
 	   			SURVEY_ID + " = " + String.valueOf(surveyId) +
 	   			" AND "+RSSI+" = "+String.valueOf(PENDING_RSSI), null, null);
 	   	if( null != c ) {
	 	    	// With several pending rows, the first row the cursor returns is used; the result
	 	    	// is null if there are none.
	 	    	if (c.moveToFirst()) {
					long id = c.getLong(c.getColumnIndex(BaseColumns._ID));
					result = Uri.withAppendedPath(
							getInstance().getContentUri(),
							String.valueOf(id));
	 	    	}
	 	    	c.close();
	 	}
	 	return result;
	}

}
