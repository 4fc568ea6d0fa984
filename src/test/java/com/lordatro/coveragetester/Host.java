/*
 * Stands up the Android services the tests need under Robolectric and wraps the steps that tests
 * repeat. startProcess registers the survey provider and mounts external storage, and it must run
 * before any activity or row helper is used. start records each controller it builds, so that
 * endProcess can pause, stop and destroy every activity not yet destroyed. The other helpers fake
 * outside inputs (last known locations, geocoder answers, the radio signal, airplane mode, a
 * camera app), drive the main looper, and insert or read provider rows by content uri.
 */
package com.lordatro.coveragetester;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.SignalStrengthBuilder;

/** The parts of Android that the tests stand up, as ../shared/NOTES.md tells. */
final class Host {
	static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/** Android creates the manifest's provider when the process starts. */
	static void startProcess() {
		// Registers SurveyProvider under its authority so that the content resolver calls in the
		// helpers below reach it.
		Robolectric.setupContentProvider(SurveyProvider.class, SurveyProvider.AUTHORITY);
		// Mounted storage is the state the photo and mail paths expect; tests unmount it
		// themselves to reach the error toasts.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Starts SurveyActivity as the launcher does, or on a saved survey's uri. */
	static ActivityController<SurveyActivity> survey(Uri uri) {
		// A null uri gives the launcher intent, on which the activity creates a new survey row;
		// otherwise ACTION_VIEW opens the saved survey.
		Intent intent = uri == null ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				: new Intent(Intent.ACTION_VIEW, uri);
		return start(SurveyActivity.class, intent.setClass(context(), SurveyActivity.class));
	}

	/**
	 * Controllers started since the last endProcess, which clears the list.
	 */
	private static final List<ActivityController<?>> running = new ArrayList<ActivityController<?>>();

	static <T extends Activity> ActivityController<T> start(Class<T> cls, Intent intent) {
		// setup() takes the activity through create, start and resume until it is visible, so
		// tests can read its views straight away.
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		running.add(c);
		return c;
	}

	/** Closes what a test started, so that no SignalGraph timer feeds the next test. */
	static void endProcess() {
		for (ActivityController<?> c : running) {
			// Activities already destroyed during the test are skipped.
			if (!c.get().isDestroyed()) {
				c.pause().stop().destroy();
			}
		}
		running.clear();
	}

	static void lastKnown(String provider, double lat, double lng, float accuracy, long age) {
		shadowOf((LocationManager) context().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(provider, location(provider, lat, lng, accuracy, age));
	}

	static Location location(String provider, double lat, double lng, float accuracy, long age) {
		Location l = new Location(provider);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setAccuracy(accuracy);
		// Age is in milliseconds back from now. The survey screen's choice depends on it: the
		// tests expect a 4-minute-old location to be used and a 6-minute-old one to be ignored.
		l.setTime(System.currentTimeMillis() - age);
		return l;
	}

	/** Geocoder whose answers are shared by every instance, as the app makes its own on a worker thread. */
	@Implements(Geocoder.class)
	public static class SharedGeocoder {
		/**
		 * Static, so one answer reaches every Geocoder instance the app makes; it stays empty
		 * until geocodes sets it.
		 */
		static List<Address> answer = Collections.emptyList();

		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			// Ignores the coordinates and the result count it is asked for.
			return answer;
		}
	}

	static void geocodes(String... lines) {
		// Each argument becomes the address line at its index. The survey screen is expected to
		// join the lines with commas after the accuracy, as in "(±30 m) 1 High Street, London".
		Address a = new Address(java.util.Locale.UK);
		for (int i = 0; i < lines.length; i++) {
			a.setAddressLine(i, lines[i]);
		}
		SharedGeocoder.answer = Collections.singletonList(a);
	}

	/** Waits for the worker thread to store what it found, then runs what it posted. */
	static void awaitColumn(Uri uri, String column) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart (about five seconds). It returns without failing if
		// the column is still null, and the assertions that follow then catch that.
		for (int i = 0; i < 100 && string(uri, column) == null; i++) {
			Thread.sleep(50);
		}
		idle(0);
	}

	/** A phone whose radio reports the given signal to the activity's listener. */
	static void signal(Activity activity, int phoneType, int networkType, int dbm) {
		TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// The types are set before the strength so they are already in place when the strength
		// change reaches the listener, whose error text depends on them.
		shadowOf(tm).setPhoneType(phoneType);
		shadowOf(tm).setNetworkType(networkType);
		// The reading is carried as the RSSI of a single GSM cell strength, in dBm; -75 dBm is
		// expected to become stored level 19.
		SignalStrength s = SignalStrengthBuilder.newBuilder().setCellSignalStrengths(
				Collections.singletonList(CellSignalStrengthGsmBuilder.newBuilder().setRssi(dbm).build())).build();
		shadowOf(tm).setSignalStrength(s);
		idle(0);
	}

