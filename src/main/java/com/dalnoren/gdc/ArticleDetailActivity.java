package com.dalnoren.gdc;

import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

/**
 * Hosts an ArticleDetailFragment built from the "position" and "query" intent extras, titling the
 * action bar with "sourceName"; the Up arrow finishes the activity.
 */
public class ArticleDetailActivity extends SherlockFragmentActivity {

	private ArticleDetailFragment fragment;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_article_detail);
		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(getIntent().getStringExtra("sourceName"));
		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("Article detail screen");
		// After recreation the fragment manager restores the existing fragment.
		if (savedInstanceState == null) {
			fragment = ArticleDetailFragment.newInstance(getIntent().getIntExtra("position", 0),
					getIntent().getStringExtra("query"));
			fragment.setHasOptionsMenu(true);
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.article_detail_container, fragment)
				.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean rv = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			rv = super.onOptionsItemSelected(item);
		}
		return rv;
	}
}
