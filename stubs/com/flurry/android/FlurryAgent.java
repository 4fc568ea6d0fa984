/*
 * Stand-in for Flurry analytics (com.flurry.android.FlurryAgent), which no
 * registry here serves: it sends nothing and only logs what the app reports.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "start session");
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "end session");
	}

	public static void onEvent(String eventId) {
		Log.i(TAG, "event: " + eventId);
	}
}
