// Stand-in for the video app's standalone player: builds the intent that opens a video in that app.
package com.google.android.youtube.player;

import android.app.Activity;
import android.content.Intent;

/**
 * Intent targets the player package; extras carry the caller's package and remaining arguments.
 */
public class YouTubeStandalonePlayer {
	public static final String ACTION_START_VIDEO = "com.google.android.youtube.api.StandalonePlayerActivity.START_VIDEO";

	public static Intent createVideoIntent(Activity activity, String developerKey, String videoId,
			int timeMillis, boolean autoplay, boolean lightboxMode) {
		Intent intent = new Intent(ACTION_START_VIDEO);
		intent.setPackage(YouTubeApiServiceUtil.PLAYER_PACKAGE);
		intent.putExtra("developer_key", developerKey);
		intent.putExtra("video_id", videoId);
		intent.putExtra("start_time_millis", timeMillis);
		intent.putExtra("autoplay", autoplay);
		intent.putExtra("lightbox_mode", lightboxMode);
		intent.putExtra("app_package", activity.getPackageName());
		return intent;
	}
}
