package com.dalnoren.gdc;

import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.mmedia.MMediaInterstitial;
import com.dalnoren.gdc.utils.Utils;

/**
 * An activity representing a single News detail screen. It is a shell
 * activity holding a {@link NewsDetailFragment} for the selected item.
 */
public class NewsDetailActivity extends SherlockFragmentActivity {
	private NewsDetailFragment fragment;
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news_detail);

        Log.d("GDC", "In NewsDetailActivity");

        MMediaInterstitial mMedia = new MMediaInterstitial(this);
        // Ads start from the eighth tracked visit: eight fetches an interstitial, nine and beyond
        // display one.
        int activityCount = Utils.trackUserActivity(this);
        if (activityCount > 8) mMedia.displayAd();
        else if (activityCount == 8) mMedia.fetchAd(this);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        
        getSupportActionBar().setTitle(getIntent().getStringExtra("sourceName"));
        tracker = GDCApp.getGoogleAnalyticsTracker(this);
        tracker.trackPageView("News detail screen");

        // savedInstanceState is non-null when there is fragment state
        // saved from previous configurations of this activity
        // (e.g. when rotating the screen from portrait to landscape).
        // In this case, the fragment will automatically be re-added
        // to its container so we don't need to manually add it.
        if (savedInstanceState == null) {
            // Position defaults to 0 and the query to null when the intent lacks these extras.
            fragment = NewsDetailFragment.newInstance(getIntent().getIntExtra("position", 0), 
            										  getIntent().getStringExtra("query"));
            fragment.setHasOptionsMenu(true);
            getSupportFragmentManager().beginTransaction().replace(R.id.news_detail_container, fragment).commit();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean status;

        switch (item.getItemId()) {
            case android.R.id.home:
                // Up simply finishes, returning to whatever screen opened this one.
                finish();
                status = true;
                break;
            default:
                status = super.onOptionsItemSelected(item);
        }
        
        return status;
    }
}
