/*
 * Base class for one SQLite table served through a content provider: subclasses supply the table
 * name and parallel arrays of column names, SQL column definitions and type codes, plus index,
 * sort and required-column settings. This class turns them into schema SQL and into query, insert,
 * update and delete calls. Each data call takes its database from the owning SimpleProvider. Each
 * insert, update and delete then notifies the content resolver on the affected URI, so observing
 * cursors reload. A row URI carries the row id as its second path segment, after the table name.
 */
package com.lordatro.coveragetester;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import java.util.HashMap;

public abstract class SimpleTable implements BaseColumns {
	static final String TAG = "SimpleTable";
    /**
     * Maps every column name to itself and serves as the query builder's projection map for table
     * and filter matches.
     */
    private HashMap<String, String> mColumnProjection;
    /**
     * Column name to COLUMN_TYPE_* code, filled by initialiseColumnTypeMap.
     */
    private HashMap<String, Integer> mColumnTypes;
    SimpleProvider mProvider;

    public static final int COLUMN_TYPE_STRING = 0;
    public static final int COLUMN_TYPE_INTEGER = 1;
    public static final int COLUMN_TYPE_FLOAT = 2;


    protected abstract String getNullColumnHack();
    public abstract String getTableName();
    public abstract String[] getCursorCols();
    public abstract String[] getIndexedCols();
    public abstract String[] getCursorColInit();
    public abstract String getDefaultSortOrder();
    public abstract Integer[] getColumnTypes();

    public String getIdColumnName() {
        return _ID;
    }

    public String[] getRequiredColumns() {
        return new String[] {};
    }

    /**
     * The abstract getters run here before the subclass constructor body, so their results must
     * come from static data, as SurveyTable's arrays do; subclass instance fields would still be
     * unset.
     */
    SimpleTable(SimpleProvider provider) {
        mProvider = provider;

        mColumnProjection = new HashMap<String, String>();
        for (int i = 0; i < getCursorCols().length; i++) {
            mColumnProjection.put(getCursorCols()[i], getCursorCols()[i]);
        }

        initialiseColumnTypeMap();
    }

    public void createTable(SQLiteDatabase db) {
    	Cursor c = null;
    	try {
    		// A cursor with no rows, or no cursor because this query threw, leads to creation
    		// below; an existing table and its data are left as they are.
    		c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[] { getTableName() });
    	} catch (Exception e) {
    		// Ignored; a null cursor means the table gets created below.
    	}
    	
