package com.dalnoren.gdc;

import android.content.Intent;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.interfaces.OnPageSelectedListener;

/**
 * An activity representing a list of news items. This activity has different
 * presentations for handset and tablet-size devices. On handsets, the activity
 * presents a list of items, which when touched, lead to a
 * {@link NewsDetailActivity} representing item details. On tablets, the
 * activity presents the list of items and item details side-by-side using two
 * vertical panes.
 * <p>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link NewsListFragment} and the item details (if present) is a
 * {@link NewsDetailFragment}.
 * <p>
 * This activity also implements the required
 * {@link NewsListFragment.Callbacks} interface to listen for item selections.
 */
public class NewsListActivity extends SherlockFragmentActivity implements
		NewsListFragment.Callbacks {
	private boolean mTwoPane;
	private String mTeam;
	private NewsListFragment newsListFragment;
	private NewsDetailFragment newsDetailFragment;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_list);

		newsListFragment = (NewsListFragment) getSupportFragmentManager()
				.findFragmentById(R.id.news_list);

		// The detail container exists only in the tablet layout, so its presence is what selects
		// two-pane mode; activate-on-click keeps the chosen row highlighted beside the detail
		// pane.
		if (findViewById(R.id.news_detail_container) != null) {
			mTwoPane = true;
			newsListFragment.setActivateOnItemClick(true);
		}

		Intent i = getIntent();
		mTeam = i.getStringExtra("team");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mTeam + " - Breaking News!");

		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("News list screen");
		tracker.trackEvent("Feeds", "Opened", mTeam + ": Breaking News!", 1);

		// The team and pane mode reach the fragment only through setParameters, which builds the
		// adapter, so this must run after mTwoPane is settled.
		Bundle b = new Bundle();
		b.putString("team", i.getStringExtra("team"));
		b.putBoolean("twoPane", mTwoPane);

		newsListFragment.setParameters(b);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			// This is called when the Home (Up) button is pressed
			// in the Action Bar.
			Intent parentActivityIntent = new Intent(this, MainActivity.class);
			// CLEAR_TOP returns to an existing MainActivity instance and drops the activities
			// above it rather than stacking a new one.
			parentActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(parentActivityIntent);
			tracker.trackEvent("Clicks", "Clicked", "Home button", 1);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onItemSelected(int position, String query) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			arguments.putString("sourceName", "Breaking News!");
			arguments.putInt("position", position);
			arguments.putString("query", query);

			// The detail fragment is created once and reused; later selections only move its
			// pager, so the arguments set here hold the first position only.
			if (newsDetailFragment == null) {
				newsDetailFragment = new NewsDetailFragment();
				newsDetailFragment.setArguments(arguments);
				newsDetailFragment.setHasOptionsMenu(true);
				getSupportFragmentManager().beginTransaction()
						.replace(R.id.news_detail_container, newsDetailFragment)
						.commit();

				// Paging inside the detail pane keeps the list's checked row in step with the page
				// shown.
				newsDetailFragment.setOnPageSelectedListener(new OnPageSelectedListener() {
					public void onPageSelected(int position) {
						newsListFragment.setCheckedItem(position);
					}
				});
			} else {
				newsDetailFragment.moveToPosition(position);
			}
			
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected position.
			Intent detailIntent = new Intent(this, NewsDetailActivity.class);
			detailIntent.putExtra("sourceName", "Breaking News!");
			detailIntent.putExtra("position", position);
			detailIntent.putExtra("query", query);
			startActivity(detailIntent);
		}
	}
}
