/*
 * Shows, for one team tag, a vertical list of feed categories, each row holding a horizontal strip
 * of tiles read from the local feeds table. loadList decides whether feeds must be fetched first.
 * When the team's "LastRefresh" timestamp is over an hour old or no tiles are stored, GetFeedsTask
 * runs, and its finish callback stamps the time and builds the adapter. Otherwise the adapter is
 * built straight from the database. SourceAdapter creates a FeedAdapter per row. Tapping a tile
 * reads the URL, source name and weblink flag stored as view tags, and opens a browser,
 * TwitterListActivity or ArticleListActivity.
 */
package com.dalnoren.gdc;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.dalnoren.gdc.apis.GetFeedsTask;
import com.dalnoren.gdc.customviews.HorizontalListView;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.FeedsDbAdapter;
import com.dalnoren.gdc.interfaces.OnFinishedTask;

import java.util.ArrayList;
import java.util.List;

public class TeamSourceListFragment extends SherlockListFragment {

	/**
	 * One hour in milliseconds.
	 */
	private static final long REFRESH_INTERVAL = 3600000;

	private FeedsDbAdapter mFeedsDbAdapter;
	private SharedPreferences mPrefs;
	private String mTeamTag;
	private SourceAdapter mSourceAdapter;

	/**
	 * The tag travels in the arguments bundle, so it is still available when the system recreates
	 * the fragment.
	 */
	public static TeamSourceListFragment newInstance(String team) {
		TeamSourceListFragment fragment = new TeamSourceListFragment();
		Bundle args = new Bundle();
		args.putString("tag", team);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// getArguments returns null unless the fragment was built through newInstance.
		mTeamTag = getArguments().getString("tag");
		mFeedsDbAdapter = DatabaseHelper.get(getActivity().getApplicationContext()).getFeedsDbAdapter();
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retained across configuration changes, so fields such as mTeamTag and the adapter
		// survive activity recreation.
		setRetainInstance(true);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		loadList();
	}

	private void loadList() {
		setListShown(false);
		// The key is the tag plus "LastRefresh", e.g. tag "abc" gives "abcLastRefresh"; the
		// default 0 forces a fetch on a team's first view.
		if ((System.currentTimeMillis() - mPrefs.getLong(mTeamTag + "LastRefresh", 0)) > REFRESH_INTERVAL) {
			refreshTiles();
		} else if (!mFeedsDbAdapter.hasTilesForTeam(mTeamTag)) {
			refreshTiles();
		} else {
			// Capture the null pointer error
			if (getActivity() != null) {
				setListAdapter();
			}
		}
	}

	private void refreshTiles() {
		GetFeedsTask mGetFeedsTask = new GetFeedsTask(getActivity());
		mGetFeedsTask.setOnFinishedTask(new OnFinishedTask() {
			@Override
			public void onFinishedTask(Boolean isSuccessful) {
				// The time is stored whether or not the fetch succeeded, so within the hour a
				// failed fetch is retried only when the team has no stored tiles.
				mPrefs.edit().putLong(mTeamTag + "LastRefresh", System.currentTimeMillis()).commit();
				// Capture the null pointer error
				if (getActivity() != null) {
					setListAdapter();
				}
			}
		});
		mGetFeedsTask.execute(mTeamTag);
	}

	@Override
	public void onDestroyView() {
		// The rows on screen and those kept for reuse close their strips' cursors with the view.
		List<View> rows = new ArrayList<View>();
		getListView().reclaimViews(rows);
		for (View row : rows) {
			((SourceAdapter.FeedAdapter) ((HorizontalListView) row.findViewById(R.id.list)).getAdapter()).mCursor.close();
		}
		super.onDestroyView();
	}

	private void setListAdapter() {
		mSourceAdapter = new SourceAdapter();
		getListView().setAdapter(mSourceAdapter);
		// Reverses setListShown(false) from loadList, swapping the progress indicator for the
		// list.
		setListShown(true);
	}

	private class SourceAdapter extends BaseAdapter {
		/**
		 * Titles are read once, when the adapter is built, so the rows reflect the database at
		 * that moment.
		 */
		private String[] mTitles = mFeedsDbAdapter.getTitlesForTeam(mTeamTag);
		private LayoutInflater mInflater;
		private FeedAdapter mFeedAdapter;

		public SourceAdapter() {
			mInflater = getLayoutInflater(null);
		}

		public int getCount() {
			return mTitles.length;
		}

