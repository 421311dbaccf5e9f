// Stand-in for the crash-reporting service: handled exceptions are written to the log instead of being uploaded.
package com.crittercism.app;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

public class Crittercism {
	private static final String TAG = "CrashReports";

	public static void initialize(Context context, String appId, JSONObject config) {
		Log.i(TAG, "initialized, app id " + appId + ", config " + config);
	}

	public static void logHandledException(Throwable t) {
		Log.w(TAG, "handled exception", t);
	}
}
