/*
 * Shows stored rows from the twitter table for one feed URL and reports row clicks to the host
 * activity. The host must implement Callbacks and then call setParameters, which starts a
 * GetTwitterTask download. When that task finishes, the adapter is built from the database and
 * attached, whether or not the download succeeded. The instance is retained across configuration
 * changes, so the adapter and its open cursor live until onDestroy closes the cursor. In two-pane
 * mode the first row is clicked automatically once the list appears, so the first selection takes
 * the same path as a user tap.
 */
package com.dalnoren.gdc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.dalnoren.gdc.apis.GetTwitterTask;
import com.dalnoren.gdc.customviews.CheckableTextView;
import com.dalnoren.gdc.customviews.TwitterItem;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.TwitterDbAdapter;
import com.dalnoren.gdc.interfaces.OnFinishedTask;

public class TwitterListFragment extends SherlockListFragment {

	private static final long REFRESH_INTERVAL = 1000*60*3;
	/**
	 * Starts as the no-op callbacks and goes back to them on detach, so a click while no activity
	 * is attached calls nothing.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * Row restored from saved state; INVALID_POSITION means nothing is checked and nothing is
	 * saved.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
	private GetTwitterTask mGetTwitterTask;
	private String mUrl;
	private TwitterAdapter mTwitterAdapter;
	/**
	 * SQL the adapter ran, passed to the host with each selection; it stays null until the adapter
	 * has been built.
	 */
	private String mQuery;
	private boolean mTwoPane;
	/**
	 * Set in setParameters; onListItemClick and the task callback both read it, so setParameters
	 * must run before either.
	 */
	private SharedPreferences mPrefs;


	public interface Callbacks {

		public void onItemSelected(int position, String query);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(int position, String query) {
		}
	};

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
    	// Retaining the instance keeps mTwitterAdapter and its cursor across activity recreation,
    	// which is why setListAdapter reuses an existing adapter instead of querying again.
    	setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
    	// The retained adapter's cursor lives until the fragment itself goes.
    	if (mTwitterAdapter != null) mTwitterAdapter.mCursor.close();
    	super.onDestroy();
    }
    
    /**
     * Attaches the adapter, creating it only on first use, hides row dividers and replaces the
     * loading indicator with the list.
     */
    private void setListAdapter() {
        if (mTwitterAdapter == null) {
        	mTwitterAdapter = new TwitterAdapter();        	
        }
        setListAdapter(mTwitterAdapter);
        getListView().setDividerHeight(0);
        setListShown(true);
        if (mTwoPane) {
        	// Simulates a tap on row 0 so the detail pane opens on the first item; this runs
        	// onListItemClick, including the one-time notice.
        	getListView().performItemClick(getListView(), 0, getListView().getItemIdAtPosition(0));
        }
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
        // Only a position written by onSaveInstanceState is restored; without that key the list
        // stays unchecked.
        if (savedInstanceState != null && savedInstanceState
                .containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
    }

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time rather than on the first click.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException("Activity must implement fragment's callbacks.");
		}
		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);
		mCallbacks.onItemSelected(position, mQuery);
		// The flag is committed before the notice starts, and it lives in default shared
		// preferences, so the notice appears on the first selection only, also across launches.
		if(!mPrefs.getBoolean("video_message_shown", false)){			
			mPrefs.edit().putBoolean("video_message_shown", true).commit();
			Intent intent  = new Intent(getActivity(), GeneralActivity.class);
			intent.putExtra("title", "Gameday Central");
			intent.putExtra("message", "If you experience choppy videos, it is likely due to flash videos, the speed of your wireless connection or the source video site. A better wireless or Wi-Fi connection should improve the video delivery. It is not an issue with the Gameday Central application.");
			startActivity(intent);
		}
	}
	
	/**
	 * Must be called after the fragment is attached, because it uses getActivity for the
	 * preferences and the task, and the finish callback later builds the adapter from it.
	 */
	public void setParameters(Bundle parameters) {
		mUrl = parameters.getString("url");
		mTwoPane = parameters.getBoolean("twoPane");
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Log.d("GDC","In TwitterListFragment - setParamaters");
		mGetTwitterTask = new GetTwitterTask(getActivity());
		mGetTwitterTask.setOnFinishedTask(new OnFinishedTask() {
			
			@Override
			public void onFinishedTask(Boolean isSuccessful) {
				if(isSuccessful) {
					// The last refresh time is stored per feed under the URL followed by
					// "LastRefresh", and only after a successful download.
					mPrefs.edit().putLong(mUrl + "LastRefresh", System.currentTimeMillis()).commit();
				}
				// The list is built even after a failed download, showing the rows already stored;
				// it is skipped once the fragment has lost its activity.
				if(getActivity() != null) setListAdapter();
			}
		});
		mGetTwitterTask.execute(mUrl);
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other value checks the given
	 * row.
	 */
	private void setActivatedPosition(int position) {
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

	/**
	 * Cursor-backed adapter built once per retained fragment; each accessor moves the shared
	 * cursor to the requested position before reading it.
	 */
	private class TwitterAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		private Cursor mCursor;
		private TwitterDbAdapter twitterDbAdapter;

		public TwitterAdapter() {
			twitterDbAdapter = DatabaseHelper.get(getActivity().getApplicationContext()).getTwitterDbAdapter();
			// Example: a URL containing "twitter" yields two quoted values, the URL itself and the
			// fixed NCAA news URL, so the IN clause matches rows of both feeds; any other URL
			// matches only itself.
			String whereFeed = "'" + mUrl + "'";
			if (mUrl.contains("twitter")) {
				whereFeed += ",'" + "http://api.sample.example/admin/news/details.php" + "?tid=NCAA'";
			}
			// Grouping by title keeps one row per title, and newer rows come first.
			mQuery = "select * from twitter where feedUrl in (" + whereFeed + ") group by title order by publishedDate desc";
			mCursor = twitterDbAdapter.query(mQuery);
			// An empty result closes the whole host activity instead of showing an empty list.
			if(mCursor.getCount() == 0){
				getActivity().finish();
			}
			mInflater = getLayoutInflater(null);
		}

		@Override
		public int getCount() {
			return mCursor.getCount();
		}

		@Override
		public Object getItem(int position) {
			mCursor.moveToPosition(position);
			return mCursor.getString(TwitterDbAdapter.TITLE_INDEX);
		}

		@Override
		public long getItemId(int position) {
			// Falls back to the position when the cursor cannot move there, for example past the
			// last row.
			return mCursor.moveToPosition(position) ? mCursor.getLong(TwitterDbAdapter.ROWID_INDEX) : position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			mCursor.moveToPosition(position);
			TwitterItem view = (TwitterItem) convertView;
			if (view == null) {
				view = (TwitterItem) mInflater.inflate(R.layout.item_twitter_list, null);
			}
			// position % 2 alternates 0 and 1, so neighbouring rows get alternating styles.
			view.setType(position % 2);
			final CheckableTextView title = (CheckableTextView) view.findViewById(R.id.title);
			title.setColors();
			title.setText(mCursor.getString(TwitterDbAdapter.TITLE_INDEX));
			// Keeps the title's checked state in step with the row's, so the activated row shows a
			// checked title.
			view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					title.setChecked(isChecked);
				}
			});
			AQuery aq = new AQuery(view);
			// Loads the row's image URL with memory and file caching, showing ic_default as the
			// fallback.
			aq.id(R.id.image).image(mCursor.getString(TwitterDbAdapter.IMAGE_INDEX), true, true, 0, R.drawable.ic_default, null, -1, 1.0f);
			return view;
		}

	}

}
