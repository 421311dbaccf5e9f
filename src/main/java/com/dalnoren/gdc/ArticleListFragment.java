package com.dalnoren.gdc;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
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
import com.dalnoren.gdc.apis.GetArticlesNewTask;
import com.dalnoren.gdc.customviews.ArticleItem;
import com.dalnoren.gdc.customviews.CheckableTextView;
import com.dalnoren.gdc.database.ArticlesDbAdapter;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.interfaces.OnFinishedTask;

/**
 * A list fragment representing a list of Articles. This fragment
 * also supports tablet devices by allowing list items to be given an
 * 'activated' state upon selection. This helps indicate which item is
 * currently being viewed in a {@link ArticleDetailFragment}.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class ArticleListFragment extends SherlockListFragment {	
	   
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position. Only used on tablets.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    
	/**
	 * mTwoPane and mUrl arrive through setParameters, not through fragment arguments. They are
	 * kept across rotation only because the instance is retained.
	 */
	private boolean mTwoPane;
    private String mUrl;
    private String mQuery;
    /**
     * Minimum age of the stored data before a feed is fetched again: 180000 ms is 3 minutes.
     */
    private static final long REFRESH_INTERVAL = 180000;
    private ArticleAdapter mArticleAdapter;
    private GetArticlesNewTask mGetArticlesTask;
    private SharedPreferences mPrefs;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         * 
         * @param position position of the selected item
         * @param query query the list was loaded with
         */
        public void onItemSelected(int position, String query);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(int position, String query) {
        }
    };

    /**
     * The current activated item position. Only used on tablets.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
	private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ArticleListFragment() {
    }
  
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {   	
   		return super.onCreateView(inflater, container, savedInstanceState);
   		
   	}
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        // The instance is retained, so the fields set by setParameters survive configuration
        // changes.
        setRetainInstance(true);
	}

    @Override
    public void onDestroy() {
        // The retained adapter's cursor lives until the fragment itself goes.
        if (mArticleAdapter != null) mArticleAdapter.mCursor.close();
        super.onDestroy();
    }
      
	/**
	 * The adapter is built once and then reused. Its query and cursor reflect mUrl as it was at
	 * first creation.
	 */
	private void setListAdapter() {
		if (mArticleAdapter == null) {
		 	mArticleAdapter = new ArticleAdapter();		     
		}

		setListAdapter(mArticleAdapter);	
        getListView().setDividerHeight(0);                    
		setListShown(true);
		
		// In two-pane mode, select the first item in the list
		if (mTwoPane) {
			// Simulates a tap on row 0, so the detail pane opens on the first article. If the list
			// is empty, the adapter has already finished the activity.
			getListView().performItemClick(
		    	getListView(), 0, getListView().getItemIdAtPosition(0));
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
        
    	// The one-time video notice shows on the first item click ever. The flag is written before
    	// the screen starts, so it never repeats.
    	if (!mPrefs.getBoolean("video_message_shown", false)) {  
    		mPrefs.edit().putBoolean("video_message_shown", true).commit();
       	    
    		Intent intent  = new Intent(getActivity(), GeneralActivity.class);
    		intent.putExtra("title", "Gameday Central");
    		intent.putExtra("message", "If you experience choppy videos, it is likely due to flash videos, the speed of your wireless connection or the source video site. A better wireless or Wi-Fi connection should improve the video delivery. It is not an issue with the Gameday Central application.");
       		startActivity(intent);
    	} 
    }

	/**
	 * Must be called after the fragment is attached, because getActivity() supplies the
	 * preferences.
	 */
	public void setParameters(Bundle parameters) {
		mUrl = parameters.getString("url");
		mTwoPane = parameters.getBoolean("twoPane");
		
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
 		// The last-refresh time is stored per feed, keyed by url + "LastRefresh". A feed never
 		// refreshed reads 0, so it is always fetched.
 		if (System.currentTimeMillis() - mPrefs.getLong(mUrl+"LastRefresh", 0) > REFRESH_INTERVAL) {

			mGetArticlesTask = new GetArticlesNewTask (getActivity());
			mGetArticlesTask.setOnFinishedTask(new OnFinishedTask() {
	
					@Override
					public void onFinishedTask(Boolean isSuccessful) {
						if (isSuccessful) {
							// Only a successful fetch resets the timer. A failed fetch leaves it
							// stale, so the next open retries.
							mPrefs.edit().putLong(mUrl+"LastRefresh", System.currentTimeMillis()).commit();
						}
	
						// The task can finish after the activity is gone. Building the adapter
						// then would need a context, so it is skipped.
						if (getActivity() != null) 
							setListAdapter();
					}	    
			});
			mGetArticlesTask.execute(mUrl);	    
		} else {
			if (getActivity() != null) {
		        setListAdapter();
			}
		}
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
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                        ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }
    
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        
        mActivatedPosition = position;
    }	 
	
	/**
	 * Rows come from a cursor over the articles table. Column 0 is the id, 1 the title and 8 the
	 * image URL.
	 */
	private class ArticleAdapter extends BaseAdapter  {
	
		private Cursor mCursor;
		private LayoutInflater mInflater;
		private ArticlesDbAdapter articlesDbAdapter;
		
		public ArticleAdapter() {
			
			DatabaseHelper dbhelper = DatabaseHelper.get(getActivity().getApplicationContext());
			articlesDbAdapter = dbhelper.getArticlesDbAdapter();
        	
			// Single quotes are doubled so the url can sit inside an SQL string literal. For
			// example, a'b becomes 'a''b'.
			String urls = "'"+mUrl.replace("'", "''")+"'";
			// The news feed also lists the NCAA news when that is enabled
        	if (mUrl.contains("http://api.sample.example/admin/news/details.php")) {
        		 // The NCAA feed is included unless the user turned it off. A missing preference
        		 // counts as enabled.
        		 if (mPrefs.getBoolean("show_ncaa", true)) {
        		     urls += ",'"+"http://api.sample.example/admin/news/details.php"+"?tid=NCAA'";
        		 }		
        	}
        	
        	// Grouping by title collapses articles that share a title across the combined feeds.
        	// Newest articles come first.
        	mQuery =  "select * from articles where feedUrl in (" + urls + ") group by title order by publishedDate desc";
			mCursor = articlesDbAdapter.query(mQuery);
			if (mCursor.getCount() == 0) {
				// With no articles the screen is closed right away, instead of showing an empty
				// list.
				getActivity().finish();
			}
			
	        mInflater = getLayoutInflater(null);
		}
		
	
	   public int getCount() {
		   return mCursor.getCount();
	   }

	   public Object getItem(int position) {
		   mCursor.moveToPosition(position);	   
		   return mCursor.getString(ArticlesDbAdapter.TITLE_INDEX);
	   }
		
	     public long getItemId(int position) {
	           // Falls back to the position as the id when the cursor cannot move there.
	           return mCursor.moveToPosition(position) ? mCursor.getLong(ArticlesDbAdapter.ROWID_INDEX) : position;
	     }
	
	     public View getView(int position, View convertView, final ViewGroup parent) {
	    	 
	    	 mCursor.moveToPosition(position);
	    	 ArticleItem articleItem = (ArticleItem) convertView;
	    	 
 	         if (articleItem == null) {
		         articleItem = (ArticleItem) mInflater.inflate(R.layout.item_article_list, null);
 	         }
	         
  	         // Alternate rows get type 0 and 1, which gives the striped look.
  	         articleItem.setType(position%2);     	     
   	  
   	        final CheckableTextView title = (CheckableTextView) articleItem.findViewById(R.id.title);
   	        
   	        title.setColors();
	   		title.setText(mCursor.getString(ArticlesDbAdapter.TITLE_INDEX));	        
	        
 	        // The listener is set again on every bind, because recycled rows would otherwise
 	        // update a title from an earlier binding.
 	        articleItem.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener () {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {				
					title.setChecked(isChecked);
				} 	    		
	    	});
 	       
 	        new AQuery(articleItem).id(R.id.image).image(mCursor.getString(ArticlesDbAdapter.IMAGE_INDEX), true, true, 0, R.drawable.ic_default, null, -1, 1.0f);
 	        
		    return articleItem;
	     }	  
    }


	public void setCheckedItem(int position) {
		getListView().setItemChecked(position, true);		
		getListView().smoothScrollToPosition(position);
	}	    
}
