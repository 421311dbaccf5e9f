/*
 * Lists tweets for one team and source and shows a chosen tweet either in a detail fragment beside
 * the list or in a separate activity. The layout alone decides which mode applies. List clicks
 * arrive through onItemSelected; in two-pane mode the detail pager reports page changes back, so
 * the list's checked row follows swipes. Analytics events are sent when the screen opens and when
 * the home button is used.
 */
package com.dalnoren.gdc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.interfaces.OnPageSelectedListener;

public class TwitterListActivity extends SherlockFragmentActivity implements TwitterListFragment.Callbacks {
	private String mTeam;
	private String mSourceName;
	private String mUrl;
	/**
	 * Stays false unless the loaded layout holds the detail container.
	 */
	private boolean mTwoPane;
	private TwitterListFragment twitterListFragment;
	/**
	 * Stays null until the first selection in two-pane mode, which is how onItemSelected tells
	 * creation from a later move.
	 */
	private TwitterDetailFragment twitterDetailFragment;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_list);

		// this comes from the starting activity
		Intent intent = getIntent();
		mTeam = intent.getStringExtra("team");
		mSourceName = intent.getStringExtra("sourceName");
		mUrl = intent.getStringExtra("url");

		Log.d("GDC", "TwitterListActivity - onCreate");

		// get fragment
		twitterListFragment = (TwitterListFragment) getSupportFragmentManager().findFragmentById(R.id.twitter_list);

		// this is only present in twoPane mode
		if (findViewById(R.id.twitter_detail_container) != null) {
			mTwoPane = true;
			twitterListFragment.setActivateOnItemClick(true);
		}

		// set homescreen button enabled on action bar
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mTeam + " - " + mSourceName);

		// tracker
		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("Twitter list screen");
		tracker.trackEvent("Feeds", "Opened", mTeam + ": " + mSourceName, 1);

		// where to get tweets
		Bundle extras = new Bundle();
		extras.putString("team", mTeam);
		extras.putString("url", mUrl);
		extras.putString("sourceName", mSourceName);
		// In two-pane mode the list fragment selects its first row once loaded.
		extras.putBoolean("twoPane", mTwoPane);
		twitterListFragment.setParameters(extras);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean isConsumed = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			Intent intent = new Intent(this, MainActivity.class);
			// Clearing the top brings an existing main activity forward and finishes the
			// activities above it, instead of stacking another one.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			tracker.trackEvent("Clicks", "Clicked", "Home button", 1);
			break;
		default:
			isConsumed = super.onOptionsItemSelected(item);
		}
		return isConsumed;
	}

	@Override
	public void onItemSelected(int position, String query) {
		if (mTwoPane) {
			Bundle arguments = new Bundle();
			arguments.putInt("position", position);
			arguments.putString("query", query);

			// The first selection adds the detail fragment; later ones only move its pager, so the
			// cursor it opened is reused rather than requeried.
			if (twitterDetailFragment == null) {
				twitterDetailFragment = new TwitterDetailFragment();
				twitterDetailFragment.setArguments(arguments);
				// Without this the share item from the fragment's menu would not appear in the
				// action bar.
				twitterDetailFragment.setHasOptionsMenu(true);

				getSupportFragmentManager().beginTransaction()
						.replace(R.id.twitter_detail_container, twitterDetailFragment).commit();

				// keep the list selection in sync with the detail pager
				twitterDetailFragment.setOnPageSelectedListener(new OnPageSelectedListener() {

					@Override
					public void onPageSelected(int position) {
						// Also runs when a list click moves the pager, echoing the same position
						// back to the list.
						twitterListFragment.setCheckedItem(position);
					}
				});
			} else {
				twitterDetailFragment.moveToPosition(position);
			}

		} else {
			// Otherwise, single pane mode:
			Intent detailIntent = new Intent(this, TwitterDetailActivity.class);

			// The detail activity gets the same position and query, plus the source name.
			detailIntent.putExtra("position", position);
			detailIntent.putExtra("query", query);
			detailIntent.putExtra("sourceName", mSourceName);
			startActivity(detailIntent);
		}
	}
}
