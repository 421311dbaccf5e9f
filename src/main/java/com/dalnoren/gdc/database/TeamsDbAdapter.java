package com.dalnoren.gdc.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Adapter for the teams table. The *_INDEX constants follow the column order that "select *"
 * returns.
 */
public class TeamsDbAdapter extends BaseDbAdapter {
	static public final String TABLE_TEAMS = "teams";
	
    static public final String ROWID_KEY = "_id";
    static public final String LEAGUE_KEY = "league";
    static public final String NAME_KEY = "name";
    static public final String SHORT_NAME_KEY = "short_name";
    static public final String THUMB_KEY = "thumb";

    
    static public final int ROWID_INDEX = 0;
    static public final int LEAGUE_INDEX = 1;
    static public final int NAME_INDEX = 2;
    static public final int SHORT_NAME_INDEX = 3;
    static public final int THUMB_INDEX = 4;
    
	
	public long insertRow(ContentValues row) {
		return super.insertRow(TABLE_TEAMS, row);
	}
	
	public void clearTable() {
    	super.clearTable(TABLE_TEAMS);
    }
	
	/**
	 * Returns "NCAA" for every input, so callers always query the same league whatever value they
	 * pass.
	 */
	private String getLeagueName(String league) {
		if(league.equals("0"))//ncaa
			return "NCAA";
		return "NCAA";

	}
	
	/**Checks if there are any teams in the given league*/
	public boolean hasTeams(String league) {
		league = getLeagueName(league);
		// The league value is concatenated unescaped. It is always the fixed result of
		// getLeagueName.
		Cursor c = super.query("select * from " + TABLE_TEAMS + " where " + LEAGUE_KEY + "='" + league + "'");
		boolean teamsExist = c.getCount() > 0;
		
		c.close();
		return teamsExist;
	}
	
	/**Gets a list of all teams in the given league and returns them as an arraylist that can be fed into a ListAdapter*/
	public ArrayList<HashMap<String, String>> getTeams(String league) {
		ArrayList<HashMap<String, String>> teamsList = new ArrayList<HashMap<String,String>>();
		league = getLeagueName(league);
		// Sorted by full name. Each map carries only the "name" and "thumb" keys that list
		// adapters bind to.
		Cursor c = super.query("select * from " + TABLE_TEAMS + " where " + LEAGUE_KEY + "='" + league + "' order by " + NAME_KEY);
		while(c.moveToNext())
		{
			HashMap<String, String> hash = new HashMap<String, String>();
			hash.put("name", c.getString(NAME_INDEX));
			hash.put("thumb", c.getString(THUMB_INDEX));
			
			teamsList.add(hash);
		}	
		
		c.close();
		
		return teamsList;
	}
	
	/**Gets the short name of a team, falling back to its full name*/
	public String getShortName(String team) {
		// Only the first matching row is used. An unknown team gives an empty string.
		Cursor c = super.query("select * from " + TABLE_TEAMS + " where " + NAME_KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(team)));
		String name = "";
		if(c.moveToFirst()) {
			name = c.getString(SHORT_NAME_INDEX);
			// An empty short_name falls back to the full name. A null short_name would throw here
			// instead.
			if(name.equals(""))
				name = c.getString(NAME_INDEX);
		}
		c.close();
		
		return name;
	}

	/**Gets the thumb for a team based on name of the team*/
	public String getThumb(String team) {
		// An empty string is returned when no team has this name.
		Cursor c = super.query("select * from " + TABLE_TEAMS + " where " + NAME_KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(team)));
		String thumb = "";
		if(c.moveToFirst())
			thumb = c.getString(THUMB_INDEX);
		c.close();
		
		return thumb;
	}
}
