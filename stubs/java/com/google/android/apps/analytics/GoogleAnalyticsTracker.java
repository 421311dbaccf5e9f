// Stand-in for the analytics service's tracker: page views and events go to the log, nothing leaves the device.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Sample rate is only logged, never applied as in the real tracker; the account id lasts until
 * stopSession.
 */
public class GoogleAnalyticsTracker {
	private static final String TAG = "Analytics";
	private static GoogleAnalyticsTracker sInstance;

	private String mAccountId;
	private int mSampleRate = 100;

	public static synchronized GoogleAnalyticsTracker getInstance() {
		if (sInstance == null) {
			sInstance = new GoogleAnalyticsTracker();
		}
		return sInstance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
		mAccountId = accountId;
		Log.i(TAG, "session " + accountId + " dispatch every " + dispatchPeriod + " s");
	}

	public void setSampleRate(int rate) {
		mSampleRate = rate;
	}

	public void trackPageView(String page) {
		Log.i(TAG, "page view: " + page + " (" + mAccountId + ", sample " + mSampleRate + "%)");
	}

	public void trackEvent(String category, String action, String label, int value) {
		Log.i(TAG, "event: " + category + " / " + action + " / " + label + " = " + value);
	}

	public void stopSession() {
		Log.i(TAG, "session " + mAccountId + " stopped");
		mAccountId = null;
	}
}
