/*
 * Base ContentProvider that serves a set of SimpleTable objects from one SQLite database. onCreate
 * registers three URI patterns for each table in mTables under the authority from getClassName(),
 * encoding the table index and URI kind in one match code. query, update, delete and getType
 * decode that code and hand the call to the matching table, and insert does the same for
 * table-level URIs only. Subclasses supply the database name, version and authority. mTables must
 * be filled before onCreate runs, because both the matcher and the table-creation loop read it.
 */
package com.lordatro.coveragetester;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.util.Log;

import java.util.ArrayList;
import java.util.Vector;

/** 
 * The meta-content-provider
 *
 */
public abstract class SimpleProvider extends ContentProvider {
	public static final int TYPE_TABLE = 0;
	public static final int TYPE_ROW = 1;
	public static final int TYPE_FILTER = 2;
	public static final int NUM_TYPES = 3;
	/**
	 * A table's position fixes its match codes, so reordering the list changes which code maps to
	 * which table.
	 */
	public    Vector<SimpleTable> mTables = new Vector<SimpleTable>();
	private SQLiteDatabase mDatabase;
	private static UriMatcher mMatcher;

	@Override
	public boolean onCreate() {
		mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		int n=0;
		for (SimpleTable t : mTables) {
			mMatcher.addURI(getClassName(), t.getTableName(), n+TYPE_TABLE);
			mMatcher.addURI(getClassName(), t.getTableName()+"/#", n+TYPE_ROW);
			mMatcher.addURI(getClassName(), t.getTableName()+"/FILTER/*", n+TYPE_FILTER);
			n+=NUM_TYPES;
		}
	    // Opening the writable database runs the helper's onCreate or onUpgrade when the stored
	    // state calls for it.
	    mDatabase = getDatabaseHelper(getContext()).getWritableDatabase();
	    return (mDatabase != null);
	}

	protected class SimpleDatabaseHelper extends SQLiteOpenHelper {
		private static final String TAG = "SimpleDatabaseHelper";

		public SimpleDatabaseHelper(Context context, String databaseName) {
	      // The version comes from getCurrentDbVersion; a value above the stored one triggers
	      // onUpgrade.
	      super(context, databaseName, null, getCurrentDbVersion());
	    }

	    @Override
	    public void onCreate(SQLiteDatabase db) {
			for (SimpleTable t : mTables) {
				t.createTable(db);
			}
	    }

	    @Override
	    public void onUpgrade(SQLiteDatabase db,
	    		int oldVersion,
	    		int newVersion) {
	        Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
	                + newVersion + ", which will destroy all old data");
			// An upgrade drops every table and recreates it, so all existing rows are lost.
			for (SimpleTable t : mTables) {
		        db.execSQL("DROP TABLE IF EXISTS " + t.getTableName());
			}
	        onCreate(db);
	    }
	 }

	protected SQLiteOpenHelper getDatabaseHelper(Context context) {
		return new SimpleDatabaseHelper(context, getDatabaseName());
	}

	@Override
	public Cursor query( final Uri uri, final String[] projection, final String selection,
	    final String[] selectionArgs,final String sortOrder) {
		int n = mMatcher.match(uri);
		// Decoding example: code 4 gives 4/3 = 1, the second table, and 4%3 = 1, TYPE_ROW.
		int t = n / NUM_TYPES;
		int type = n % NUM_TYPES;
		SimpleTable table = mTables.elementAt(t);
		return table.query(this.getContext(),uri,type,projection,selection,selectionArgs,
					sortOrder);
	}

	@Override
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		ContentProviderResult[] result = new ContentProviderResult[] {};
		int numOperations = operations.size();
	    // An empty batch returns an empty array without opening a transaction.
	    if (numOperations > 0) {
	    	getDatabase().beginTransaction();
	        try {
	        	result = super.applyBatch(operations);
	        	// If any operation throws, this line is skipped and endTransaction rolls back the
	        	// whole batch.
	        	getDatabase().setTransactionSuccessful();
	        } finally {
	            getDatabase().endTransaction();
	        }
	      }
	    return result;
	}

	@Override
	public Uri insert(final Uri url,final ContentValues initialValues) {
		Uri uri;
		// Only table-level URIs are accepted; row and filter URIs throw IllegalArgumentException.
		if (!isCollectionUri(url)) {
			throw new IllegalArgumentException("Unknown URL " + url);
		}
		SimpleTable table = tableForUri(url);
		boolean isCollection = isCollectionUri(url);
		uri = table.insert(this.getContext(),url,isCollection,initialValues);
	    return uri;
	}

	@Override
	public int delete(final Uri url,final String where,final String[] whereArgs) {
		int count;
		int n = mMatcher.match(url);
		int t = n / NUM_TYPES;
		int type = n % NUM_TYPES;
		SimpleTable table = mTables.elementAt(t);
		// Filter URIs, like row URIs, count as non-collection here.
		boolean isCollection = type == TYPE_TABLE;
		count = table.delete(this.getContext(),url,isCollection,where,whereArgs);
	    return count;
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
		int count;
		int n = mMatcher.match(url);
		int t = n / NUM_TYPES;
		int type = n % NUM_TYPES;
		SimpleTable table = mTables.elementAt(t);
		boolean isCollection = type == TYPE_TABLE;
		count = table.update(this.getContext(),url,isCollection,values,where,whereArgs);
	    return count;
	}

	private boolean isCollectionUri(Uri url) {
		int n = mMatcher.match(url);
		int type = n % NUM_TYPES;
		return  type == TYPE_TABLE;
	}

	SimpleTable tableForUri(Uri uri) {
		int n = mMatcher.match(uri);
		int t = n / NUM_TYPES;
		SimpleTable table = mTables.elementAt(t);
		return table;
	}

	@Override
	public String getType(Uri uri) {
		int n = mMatcher.match(uri);
		int t = n / NUM_TYPES;
		int type = n % NUM_TYPES;
		SimpleTable table = mTables.elementAt(t);
		// Table-level URIs get the collection MIME type; row and filter URIs get the item type.
		return type == TYPE_TABLE ? table.getContentCollectionType(this)
				                 : table.getContentItemType(this);
	}

	public SQLiteDatabase getDatabase() {
		return mDatabase;
	}

	protected abstract int getCurrentDbVersion();
	public abstract int  getDbVersion();
	public abstract String getDatabaseName();
	public abstract String getClassName();
}
