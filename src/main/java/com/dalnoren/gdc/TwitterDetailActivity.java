/*
 * Hosts a TwitterDetailFragment built from the "position" and "query" intent extras, titling the
 * action bar with "sourceName"; the Up arrow finishes the activity.
 */
package com.dalnoren.gdc;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class TwitterDetailActivity extends SherlockFragmentActivity {

	private TwitterDetailFragment fragment;
	private GoogleAnalyticsTracker tracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_twitter_detail);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("sourceName"));
		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("Twitter detail screen");
		// After recreation the fragment manager restores the existing fragment, so one is added
		// only on first creation and the field then stays null.
		if(savedInstanceState==null) {
			// Position defaults to 0 when the extra is missing.
			fragment = TwitterDetailFragment.newInstance(getIntent().getIntExtra("position", 0), getIntent().getStringExtra("query"));
			fragment.setHasOptionsMenu(true);
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.twitter_detail_container, fragment)
				.commit();
		}
	}
	
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		switch(item.getItemId()) {
		case android.R.id.home:
			// Up closes this screen instead of navigating to a parent activity.
			finish();
			break;
		default:
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}
}
