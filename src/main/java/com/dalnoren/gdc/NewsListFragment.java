package com.dalnoren.gdc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.dalnoren.gdc.customviews.CheckableTextView;
import com.dalnoren.gdc.customviews.NewsItem;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.NewsDbAdapter;

/**
 * A list fragment representing a list of News. This fragment also supports
 * tablet devices by allowing list items to be given an 'activated' state upon
 * selection. This helps indicate which item is currently being viewed in a
 * {@link NewsDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class NewsListFragment extends SherlockListFragment {
	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(int position, String query);
	}

	private NewsAdapter mNewsAdapter;
	private String mTeam;
	private SharedPreferences mPrefs;

	private boolean mTwoPane;

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		public void onItemSelected(int position, String query) {
		}
	};

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Retaining the instance keeps the adapter and its cursor across configuration changes, so
		// setListAdapter reuses mNewsAdapter instead of requerying.
		setRetainInstance(true);
	}

	@Override
	public void onDestroy() {
		// The retained adapter's cursor lives until the fragment itself goes.
		if (mNewsAdapter != null) mNewsAdapter.mCursor.close();
		super.onDestroy();
	}

	private String mQuery;

	/**
	 * The adapter reads mTeam and mPrefs in its constructor, so setParameters must set both before
	 * this runs.
	 */
	private void setListAdapter() {
		if (mNewsAdapter == null) {
			mNewsAdapter = new NewsAdapter();
		}

		setListAdapter(mNewsAdapter);

		getListView().setDividerHeight(0);
		
		setListShown(true);
		
		// On tablets the first row is clicked automatically so the detail pane is never empty;
		// this also passes mQuery to the activity, which the adapter has just built.
		if (mTwoPane) {
			getListView().performItemClick(getListView(), 0,
			getListView().getItemIdAtPosition(0));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restore the previously serialized activated item position.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position,
			long id) {
		super.onListItemClick(listView, view, position, id);

		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(position, mQuery);
		
		// The video notice is shown once per install: the flag is saved before the notice opens,
		// so it never reappears even if the user backs out at once.
		if (!mPrefs.getBoolean("video_message_shown", false)) {
			mPrefs.edit().putBoolean("video_message_shown", true).commit();
			Intent i = new Intent(getActivity(), GeneralActivity.class);
			i.putExtra("title", "Gameday Central");
			i.putExtra("message", "If you experience choppy videos, it is likely due to flash videos, the speed of your wireless connection or the source video site. A better wireless or Wi-Fi connection should improve the video delivery. It is not an issue with the Gameday Central application.");
			startActivity(i);
		}
	}
	
	/**
	 * Expects keys "team" and "twoPane"; a missing team becomes the text "null" in the query.
	 */
	public void setParameters(Bundle b) {
		mTeam = b.getString("team");
		mTwoPane = b.getBoolean("twoPane");
		
		// Prefs are read before the attachment check, so this relies on being called while the
		// fragment is attached.
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		if (getActivity() != null)
			setListAdapter();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		// INVALID_POSITION clears the previous check instead of checking a new row.
		if (position == ListView.INVALID_POSITION) {
			getListView().setItemChecked(mActivatedPosition, false);
		} else {
			getListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
	
	public void setCheckedItem(int position) {
		getListView().setItemChecked(position, true);
		getListView().smoothScrollToPosition(position);
	}

	private class NewsAdapter extends BaseAdapter {
		private NewsDbAdapter newsDbAdapter;
		private Cursor mCursor;
		private LayoutInflater mInflater;

		public NewsAdapter() {
			newsDbAdapter = DatabaseHelper.get(getActivity().getApplicationContext()).getNewsDbAdapter();
			
			// The team is escaped and quoted before being spliced into the SQL; String.valueOf
			// turns a null team into the text "null", which matches nothing.
			String includedTeams = DatabaseUtils.sqlEscapeString(String.valueOf(mTeam));
			// NCAA news is included unless the user turned it off; e.g. team X becomes in
			// ('X','NCAA').
			if (mPrefs.getBoolean("show_ncaa", true)) {
				includedTeams += ",'NCAA'";
			}
			
			// The query string is kept in mQuery so the detail screen can run the same query and
			// match list positions.
			mQuery = "select * from news where team in (" + includedTeams + ") group by name order by dateAdded desc";
			mCursor = newsDbAdapter.query(mQuery);

			// With no rows the hosting activity closes instead of showing an empty list.
			if (mCursor.getCount() == 0) {
				getActivity().finish();
			}
			
			mInflater = getLayoutInflater(null);
		}

		@Override
		public int getCount() {
			return mCursor.getCount();
		}

		/**
		 * Column 1 is the title and column 0 the id, per the same cursor layout getView uses.
		 */
		@Override
		public Object getItem(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getString(NewsDbAdapter.NAME_INDEX);
		}

		@Override
		public long getItemId(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getLong(NewsDbAdapter.ROWID_INDEX);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			mCursor.moveToPosition(position);

			NewsItem row = (NewsItem) convertView;
			if (row == null) {
				row = (NewsItem) mInflater.inflate(
						R.layout.item_news_list, null);
			}
			
			// Alternating 0 and 1 gives the striped row styling.
			row.setType(position % 2);
			
			final CheckableTextView title = (CheckableTextView) row.findViewById(R.id.title);
			title.setColors();
			title.setText(mCursor.getString(NewsDbAdapter.NAME_INDEX));
			// The listener is replaced on every bind, so a recycled row always updates its current
			// title.
			row.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					title.setChecked(isChecked);
				}
			});
			
			AQuery mAQuery = new AQuery(row);
			// ic_default shows while the image loads or when it fails.
			mAQuery.id(R.id.image).image(mCursor.getString(NewsDbAdapter.IMAGE_INDEX), true, true, 0, R.drawable.ic_default, null, -1, 1.0f);
			
			return row;
		}
	}
}
