/*
 * Hosts a TabHost with a single tab tagged "0" and its tab strip hidden. The tab's content is
 * filled with either a teams-tabs fragment or a favorite-teams list, chosen by the parent-activity
 * code passed to setParameters. setParameters uses mTabHost, so it must run after onCreateView.
 * The request button opens an email chooser and is shown only in the favorites variant.
 */
package com.dalnoren.gdc;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

public class LeagueTabsFragment extends SherlockFragment implements
		TabHost.OnTabChangeListener {

	/**
	 * Bundle.getInt defaults to 0, so a missing "parentActivity" selects the main-screen variant.
	 */
	public static final int PARENT_ACTIVITY_MAIN = 0;
	public static final int PARENT_ACTIVITY_FAVORITE_TEAMS = 1;
	public static final int TAB_NCAA_INDEX = 0; 
	
	private View mRoot;
	private TabHost mTabHost;
	private Button mRequestButton;
	
	private int mCurrentTab;
	private int mParentActivity;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_league_tabs, null);
		
        mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
    	mRequestButton = (Button) mRoot.findViewById(R.id.requestTeamButton);
    	mRequestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent emailIntent = new Intent(Intent.ACTION_SEND);
				emailIntent.putExtra(Intent.EXTRA_EMAIL,
				                      new String[] { "support@appmaker.example" });
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, "GDC Team Request");
				emailIntent.setType("plain/text");
				startActivity(Intent.createChooser(emailIntent, "Send email..."));
			}
		});

        setupTabs();
		
        return mRoot;
    }
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // Keeps the fragment instance, and its parent-activity code, across configuration changes.
        setRetainInstance(true);
	}

	private void setupTabs() {
		// setup is required before addTab when the TabHost is not inside a TabActivity.
		mTabHost.setup();
		mTabHost.addTab(newTab("0", R.string.tabNcaa, R.id.ncaaTab));
		// With only one tab, the tab strip is hidden and only the content shows.
		mTabHost.getTabWidget().setVisibility(View.GONE);		
	}
	
	private TabHost.TabSpec newTab(String tag, int labelId, int tabContentId) {
		TabHost.TabSpec tabSpec = mTabHost.newTabSpec(tag);
		tabSpec.setIndicator(makeIndicator(labelId));
		tabSpec.setContent(tabContentId);
		
		return tabSpec;
	}
	
	private View makeIndicator(int labelId) {
		View indicator = getLayoutInflater(null).inflate(R.layout.tab_view, null);
		TextView label = (TextView) indicator.findViewById(R.id.text);
		label.setText(labelId);
		
		return indicator;
	}

	@Override
	public void onTabChanged(String tabId) {
		// Only tag "0" is handled. Other tags leave the content and mCurrentTab unchanged.
		if (tabId.equals("0")) {
			updateTab(tabId, R.id.ncaaTab);
			mCurrentTab = TAB_NCAA_INDEX;
		} 
	}

	private void updateTab(String tabId, int placeholder) {
		FragmentManager fm = getFragmentManager();
		// The tag lookup skips replacement when a fragment is already present. The request
		// button's visibility changes only when a fragment is newly added.
		if (fm.findFragmentByTag(tabId) == null) {
			if (mParentActivity == PARENT_ACTIVITY_MAIN) {
				TeamsTabsFragment tabsFragment = TeamsTabsFragment.newInstance(tabId);
				fm.beginTransaction().replace(placeholder, tabsFragment, tabId).commit();
				mRequestButton.setVisibility(View.GONE);
			} else if (mParentActivity == PARENT_ACTIVITY_FAVORITE_TEAMS) {
				FavoriteTeamsListFragment favoritesFragment = FavoriteTeamsListFragment.newInstance(tabId);
				fm.beginTransaction().replace(placeholder, favoritesFragment, tabId).commit();
				mRequestButton.setVisibility(View.VISIBLE);
			}
		}
	}

	public void setParameters(Bundle args) {
		mCurrentTab = args.getInt("currentTab");
		mParentActivity = args.getInt("parentActivity");
		
		// The first addTab already made tab 0 current, so setCurrentTab(0) fires no change event.
		// updateTab is called directly so the content is filled anyway.
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(mCurrentTab);
		updateTab("0", R.id.ncaaTab);
	}
}
