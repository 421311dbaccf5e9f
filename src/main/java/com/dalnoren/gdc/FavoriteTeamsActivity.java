/*
 * Hosts the favorite-teams screen: onCreate reads the requested league tab index and passes it,
 * with a marker naming this activity as the parent, to the LeagueTabsFragment declared in the
 * layout. The Up button returns to MainActivity, clearing the activities above it. When the
 * activity is destroyed, the saved favorites are read from the default shared preferences, sent in
 * the background and recorded as an analytics event. The tracker created in onCreate is used by
 * both the Up handler and onDestroy, so both rely on onCreate having run.
 */
package com.dalnoren.gdc;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.apis.SendFavoritesTask;
import com.dalnoren.gdc.utils.Utils;

public class FavoriteTeamsActivity extends SherlockFragmentActivity {

	public static final int RESULT_NCAA_PREFERENCES_CHANGED = 2;
	
	private int leagueIndex;
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_favorite_teams);
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.favorite_teams);
		
		leagueIndex = getIntent().getIntExtra("leagueIndex", LeagueTabsFragment.TAB_NCAA_INDEX);
		
		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("Favorite teams screen"); 
		
 		Bundle parameters = new Bundle();
		// leagueIndex picks the initial tab, which is the NCAA tab by default.
		parameters.putInt("parentActivity", LeagueTabsFragment.PARENT_ACTIVITY_FAVORITE_TEAMS);
		parameters.putInt("currentTab", leagueIndex);
        // The fragment is looked up by id rather than created here, so the layout must declare it;
        // setParameters runs right after setContentView has inflated it.
        LeagueTabsFragment leagueTabsFragment = (LeagueTabsFragment) getSupportFragmentManager().findFragmentById(R.id.league_tabs);
		leagueTabsFragment.setParameters(parameters);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				tracker.trackEvent("Clicks", "Clicked", "Home button", 1);
     			break;

		    default:
		    	return super.onOptionsItemSelected(item);
    	}

		return true;
	}
		
	@Override
	protected void onDestroy() {	
		String leagueName = "";
		// Only the NCAA tab has a league name. Any other index sends an empty name.
		if (leagueIndex == LeagueTabsFragment.TAB_NCAA_INDEX)
			leagueName = "NCAA";
	
		String favoriteTeams = Utils.getFavoriteTeamsString(PreferenceManager.getDefaultSharedPreferences(this), "0");

		SendFavoritesTask sendFavoritesTask = new SendFavoritesTask();		
		sendFavoritesTask.execute(Utils.getDeviceId(this), leagueName, favoriteTeams);
	
		// The event value is the number of comma-separated names, e.g. "A,B,C" gives 3; an empty
		// string still gives 1, because split returns one empty element.
		tracker.trackEvent("Favorites", leagueName, favoriteTeams, favoriteTeams.split(",").length); 
		
		super.onDestroy();
	}
}
