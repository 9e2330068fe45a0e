// Stand-in for Flurry Analytics: no analytics service is here, so the agent logs what it is given.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static boolean logEnabled;

	private FlurryAgent() {
	}

	public static void setLogEnabled(boolean enabled) {
		logEnabled = enabled;
	}

	public static void init(Context context, String apiKey) {
		log("init " + context.getPackageName() + " with key " + apiKey);
	}

	public static void logEvent(String eventId) {
		log("event " + eventId);
	}

	public static void logEvent(String eventId, Map<String, String> parameters) {
		log("event " + eventId + " " + parameters);
	}

	/**
	 * Nothing is sent to Flurry, and events reach logcat only when logging is enabled.
	 */
	private static void log(String message) {
		if (logEnabled) {
			Log.i(TAG, message);
		}
	}
}
