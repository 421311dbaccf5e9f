/*
 * Shows the teams of one league as a checklist and keeps the user's favorites for that league in
 * the default shared preferences through Utils. newInstance stores the league tag as an argument,
 * onCreateView reads it, and onActivityCreated then loads the team rows from the database and the
 * saved favorite names into a TeamsAdapter. Tapping a row or its checkbox adds or removes the
 * team, reloads the adapter's favorite list from preferences and sets the "changed_favorites"
 * flag. Both toggle paths identify the team by its "name" value.
 */
package com.dalnoren.gdc;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockListFragment;
import com.androidquery.AQuery;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.TeamsDbAdapter;
import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class FavoriteTeamsListFragment extends SherlockListFragment {
		
	private String mLeagueTag;
  	private TeamsAdapter mTeamsAdapter;
    /**
     * Static, so every instance shares these two fields; each onActivityCreated overwrites them
     * with the current activity's preferences and database adapter.
     */
    private static SharedPreferences mPrefs;
	private static TeamsDbAdapter mTeamsDbAdapter;
  
    public static FavoriteTeamsListFragment newInstance(String leagueTag) {
 
    	FavoriteTeamsListFragment favoriteTeamsListFragment = new FavoriteTeamsListFragment();
    	
    	Bundle bundle = new Bundle();
    	bundle.putString("leagueTag", leagueTag);	
    	favoriteTeamsListFragment.setArguments(bundle);
     	
     	return favoriteTeamsListFragment;
    }
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Read here because onCreateView runs before onActivityCreated, which needs the tag to
    	// query teams and favorites.
    	mLeagueTag = getArguments().getString("leagueTag");
    	return super.onCreateView(inflater, container, savedInstanceState);
    }
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
         
        setRetainInstance(true);
		mPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mTeamsDbAdapter = DatabaseHelper.get(getActivity().getApplicationContext()).getTeamsDbAdapter();
		setListAdapter();
	}
    
	private void setListAdapter() {
		setListShown(true);		
	    // The favorites are read from preferences on each call, so a rebuilt adapter reflects the
	    // current saved state.
	    mTeamsAdapter = new TeamsAdapter(mTeamsDbAdapter.getTeams(mLeagueTag), Utils.getFavoriteTeamsStringArrayList(mPrefs, mLeagueTag));
		setListAdapter(mTeamsAdapter);	
	}
     
    @Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		
 		// The row's tag holds the team name set in getView; the checkbox state before the tap
 		// decides whether the team is removed or added.
 		CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
		
  		if (checkBox.isChecked()) {
  			Utils.removeFavoriteTeam(mPrefs, (String) v.getTag(), mLeagueTag);
 			checkBox.setChecked(false);			
		} else {
			Utils.addFavoriteTeam(mPrefs, (String) v.getTag(), mLeagueTag);
			checkBox.setChecked(true);
		}

		// The adapter binds from its own favorites list, so it is reloaded from preferences and
		// the list redrawn to keep recycled rows consistent.
		mTeamsAdapter.setFavoriteTeams(Utils.getFavoriteTeamsStringArrayList(mPrefs, mLeagueTag));
		mTeamsAdapter.notifyDataSetChanged();
		
		mPrefs.edit().putBoolean("changed_favorites", true).commit();
     	
 	}
     
    private class TeamsAdapter extends BaseAdapter  {
 	    	
 		/**
 		 * Each map is one team row; getView reads its "name" and "thumb" keys.
 		 */
 		private ArrayList<HashMap<String, String>> teams = new ArrayList<HashMap<String, String>>();
 		private LayoutInflater inflater;
    	private ArrayList<String> favoriteTeams = new ArrayList<String>();

     	public TeamsAdapter(ArrayList<HashMap<String, String>> list, ArrayList<String> favoriteTeams) {
 	 		teams = list;
 	 		this.favoriteTeams = favoriteTeams;
 	 	    inflater = getLayoutInflater(null);
 	  	}
 
  	
 	     public void setFavoriteTeams(ArrayList<String> favoriteTeams) {
			this.favoriteTeams = favoriteTeams;			
		}

		public int getCount() {
	           return teams.size();
	     }
 	
 	     public Object getItem(int position) {
 	           return teams.get(position);
 	     }
 	  
 	    public long getItemId(int position) {
 	         return position;
 	     }
 	   
 		public View getView(final int position, View convertView, ViewGroup parent) {
 			
	        View view = convertView;
 	        if (view == null) {
		         view = inflater.inflate(R.layout.item_favorite_list, null);
 	        }
 	    	
 	        view.setTag(teams.get(position).get("name"));
 			  
 	        ((TextView) view.findViewById(R.id.name)).setText(teams.get(position).get("name"));
 	        
 	        final CheckBox checkBox = (CheckBox) view.findViewById(R.id.checkBox);
 	        
 	        // A new listener is attached on every bind because rows are recycled; it captures this
 	        // position so the click acts on the team now shown. By the time onClick runs the
 	        // checkbox has already toggled, so isChecked is the new state.
 	        checkBox.setOnClickListener(new View.OnClickListener() {
 		 		public void onClick(View v) {
 		 			CheckBox cb = (CheckBox) v;
 		 			if (cb.isChecked()) {
  		 				Utils.addFavoriteTeam(mPrefs, teams.get(position).get("name"), mLeagueTag);
 			 		} else {
 		 				Utils.removeFavoriteTeam(mPrefs, teams.get(position).get("name"), mLeagueTag);
 		 			}

 			 		favoriteTeams = Utils.getFavoriteTeamsStringArrayList(mPrefs, mLeagueTag);
 			 		notifyDataSetChanged();
 		 			
 				 	mPrefs.edit().putBoolean("changed_favorites", true).commit();
  		 		}
 		 	});
 	          
 	        // Checked state is set on every bind, since a recycled view still carries the previous
 	        // row's state.
 	        if (favoriteTeams.contains(teams.get(position).get("name"))) {	    		
 	        	checkBox.setChecked(true);
 	        } else {	    		    		
 	 	   		checkBox.setChecked(false);
  	        }
 	 		  
 	        new AQuery(view).id(R.id.image).image(teams.get(position).get("thumb"), true, true, 0, R.drawable.ic_launcher, null, -2, 1.0f);
  
	         return view;
 	     } 	       
     }    
}