    	try {
	    	if (c == null || c.getCount() == 0) {
		        // Pairs getCursorCols()[i] with getCursorColInit()[i], so both arrays must share
		        // order and length; for SurveyTable this builds CREATE TABLE survey (_id INTEGER
		        // PRIMARY KEY AUTOINCREMENT, name STRING, ..., last_floor INTEGER);
		        String s = "CREATE TABLE " + getTableName() + " (";
		        for (int i = 0; i < getCursorCols().length; i++) {
		            s += getCursorCols()[i];
		            s += " ";
		            s += getCursorColInit()[i];
		            if (i + 1 < getCursorCols().length) {
		                s += ", ";
		            }
		        }
		        s += ");";
		        db.execSQL(s);
		        
		        for (int i = 0; i < getIndexedCols().length; i++) {
		            // Index names follow <table>_<column>_Idx, e.g. survey_date_Idx.
		            s = "CREATE INDEX " + getTableName() + "_" + getIndexedCols()[i] + "_Idx ON "
		                    + getTableName() + " (" + getIndexedCols()[i] + ")";
		            db.execSQL(s);
		        }
	    	}
    	} finally {
    		if (c != null) {
    			c.close();
    		}
    	}
    }

    /**
     * Query the table with the parameters.
     */
    public Cursor query(Context context, Uri url, int match, String[] projection,
            String selection, String[] selectionArgs, String sort) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables(getTableName());

        switch (match) {
            case SimpleProvider.TYPE_TABLE:
            case SimpleProvider.TYPE_FILTER:
                qb.setProjectionMap(mColumnProjection);
                break;
            case SimpleProvider.TYPE_ROW:
                qb.appendWhere(getIdColumnName() + "=");
                qb.appendWhereEscapeString(url.getPathSegments().get(1));
                break;
            }

            // If no sort order is specified use the default
            String orderBy;
            // A null or empty sort falls back to the subclass default, date for surveys.
            if (TextUtils.isEmpty(sort)) {
                orderBy = getDefaultSortOrder();
            } else {
                orderBy = sort;
            }

            // Get the database and run the query
            Cursor c = qb.query(mProvider.getDatabase(), projection, selection, selectionArgs, null, null, orderBy);

            // Tell the cursor what uri to watch, so it knows when its source data changes
            c.setNotificationUri(context.getContentResolver(), url);
            return c;
    }

     /**
     * Insert a record into the table.
     */
    public Uri insert(Context context, Uri uri, boolean isCollectionUri, ContentValues initialValues) {
        ContentValues values;
        if (initialValues != null) {
            // Works on a copy so populateDefaultValues never changes the caller's object.
            values = new ContentValues(initialValues);
        } else {
            values = new ContentValues();
        }

        // Validate the requested uri
        if (!isCollectionUri) {
            throw new IllegalArgumentException("Unknown URL " + uri);
        }

        // Each required name must be present as a key; the base list is empty, so nothing is
        // required unless a subclass overrides it.
        for (String colName : getRequiredColumns()) {
            if (values.containsKey(colName) == false) {
                throw new IllegalArgumentException("Missing column: " + colName);
            }
        }

        populateDefaultValues(values);

        // Insert the new row, will return the row number if successful
        long rowId = mProvider.getDatabase().insert(getTableName(), getNullColumnHack(), values);
        if (rowId > 0) {
            Uri resultUri = ContentUris.withAppendedId(getContentUri(), rowId);
            context.getContentResolver().notifyChange(resultUri, null);
            return resultUri;
        }

        throw new SQLException("Failed to insert row into " + uri);
    }

    /**
     * Delete a record from the table.
   */
    public int delete(Context context, Uri uri, boolean isCollectionUri, String where, String[] whereArgs) {
    	int count;
    	
    	// A collection URI uses the caller's where unchanged, where null deletes every row; a row
    	// URI prefixes the escaped id, e.g. id 5 with date<100 becomes _id='5' AND (date<100).
    	if (isCollectionUri) {
    		count = mProvider.getDatabase().delete(getTableName(), where, whereArgs);
    	} else {
            String pkValue = uri.getPathSegments().get(1);
            count = mProvider.getDatabase().delete(getTableName(), getIdColumnName() + "=" + DatabaseUtils.sqlEscapeString(pkValue)
                    + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        }

        // Observers of the passed URI are told even when nothing was deleted.
        context.getContentResolver().notifyChange(uri, null);
        return count;
   }

    /**
     * Update a record in the table.
     */
    public int update(Context context, Uri uri, boolean isCollectionUri, ContentValues values,
            String where, String[] whereArgs) {
        int count;

        // Same where composition as delete: row URIs put _id='<id>' ahead of any caller clause.
        if (isCollectionUri) {
            count = mProvider.getDatabase().update(getTableName(), values, where, whereArgs);
        } else {
            String pkValue = uri.getPathSegments().get(1);
            count = mProvider.getDatabase().update(getTableName(), values, getIdColumnName() + "=" + DatabaseUtils.sqlEscapeString(pkValue)
                            + (!TextUtils.isEmpty(where) ? " AND (" + where + ')' : ""), whereArgs);
        }
        context.getContentResolver().notifyChange(uri, null);
        return count;
    }

    public android.net.Uri getContentUri() {
        return android.net.Uri.parse("content://" + SurveyProvider.AUTHORITY + "/" + getTableName());
    }

    public android.net.Uri getContentFilterUri() {
        return android.net.Uri.parse("content://" + SurveyProvider.AUTHORITY + "/" + getTableName());
    }

    public String getContentCollectionType(SimpleProvider simpleProvider) {
        // With SurveyProvider this gives
        // vnd.android.cursor.dir/vnd.com.lordatro.coveragetester.SurveyProvider.survey; the item
        // type differs only in cursor.item.
        return "vnd.android.cursor.dir/vnd." + simpleProvider.getClassName() + "." + getTableName();
    }

    public String getContentItemType(SimpleProvider simpleProvider) {
        return "vnd.android.cursor.item/vnd." + simpleProvider.getClassName() + "." + getTableName();
    }

    public void clear(Context context) {
        // Goes through the content resolver with the collection URI and no where clause, so all
        // rows go and observers are notified.
        context.getContentResolver().delete(getContentUri(), null, null);
    }

    private void populateDefaultValues(ContentValues values) {
        // Hook for filling in default values before insert(); nothing to fill here.
    }

    public void initialiseColumnTypeMap() {
        mColumnTypes = new HashMap<String, Integer>();

        Integer[] colTypes = getColumnTypes();
        String[] colNames = getCursorCols();

        // Loops over the type array and reads names at the same index, so getColumnTypes must not
        // be longer than getCursorCols.
        for (int i = 0; i < colTypes.length; i++) {
            mColumnTypes.put(colNames[i], colTypes[i]);
        }
    }
}
