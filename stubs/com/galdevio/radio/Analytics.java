package com.galdevio.radio;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it writes what the app reports to
 * the log instead of sending it.
 */
public class Analytics {
	private static final String TAG = "Analytics";

	public static void initialize(Context context) {
	}

	public static void onActivityStart(Activity activity, String screen) {
		Log.d(TAG, "start " + screen);
	}

	public static void onActivityStop(Activity activity) {
		Log.d(TAG, "stop " + activity.getClass().getSimpleName());
	}

	/** An event: what the user did, with a label. */
	public static void logEvent(String category, String action, String label) {
		Log.d(TAG, category + " / " + action + " / " + label);
	}

	/** An action, with an optional detail. */
	public static void logAction(String category, String action, String detail) {
		Log.d(TAG, category + " / " + action + (detail != null ? " / " + detail : ""));
	}
}
