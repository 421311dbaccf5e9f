/*
 * Main screen. It configures the league tabs fragment for the main variant, registers a retry
 * receiver and push registration, and shows the opt-in and first-run dialogs based on stored
 * preferences. Foreground time between onResume and onPause is summed and added to a stored total
 * in onDestroy. Once that total passes ten minutes, the opt-in dialog appears on a later launch,
 * only once. Menu items open favorites, purchases, settings or a share chooser.
 */
package com.dalnoren.gdc;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.apis.SendPushRegistrationTask;
import com.dalnoren.gdc.gcm.GCMBroadcastReceiver;

public class MainActivity extends SherlockFragmentActivity {
    private static final int FIRST_TIME_DIALOG_ID = 1;
    private static final int OPT_IN_DIALOG_ID = 0;
    /**
     * 600000 ms is ten minutes of accumulated main-screen time.
     */
    private static final long OPT_IN_WAIT = 600000L;
	/**
	 * Registered in onCreate and unregistered in onDestroy, as a matched pair.
	 */
	private final GCMBroadcastReceiver retryReceiver = new GCMBroadcastReceiver();

	private GoogleAnalyticsTracker tracker;
	private SharedPreferences prefs;
	
	/**
	 * Reset on every onResume and read in onPause.
	 */
	private long startTime = 0L;
	private long timeSpent = 0L;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setHomeButtonEnabled(false);

        tracker = GDCApp.getGoogleAnalyticsTracker(this);
        tracker.trackPageView("Main screen");
		prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Bundle args = new Bundle();
		args.putInt("parentActivity", LeagueTabsFragment.PARENT_ACTIVITY_MAIN);
		args.putInt("currentTab", LeagueTabsFragment.TAB_NCAA_INDEX);
		
		// The layout must declare this fragment. setContentView has already built its views, and
		// setParameters needs its TabHost.
		LeagueTabsFragment leagueTabs = (LeagueTabsFragment) getSupportFragmentManager().findFragmentById(
		        R.id.league_tabs);
		leagueTabs.setParameters(args);
		
		// Adding the package name as a category limits matches to retry intents that carry this
		// app's category.
		IntentFilter filter = new IntentFilter("com.dalnoren.cos.intent.RETRY");
		filter.addCategory(getPackageName());
		registerReceiver(retryReceiver, filter);

        // If the device is not yet registered, registration starts. Otherwise the stored ID, or ""
        // if none is stored, is sent again to the server.
        if (!GCMBroadcastReceiver.isRegistered(this)) {
			GCMBroadcastReceiver.register(this);
        } else {
			new SendPushRegistrationTask(this).execute(prefs.getString("registration_id", ""));
        }
		
		// Display the opt in dialog if they have spent enough time on the
		// main app screen.
		if (!prefs.getBoolean("showed_the_opt_in_dialog", false)
				&& prefs.getLong("time_spent_on_main_activity", 0L) > OPT_IN_WAIT) {
			popupDialog(OPT_IN_DIALOG_ID);
			// The flag is written right after showing, so the dialog appears once. Example: a
			// stored total of 600001 ms with the flag unset shows it on this launch.
			prefs.edit().putBoolean("showed_the_opt_in_dialog", true).commit();
		}
		
		// Display the first time dialog if this is the first time the app
		// has opened.
		if (prefs.getBoolean("first_time_main", true)) {
			// A missing key defaults to true, so a fresh install shows this dialog once.
			popupDialog(FIRST_TIME_DIALOG_ID);
			prefs.edit().putBoolean("first_time_main", false).commit();
		}
	}	

	/**
	 * Example: resuming at 1000 ms and pausing at 61000 ms adds 60000 ms to timeSpent.
	 */
	@Override
	protected void onPause() {
		// Time tracking.
		timeSpent += System.currentTimeMillis() - startTime;
		
		super.onPause();
	}	

	@Override
	public void onResume() {
		// Time tracking.
		startTime = System.currentTimeMillis();
		
		// If the favorites have changed, then restart the activity.
		if (prefs.getBoolean("changed_favorites", false)) {
			// The flag is cleared before restarting, so the new instance does not restart again.
			// finish followed by startActivity rebuilds the screen with fresh fragments.
			prefs.edit().putBoolean("changed_favorites", false).commit();
			finish();
			startActivity(new Intent(this, MainActivity.class));
		}
		
		super.onResume();
	}
	
	/**
	 * Adds this instance's accumulated time to the stored total, so the total grows across
	 * launches.
	 */
	@Override
	protected void onDestroy() {
		// Store the amount of time spent in the main activity.
		prefs.edit().putLong("time_spent_on_main_activity", 
				prefs.getLong("time_spent_on_main_activity", 0L) + timeSpent).commit();
		
        unregisterReceiver(retryReceiver);
		super.onDestroy();
	}
	
	/**
	 * Popups the specified dialog.
	 * @param id the id of the dialog to popup.
	 */
	private void popupDialog(int id) {
		// We popup the correct dialog based on the id in the switch statement.
		// Then, the correct dialog is drawn and put onscreen. The string passed
		// in is the fragment tag.
		FragmentManager fm = getSupportFragmentManager();
		// An id matching neither case shows nothing.
		switch (id) {
		case OPT_IN_DIALOG_ID:
			OptInDialogFragment optinFragment = new OptInDialogFragment();
			optinFragment.show(fm, "fragment_edit_name_dialog");
			break;
			
		case FIRST_TIME_DIALOG_ID:
			FirstTimeDialogFragment firstTimeFragment = new FirstTimeDialogFragment();
			firstTimeFragment.show(fm, "fragment_first_time_dialog");
			break;
		}
	}
		
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.activity_main, menu);
        
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for unhandled items so the framework can pass them on.
		boolean status = true;
		if (item.getItemId() == R.id.menu_add) {
			Intent intent = new Intent(this, FavoriteTeamsActivity.class);
			intent.putExtra("leagueIndex", LeagueTabsFragment.TAB_NCAA_INDEX);
			startActivity(intent); 
		} else if (item.getItemId() == R.id.menu_buy) {
			startActivity(new Intent(this, InAppPurchaseActivity.class));
		} else if (item.getItemId() == R.id.menu_settings) {
			// API level 11 chooses between the two settings activities.
			if (Build.VERSION.SDK_INT < 11)
				startActivity(new Intent(this, Settings1Activity.class));
			else startActivity(new Intent(this, Settings2Activity.class));
		} else if (item.getItemId() == R.id.menu_share) {
	        Intent intent = new Intent(Intent.ACTION_SEND);
	        intent.setType("text/plain");
	        intent.putExtra(Intent.EXTRA_TEXT, "Checkout the Gameday Central app - https://play.google.com/store/apps/details?id=com.dalnoren.gdc");
	        startActivity(Intent.createChooser(intent, "Share Gameday Central..."));
		} else 
			status = false;
		
		return status;
	}
}
