// Stand-in for the ad network SDK's entry point: initialising only logs; this network never has an ad.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMSDK {
	static final String TAG = "AdSdk";

	public static void initialize(Context context) {
		Log.i(TAG, "initialized for " + context.getPackageName());
	}
}
