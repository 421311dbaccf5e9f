// Stand-in for the video app's API: the outcome of asking whether its player service can be used.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
	SUCCESS,
	SERVICE_MISSING
}