		public Object getItem(int position) {
			return mTitles[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			if (view == null) {
				// Rows are recycled, but the title, strip adapter and click listener are
				// reassigned on every call, so a reused row shows its new category.
				view = mInflater.inflate(R.layout.item_feed_category_list, null);
			}
			TextView title = (TextView) view.findViewById(R.id.title);
			// A category named "Products" (after trimming) gets a longer display label; others
			// show as stored.
			if(!mTitles[position].trim().equals("Products"))
			{
				title.setText(mTitles[position]);
			}
			else
			{
				title.setText("Official Licensed Products");
			}
			// Every getView call builds a new FeedAdapter, which runs a fresh query for that
			// category; the cursor of the adapter it replaces in a reused row is closed.
			mFeedAdapter = new FeedAdapter(mTitles[position], mTeamTag);
			HorizontalListView list = (HorizontalListView) view.findViewById(R.id.list);
			if (list.getAdapter() != null) ((FeedAdapter) list.getAdapter()).mCursor.close();
			list.setAdapter(mFeedAdapter);
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
					String mUrl = (String) v.getTag(R.integer.tag_url);
					String mSourceName = (String) v.getTag(R.integer.tag_source_name);
					// The weblink tag comes from column 5 in FeedAdapter.getView; only the exact
					// string "yes" counts as a web link.
					boolean isWeblink = ((String) v.getTag(R.integer.tag_weblink)).equals("yes");
					if (isWeblink) {
						Intent browserIntent = null;
						// Store links and other web links are both opened with ACTION_VIEW, and
						// the system picks the handler from the URI.
						if (mUrl.startsWith("market://") || mUrl.startsWith("https://play.google.com")
								|| mUrl.startsWith("http://play.google.com")) {
							browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(mUrl));
						} else {
							browserIntent = new Intent(Intent.ACTION_VIEW);
							browserIntent.setData(Uri.parse(mUrl));
						}
						getActivity().startActivity(browserIntent);
					} else if (mUrl.contains("http://api.twitter.com") || mUrl.contains("https://api.twitter.com")) {
						Log.d("GDC", "URL Contains Twitter");
						Intent i = new Intent(getActivity(), TwitterListActivity.class);
						i.putExtra("team", mTeamTag);
						i.putExtra("sourceName", mSourceName);
						i.putExtra("url", mUrl);
						getActivity().startActivity(i);
					} else {
						Intent i = new Intent(getActivity(), ArticleListActivity.class);
						i.putExtra("team", mTeamTag);
						i.putExtra("sourceName", mSourceName);
						i.putExtra("url", mUrl);
						getActivity().startActivity(i);
					}
				}
			});
			return view;
		}

		public class FeedAdapter extends BaseAdapter {
			private Cursor mCursor;

			public FeedAdapter(String mType, String mTeam) {

				// Quotes are doubled so values cannot break out of the SQL literals
				String query = "select * from feeds where teamName='" + String.valueOf(mTeam).replace("'", "''")
						+ "' and feedType='" + String.valueOf(mType).replace("'", "''")
						+ "' order by tile_position";
				// Tiles are ordered by tile_position; e.g. team O'Neil becomes teamName='O''Neil'.
				// String.valueOf turns a null value into the text "null".
				mCursor = mFeedsDbAdapter.query(query);
			}

			public int getCount() {
				return mCursor.getCount();
			}

			public Object getItem(int position) {
				mCursor.moveToPosition(position);
				// The indices follow the column order of the feeds table under select *.
				return mCursor.getString(FeedsDbAdapter.NAME_INDEX);
			}

			public long getItemId(int position) {
				mCursor.moveToPosition(position);
				return mCursor.getLong(FeedsDbAdapter.ROWID_INDEX);
			}

			public View getView(int position, View view, ViewGroup parent) {
				mCursor.moveToPosition(position);
				// A new tile is inflated on every call. The tags carry the URL, the source name and
				// the weblink flag for the click listener.
				view = mInflater.inflate(R.layout.tile, null);
				view.setTag(R.integer.tag_url, mCursor.getString(FeedsDbAdapter.URL_INDEX));
				view.setTag(R.integer.tag_source_name, mCursor.getString(FeedsDbAdapter.NAME_INDEX));
				view.setTag(R.integer.tag_weblink, mCursor.getString(FeedsDbAdapter.WEBLINK_INDEX));
				TextView title = (TextView) view.findViewById(R.id.title);
				title.setText(mCursor.getString(FeedsDbAdapter.NAME_INDEX));
				AQuery aq = new AQuery(view);
				// Loads the thumbnail with memory and file caching, falling back to ic_default.
				aq.id(R.id.image).image(mCursor.getString(FeedsDbAdapter.THUMB_INDEX), true, true, 0,
						R.drawable.ic_default, null, -1, 1.0f);
				return view;
			}
		}
	}
}
