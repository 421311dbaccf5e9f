/*
 * Shows a splash screen while starting background syncs, then opens MainActivity. onCreate
 * refreshes teams when the stored timestamp is over a day old or no teams are stored, starts
 * GetExpireDateService, and runs a favorites fetch until one succeeds. The start and finish
 * callbacks of those tasks set and clear mTeamSync and mFavoriteSync. A background thread polls
 * the flags every 100 ms. Once SPLASH_TIME has passed and both flags are clear, it posts
 * END_OF_INTERVAL to the main-thread handler, which launches MainActivity and finishes; pressing
 * Back or destroying the activity sets mInterrupted, which ends the thread without that message.
 */
package com.dalnoren.gdc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;

import com.crittercism.app.Crittercism;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.apis.GetExpireDateService;
import com.dalnoren.gdc.apis.GetFavoritesTask;
import com.dalnoren.gdc.apis.GetTeamsTask;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.interfaces.OnStartTask;
import com.dalnoren.gdc.mmedia.MMediaInterstitial;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000); a team list older than this is fetched again.
	 */
	private static final long TEAMS_REFRESH_INTERVAL = 86400000;
	/**
	 * Minimum splash time in ms; the polling loop counts it in steps of 100, so it runs at least
	 * 20 times.
	 */
	private static final int SPLASH_TIME = 2000;
	private static final int END_OF_INTERVAL = 0;

	private SharedPreferences mPrefs;
	/**
	 * mInterrupted is set by the Back key and onDestroy and read by the polling thread; the sync
	 * flags are written by task callbacks and read by the same thread, so all are volatile.
	 */
	private volatile boolean mInterrupted = false, mTeamSync = false, mFavoriteSync = false;
	private GetTeamsTask mGetTeamsTask;
	private GetFavoritesTask mGetFavoritesTask;
	private GoogleAnalyticsTracker tracker;

	/**
	 * The handler is created with the activity on the main thread, so starting MainActivity from
	 * the polling thread goes through this callback on the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case END_OF_INTERVAL:
				startActivity(new Intent(SplashActivity.this, MainActivity.class));
				SplashActivity.this.finish();
				break;
			}
			return true;
		}
	});

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);
		JSONObject crittercismConfig = new JSONObject();

		try {
			crittercismConfig.put("delaySendingAppLoad", false);
			crittercismConfig.put("shouldCollectLogcat", true);
		} catch (JSONException e1) {
		}
		Crittercism.initialize(getApplicationContext(), "YOUR_CRITTERCISM_APP_ID", crittercismConfig);

		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("Splash screen");

		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

		// A missing count reads as 0; the interstitial is fetched only when the count is 8 or
		// more.
		int userActivityCount = mPrefs.getInt("user_activity_count", 0);
		Log.d("GDC", "User Activity Count in Splash Activity = " + userActivityCount);
		if (userActivityCount >= 8) {
			MMediaInterstitial mMedia = new MMediaInterstitial(this);
			mMedia.fetchAd(this);
		}

		// With no stored timestamp the default 0 makes the difference huge, so the first launch
		// always refreshes; e.g. a refresh 25 h ago gives 90,000,000 > 86,400,000.
		if ((System.currentTimeMillis() - mPrefs.getLong("teams_last_refresh", 0)) > TEAMS_REFRESH_INTERVAL) {
			refreshTeams();
		} else {
			// Within the day, teams are still refetched when the database holds none for "0".
			boolean hasTeams = DatabaseHelper.get(getApplicationContext()).getTeamsDbAdapter().hasTeams("0");
			if (!hasTeams) {
				refreshTeams();
			}
		}
		startService(new Intent(this, GetExpireDateService.class));

		if (!mPrefs.getBoolean("get_favorites_done", false)) {
			mGetFavoritesTask = new GetFavoritesTask(this);
			mGetFavoritesTask.setOnStartTask(new OnStartTask() {
				@Override
				public void onStartTask() {
					mFavoriteSync = true;
				}
			});
			mGetFavoritesTask.setOnFinishedTask(new OnFinishedTask() {
				@Override
				public void onFinishedTask(Boolean isSuccessful) {
					mFavoriteSync = false;
					// Only a successful fetch is recorded, so a failed one is tried again on the
					// next launch.
					if (isSuccessful) {
						mPrefs.edit().putBoolean("get_favorites_done", true).commit();
					}
				}
			});
			mGetFavoritesTask.execute("NCAA");
		}
		// Keep the splash visible for at least SPLASH_TIME and until running syncs finish
		new Thread() {
			@Override
			public void run() {
				try {
					int waited = 0;
					// The loop ends when the activity is gone, or when the minimum time has passed
					// and no sync flag is set; e.g. a team sync clearing its flag at 3.45 s ends
					// the loop at about 3.5 s.
					while (!mInterrupted && (waited < SPLASH_TIME || mTeamSync || mFavoriteSync)) {

						sleep(100);
						waited += 100;
					}
				} catch (InterruptedException e) {
					Crittercism.logHandledException(e);
					e.printStackTrace();
				} finally {
					// The finally block also runs after an InterruptedException, so navigation
					// still happens unless Back was pressed.
					if (!mInterrupted) {
						handler.sendEmptyMessage(END_OF_INTERVAL);
					}
				}
			}

		}.start();
	}

	private void refreshTeams() {
		mGetTeamsTask = new GetTeamsTask(this);
		mGetTeamsTask.setOnStartTask(new OnStartTask() {
			@Override
			public void onStartTask() {
				mTeamSync = true;
			}
		});
		mGetTeamsTask.setOnFinishedTask(new OnFinishedTask() {
			@Override
			public void onFinishedTask(Boolean isSuccessful) {
				mTeamSync = false;
			}
		});
		mGetTeamsTask.execute();
		// The timestamp is stored when the task is launched, not when it completes.
		mPrefs.edit().putLong("teams_last_refresh", System.currentTimeMillis()).commit();
	}

	@Override
	protected void onDestroy() {
		// Stops the polling thread, so an activity destroyed by a rotation opens no MainActivity.
		// Only the team task is cancelled here; the favorites task is not touched.
		mInterrupted = true;
		if ((mGetTeamsTask != null) && (mGetTeamsTask.getStatus() == AsyncTask.Status.RUNNING)) {
			mGetTeamsTask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean rv = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			mInterrupted = true;
			finish();
			break;
		// Other keys return false so the default key handling still applies.
		default:
			rv = false;
		}
		return rv;
	}

}
