package com.dalnoren.gdc;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.interfaces.OnPageSelectedListener;

/**
 * Hosts the article list, plus the detail pane when the layout provides one. Expects "team",
 * "sourceName" and "url" extras in the launching intent.
 */
public class ArticleListActivity extends SherlockFragmentActivity
 implements ArticleListFragment.Callbacks {

    private ArticleListFragment articleListFragment;
    private ArticleDetailFragment articleDetailFragment;
    private boolean mTwoPane;
    private String mTeam;
    private String mSourceName;
    private GoogleAnalyticsTracker tracker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_list);

        articleListFragment = (ArticleListFragment) getSupportFragmentManager()
                .findFragmentById(R.id.article_list);

        // Two-pane mode is decided only by whether the inflated layout contains the detail
        // container. No flag or screen size is checked.
        if (findViewById(R.id.article_detail_container) != null) {
            // If the detail container view is present, then the
            // activity should be in two-pane mode.
            mTwoPane = true;

            // In two-pane mode, list items should be given the
            // 'activated' state when touched.
            articleListFragment.setActivateOnItemClick(true);
        }
      	Intent intent = getIntent();
        mTeam = intent.getStringExtra("team");
        mSourceName = intent.getStringExtra("sourceName");
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A missing extra shows up as the text "null" in the title, because string concatenation
        // converts null that way.
        getSupportActionBar().setTitle(mTeam+" - "+mSourceName);
        
		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("Article list screen");
		tracker.trackEvent("Feeds", "Opened", mTeam+": "+mSourceName, 1); 
		
  		// This runs after mTwoPane is known, because the fragment uses "twoPane" to decide whether
  		// to auto-select the first row once loading ends.
  		Bundle parameters = new Bundle();
		parameters.putString("url", intent.getStringExtra("url"));
		parameters.putString("sourceName", mSourceName);
		parameters.putBoolean("twoPane", mTwoPane);
		articleListFragment.setParameters(parameters);
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				// CLEAR_TOP reuses an existing MainActivity in the back stack and finishes
				// everything above it, so Up does not stack a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				tracker.trackEvent("Clicks", "Clicked", "Home button", 1);
     			break;

		    default:
		    	return super.onOptionsItemSelected(item);
    	}

		return true;
	}

    /**
     * Callback method from {@link ArticleListFragment.Callbacks}
     * indicating that the item at the given position was selected.
     */
    @Override
    public void onItemSelected(int position, String query) {
    	
     	Log.d("GDC", "URL in onItemSelected = "+getIntent().getStringExtra("url"));
 			
    	// In two-pane mode the detail fragment is created once and then only moved. Later
    	// selections never replace it.
    	if (mTwoPane) {
            // In two-pane mode, show the detail view in this activity by
            // adding or replacing the detail fragment using a
            // fragment transaction.
    	   	Bundle arguments = new Bundle();
    	   	
    		arguments.putInt("position", position);	
    		arguments.putString("query", query);
         	arguments.putString("url", getIntent().getStringExtra("url"));
    		
            // Arguments are applied only on first creation. Any later change to query or url would
            // not reach the existing fragment.
            if (articleDetailFragment == null) {    				
    	   		articleDetailFragment = new ArticleDetailFragment();
                articleDetailFragment.setArguments(arguments);
    	   		articleDetailFragment.setHasOptionsMenu(true);
    	   		getSupportFragmentManager().beginTransaction()
   	   			.replace(R.id.article_detail_container, articleDetailFragment)
   	   			.commit();
    	   	
    	   		// This listener is used to select the item in the list when
    	   		// a page is swiped in the pager in two-pane mode
    	   		articleDetailFragment.setOnPageSelectedListener(new OnPageSelectedListener() {
    	    		
					@Override
					public void onPageSelected(int position) {
						// Keeps the list check mark in sync when the pager is swiped, so list and
						// pager show the same position.
						articleListFragment.setCheckedItem(position);
					}		
				});
            } else {
            	articleDetailFragment.moveToPosition(position);
            }
        } else {
            // In single-pane mode, simply start the detail activity
            // for the selected position.
        	
            Intent detailIntent = new Intent(this, ArticleDetailActivity.class);
            // The detail screen gets the same position, query and url as the two-pane path, plus
            // the source name for its title.
            detailIntent.putExtra("position", position);
    		detailIntent.putExtra("query", query);
    		detailIntent.putExtra("sourceName", mSourceName); 
            detailIntent.putExtra("url", getIntent().getStringExtra("url"));
            startActivity(detailIntent);
        }
    }
}
