// Stand-in for the video app's API check: the player service is there exactly when the video app is installed.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.pm.PackageManager;

public class YouTubeApiServiceUtil {
	static final String PLAYER_PACKAGE = "com.google.android.youtube";

	public static YouTubeInitializationResult isYouTubeApiServiceAvailable(Context context) {
		try {
			context.getPackageManager().getPackageInfo(PLAYER_PACKAGE, 0);
			return YouTubeInitializationResult.SUCCESS;
		} catch (PackageManager.NameNotFoundException e) {
			return YouTubeInitializationResult.SERVICE_MISSING;
		}
	}
}
