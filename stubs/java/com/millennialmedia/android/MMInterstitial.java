// Stand-in for the ad network's interstitial: a fetch finds nothing, so no ad is ever available or shown.
package com.millennialmedia.android;

import android.content.Context;
import android.util.Log;

public class MMInterstitial {
	private String mApid;

	public MMInterstitial(Context context) {
	}

	public void setApid(String apid) {
		mApid = apid;
	}

	public void fetch() {
		Log.i(MMSDK.TAG, "fetch for placement " + mApid + ": no ad");
	}

	public boolean isAdAvailable() {
		return false;
	}

	public boolean display() {
		return false;
	}
}