	static void signal(Activity activity, int dbm) {
		// Default radio: a GSM phone on UMTS, which the tests treat as a usable 3G connection.
		signal(activity, TelephonyManager.PHONE_TYPE_GSM, TelephonyManager.NETWORK_TYPE_UMTS, dbm);
	}

	static void airplane(boolean on) {
		Settings.System.putInt(context().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, on ? 1 : 0);
	}

	/** A camera app that answers ACTION_IMAGE_CAPTURE, and the media scanner the platform asks about its file. */
	static void cameraApp() {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "camera.app";
		info.activityInfo.name = "Camera";
		// Without a resolvable capture activity the survey screen hides its camera button, as
		// surveyPhotoIsScaledAndStored checks.
		shadowOf(context().getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), info);
		Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
	}

	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			// Answers every method with the file uri of arg under EXTRA_STREAM; the other provider
			// methods do nothing.
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override public boolean onCreate() { return true; }
		@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		@Override public String getType(Uri u) { return null; }
		@Override public Uri insert(Uri u, ContentValues v) { return null; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
	}

	/** Clicks the camera button, and answers as the camera app does: a JPEG at EXTRA_OUTPUT, then RESULT_OK. */
	static File takePhoto(Activity activity) throws Exception {
		activity.findViewById(R.id.camera_button).performClick();
		// The capture intent must have been started for a result with an EXTRA_OUTPUT file uri,
		// and its path is where the JPEG is written.
		Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
		File jpeg = new File(((Uri) capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(jpeg);
		// At 400×300 and quality 90 the source is larger than the expected 200-pixel PNG, so tests
		// can tell that it was scaled and not copied.
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		// The result data is null because, with EXTRA_OUTPUT, the photo is read from the file and
		// not from the intent.
		shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
		return jpeg;
	}

	static int widthOf(String path) {
		return BitmapFactory.decodeFile(path).getWidth();
	}

	static File file(String name) {
		return new File(context().getFilesDir(), name);
	}

	static void tap(View view, float x, float y) {
		// Only ACTION_DOWN is sent, so the view must act on the down event alone.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		idle(0);
	}

	static void idle(long millis) {
		// Advances the paused main looper's clock by millis and runs each task that is due by
		// then; idle(0) runs only the tasks already due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	static String toast() {
		// Reads the text from the latest toast's standard message view, so it fails if no toast
		// with that view was shown.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static Uri insertSurvey(String name, String address, int floor, String photo) {
		ContentValues v = new ContentValues();
		v.put(SurveyTable.NAME, name);
		v.put(SurveyTable.ADDRESS, address);
		v.put(SurveyTable.LAST_FLOOR, floor);
		v.put(SurveyTable.PHOTO, photo);
		return context().getContentResolver().insert(SurveyTable.getInstance().getContentUri(), v);
	}

	static Uri insertSignal(Uri survey, int floor, int nx, int ny, int rssi, int best, String photo) {
		ContentValues v = new ContentValues();
		// The survey id is the last path segment of the survey's content uri.
		v.put(SignalTable.SURVEY_ID, Long.parseLong(survey.getLastPathSegment()));
		v.put(SignalTable.FLOOR, floor);
		v.put(SignalTable.NX, nx);
		v.put(SignalTable.NY, ny);
		v.put(SignalTable.RSSI, rssi);
		v.put(SignalTable.IS_BEST, best);
		v.put(SignalTable.PHOTO, photo);
		return context().getContentResolver().insert(SignalTable.getInstance().getContentUri(), v);
	}

	/** A PNG in the app's files, as the photo jobs leave one. */
	static String png(String name) throws Exception {
		File f = file(name);
		FileOutputStream out = new FileOutputStream(f);
		// 200×200 matches the width the screens are expected to produce, so tests can check the
		// width of a loaded photo.
		Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f.getPath();
	}

	static int count(Uri table, String where) {
		Cursor c = context().getContentResolver().query(table, null, where, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	/** One row of a table as a cursor moved to it. */
	static Cursor row(Uri uri) {
		Cursor c = context().getContentResolver().query(uri, null, null, null, null);
		// The result of moveToFirst is not checked; string reads an empty cursor as a missing row.
		// The caller must close the cursor.
		c.moveToFirst();
		return c;
	}

	static String string(Uri uri, String column) {
		Cursor c = row(uri);
		try {
			// An empty cursor, for a deleted or never inserted row, yields null. Tests use this to
			// prove a deletion, and awaitColumn uses it to poll.
			return c.isAfterLast() ? null : c.getString(c.getColumnIndexOrThrow(column));
		} finally {
			c.close();
		}
	}

	static Uri uriOf(Activity activity) {
		return activity.getIntent().getData();
	}
}
