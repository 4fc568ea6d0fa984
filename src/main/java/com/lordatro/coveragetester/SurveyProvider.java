/*
 * Content provider that registers the signal and survey tables and supplies the database name,
 * schema version and class name that SimpleProvider builds on. clearDatabase reaches the tables
 * through their getInstance methods; SurveyTable's returns the instance built in this constructor,
 * so the provider must exist first.
 */
package com.lordatro.coveragetester;

import android.content.Context;

/**
 * Content provider holding the signal and survey tables.
 */
public class SurveyProvider extends SimpleProvider {
    private static final String TAG = "SurveyProvider";
    /**
     * Forms every table URI and, through getClassName, the MIME types.
     */
    public static final String AUTHORITY = "com.lordatro.coveragetester.SurveyProvider";

    private static final String DATABASE_NAME = "survey.db";

    private static final int DATABASE_VERSION = 2;

    public SurveyProvider()  {
        mTables.add(new SignalTable(this));
        mTables.add(new SurveyTable(this));
    }

    public static void clearDatabase(Context context) {
        SignalTable.getInstance().clear(context);
        SurveyTable.getInstance().clear(context);
    }

    @Override
    public boolean onCreate() {
        return super.onCreate();
    }

    @Override
    protected int getCurrentDbVersion() {
        return DATABASE_VERSION;
    }

    @Override
    public String getDatabaseName() {
        return DATABASE_NAME;
    }

    @Override
    public String getClassName() {
        return AUTHORITY;
    }

    @Override
    public int getDbVersion() {
        return DATABASE_VERSION;
    }
}
