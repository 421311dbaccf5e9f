/*
 * Shows one tab per favorite team of a league, each hosting a TeamSourceListFragment, with a news
 * ticker and a button to the team's news list. onCreateView builds the team list and adds one
 * content FrameLayout per team, with an ID derived from its index, then registers tabs using
 * matching content IDs. onActivityCreated shows the first team, fetches its news and starts the
 * ticker. Each tab change updates mCurrentTab, fetches news once per team into the mNewsTitles
 * cursor cache, swaps the child fragment and resets the ticker position. The ticker runs every 2.5
 * s on a scheduler thread and posts its text to a main-thread handler.
 */
package com.dalnoren.gdc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.apis.GetNewsTask;
import com.dalnoren.gdc.classes.Team;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.TeamsDbAdapter;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TeamsTabsFragment extends SherlockFragment implements TabHost.OnTabChangeListener {

	private TabHost mTabHost;
	private View mRoot;
	/**
	 * A team's key appears only after its GetNewsTask finishes, so until then the ticker and Go
	 * button do nothing for that team.
	 */
	private HashMap<String, Cursor> mNewsTitles;
	private ArrayList<Team> mTabs = new ArrayList<Team>();
	private TeamSourceListFragment fragment;
	private TeamsDbAdapter mTeamsDbAdapter;
	private ImageButton mGoButton;
	private SharedPreferences mPrefs;
	private ScheduledExecutorService mExecutor;
	private Runnable mTickerRunnable;
	private TextView mTicker;
	/**
	 * mCurrentTab indexes mTabs; mCurrentTickerItem is the row shown from the current team's
	 * cursor.
	 */
	private int mCurrentTab, mCurrentTickerItem = 0;
	private static final long TICKER_DELAY = 2500L;
	private String mLeagueTag;

	private Handler tickerHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Runs on the main thread, where the handler was created, because the ticker runnable
			// runs on the scheduler thread.
			mTicker.setText(msg.getData().getString("tickerText"));
			return false;
		}
	});
	private GoogleAnalyticsTracker tracker;

	public static TeamsTabsFragment newInstance(String league) {
		TeamsTabsFragment fragment = new TeamsTabsFragment();
		Bundle args = new Bundle();
		args.putString("leagueTag", league);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		tracker = GDCApp.getGoogleAnalyticsTracker(getActivity());

		mTeamsDbAdapter = DatabaseHelper.get(getActivity().getApplicationContext()).getTeamsDbAdapter();
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mLeagueTag = getArguments().getString("leagueTag");

		// List order sets tab order, and onActivityCreated reads element 0, so at least one team
		// must be returned.
		mTabs = Utils.getFavoriteTeamsArrayList(mPrefs, mTeamsDbAdapter, mLeagueTag);

		mRoot = inflater.inflate(R.layout.fragment_teams_tabs, null);
		mTabHost = (TabHost) mRoot.findViewById(android.R.id.tabhost);
		FrameLayout tabContent = (FrameLayout) mRoot.findViewById(android.R.id.tabcontent);

		for (Team t : mTabs) {
			FrameLayout layout = new FrameLayout(getSherlockActivity());
			layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			// The content ID is R.id.tabContent01 plus the list index; setupTabs and onTabChanged
			// compute the same value, so each tab finds its container, e.g. the third team uses
			// R.id.tabContent01 + 2.
			layout.setId(R.id.tabContent01 + mTabs.indexOf(t));
			layout.setBackgroundColor(Color.BLACK);
			tabContent.addView(layout);
		}
		setupTabs();

		mTicker = (TextView) mRoot.findViewById(R.id.ticker);
		mTicker.setSelected(true);
		mGoButton = (ImageButton) mRoot.findViewById(R.id.goButton);
		mGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// NewsListActivity opens only once news for the current team is cached.
				if (mNewsTitles.containsKey(mTabs.get(mCurrentTab).teamTag)) {
					Intent i = new Intent(getActivity(), NewsListActivity.class);
					i.putExtra("team", mTabs.get(mCurrentTab).teamTag);
					startActivity(i);
				}
			}
		});
		return mRoot;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setRetainInstance(true);
		// Created here, after onCreateView, so the ticker and Go button depend on this method
		// having run.
		mNewsTitles = new HashMap<String, Cursor>();
		mTabHost.setOnTabChangedListener(this);
		updateTab(mTabs.get(0).teamTag, R.id.tabContent01);
		updateNews(mTabs.get(0).teamTag);
		scheduleTicker();
	}

	@Override
	public void onDestroyView() {
		// onActivityCreated starts a new ticker and map with the next view, so this view's ticker
		// stops and its cached cursors close.
		mExecutor.shutdown();
		for (Cursor newsTitles : mNewsTitles.values()) {
			newsTitles.close();
		}
		super.onDestroyView();
	}

	private void scheduleTicker() {
		// A single-thread scheduler: the first run comes after 2.5 s, then one every 2.5 s.
		mExecutor = Executors.newScheduledThreadPool(1);
		mTickerRunnable = new Runnable() {
			@Override
			public void run() {
				if (mNewsTitles.containsKey(mTabs.get(mCurrentTab).teamTag)) {
					Cursor newsTitles = mNewsTitles.get(mTabs.get(mCurrentTab).teamTag);
					// Advances and wraps; with 3 rows, item 2 goes to 0 and item 0 goes to 1. With
					// 0 rows, count − 1 is −1, so the item stays 0 and empty text is posted.
					if (mCurrentTickerItem < (newsTitles.getCount() - 1)) {
						mCurrentTickerItem++;
					} else {
						mCurrentTickerItem = 0;
					}
					if (newsTitles.getCount() > 0) {
						Bundle data = new Bundle();
						newsTitles.moveToPosition(mCurrentTickerItem);
						data.putString("tickerText",
								newsTitles.getString(newsTitles.getColumnIndex("name")));
						Message message = new Message();
						message.setData(data);
						tickerHandler.sendMessage(message);
					} else {

						Bundle data = new Bundle();
						newsTitles.moveToPosition(mCurrentTickerItem);
						data.putString("tickerText", "");
						Message message = new Message();
						message.setData(data);
						tickerHandler.sendMessage(message);
					}
				}
			}
		};
		mExecutor.scheduleAtFixedRate(mTickerRunnable, TICKER_DELAY, TICKER_DELAY, TimeUnit.MILLISECONDS);
	}

	private void setupTabs() {
		mTabHost.setup();
		for (Team t : mTabs) {
			// The team tag is the tab ID, which onTabChanged matches back to its team.
			mTabHost.addTab(newTab(t.teamTag, t.shortName, R.id.tabContent01 + mTabs.indexOf(t)));
		}
	}

	private TabHost.TabSpec newTab(String teamTag, String teamShortName, int contentResId) {
		return mTabHost.newTabSpec(teamTag).setIndicator(makeIndicator(teamShortName)).setContent(contentResId);
	}

	private View makeIndicator(String shortName) {
		View v = getLayoutInflater(null).inflate(R.layout.tab_view, null);
		TextView label = (TextView) v.findViewById(R.id.text);
		label.setText(shortName);
		return v;
	}

	@Override
	public void onTabChanged(String tabId) {
		tracker.trackEvent("Clicks", "Clicked", tabId + " tab", 1);
		for (Team t : mTabs) {
			if (t.teamTag.equals(tabId)) {
				mCurrentTab = mTabs.indexOf(t);
				updateNews(tabId);
				updateTab(tabId, R.id.tabContent01 + mTabs.indexOf(t));
				// After the reset, the next tick shows row 1, or row 0 when the cursor has a
				// single row.
				mCurrentTickerItem = 0;
				break;
			}
		}
	}

	private void updateNews(final String teamTag) {
		// News is fetched at most once per team while this map lives; later switches reuse the
		// cached cursor.
		if (!mNewsTitles.containsKey(teamTag)) {
			GetNewsTask getNewsTask = new GetNewsTask(getActivity());
			getNewsTask.setOnFinishedTask(new OnFinishedTask() {
				@Override
				public void onFinishedTask(Boolean isSuccessful) {
					// If the task finishes after the fragment is detached, nothing is cached, so a
					// later switch to the team fetches again.
					if (getActivity() != null) {
						mNewsTitles.put(teamTag,
								DatabaseHelper.get(getActivity().getApplicationContext()).getNewsDbAdapter()
										.getNewsTitles(teamTag, mPrefs));
					}
				}
			});
			getNewsTask.execute(teamTag, "NCAA");
		}
	}

	private void updateTab(String tabId, int placeHolderId) {
		if (fragment != null) {
			// The previous child is removed before the new one is added, so only one
			// TeamSourceListFragment is attached at a time.
			getFragmentManager().beginTransaction().remove(fragment).commit();
		}
		fragment = TeamSourceListFragment.newInstance(tabId);
		getFragmentManager().beginTransaction().add(placeHolderId, fragment).commit();
	}

}
