package com.dalnoren.gdc.mmedia;

import android.content.Context;

import com.millennialmedia.android.MMInterstitial;
import com.millennialmedia.android.MMSDK;

/**
 * The app's wrapper around the Millennial Media interstitial: fetchAd asks for one, displayAd
 * shows it once the SDK has one ready.
 */
public class MMediaInterstitial {

	private static final String APID = "YOUR_INTERSTITIAL_APID";
	private MMInterstitial mInterstitial;

	public MMediaInterstitial(Context context) {
		mInterstitial = new MMInterstitial(context);
		mInterstitial.setApid(APID);
	}

	public void fetchAd(Context context) {
		MMSDK.initialize(context);
		mInterstitial.fetch();
	}

	public void displayAd() {
		if (mInterstitial.isAdAvailable()) {
			mInterstitial.display();
		}
	}
}
