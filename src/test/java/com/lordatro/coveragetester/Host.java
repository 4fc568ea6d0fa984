package com.lordatro.coveragetester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The parts of Android that the tests stand up, as ../shared/NOTES.md tells. */
final class Host {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Android creates the manifest's provider when the process starts. */
	static void startProcess() {
		Robolectric.setupContentProvider(SurveyProvider.class, SurveyProvider.AUTHORITY);
	}

	/** Starts SurveyActivity as the launcher does, or on a saved survey's uri. */
	static ActivityController<SurveyActivity> survey(Uri uri) {
		Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, uri);
		intent.setClass(context(), SurveyActivity.class);
		return Robolectric.buildActivity(SurveyActivity.class, intent).setup();
	}

	static void lastKnown(String provider, double lat, double lng, float accuracy, long age) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		l.setTime(System.currentTimeMillis() - age);
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(provider, l);
	}

	/** One row of a table as a cursor moved to it. */
	static Cursor row(Uri uri) {
		Cursor c = context().getContentResolver().query(uri, null, null, null, null);
		c.moveToFirst();
		return c;
	}

	static String string(Uri uri, String column) {
		Cursor c = row(uri);
		try {
			return c.getString(c.getColumnIndexOrThrow(column));
		} finally {
			c.close();
		}
	}

	static Uri uriOf(Activity activity) {
		return activity.getIntent().getData();
	}
}
