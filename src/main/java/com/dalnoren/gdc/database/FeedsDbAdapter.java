package com.dalnoren.gdc.database;

import android.content.ContentValues;
import android.database.Cursor;

public class FeedsDbAdapter extends BaseDbAdapter {
	/**
	 * This class implements the interface for database access of news feed
	 * data. The type of information maintained for the news feeds is the
	 * following: name and URL. The name of the table is feeds.
	 */
    public static final String TABLE_FEEDS = "feeds";

	/*
	 * Define the column names for the feeds table.
	 */
    public static final String ROWID_KEY = "_id";
    public static final String NAME_KEY = "name";
    public static final String URL_KEY = "url";
	public static final String FEED_TYPE_KEY = "feedType";
	public static final String TEAM_NAME_KEY = "teamName";
	public static final String WEBLINK_KEY = "weblink";
	public static final String THUMB_KEY = "thumb";
    public static final String TILE_POSITION_KEY = "tile_position";
	public static final String FEED_TYPE_ID_KEY = "feedTypeId";

	/*
	 * Define the indexes for the columns.
	 */
	public static final int ROWID_INDEX = 0;
	public static final int NAME_INDEX = 1;
	public static final int URL_INDEX = 2;
	public static final int FEED_TYPE_INDEX = 3;
	public static final int TEAM_NAME_INDEX = 4;
	public static final int WEBLINK_INDEX = 5;
	public static final int THUMB_INDEX = 6;
    public static final int TILE_POSITION_INDEX = 7;
	public static final int FEED_TYPE_ID_INDEX = 8;

	/*
	 * Delegate the insertion of a feed record to the base adapter.
	 */
	public long insertRow(ContentValues row) {
		return super.insertRow(TABLE_FEEDS, row);
	}
	
	/*
	 * Delegate the update of a feed to the base adapter.
	 */
	public int updateRow(ContentValues args, String clause) {
		return super.updateRow(TABLE_FEEDS, args, clause);
	}
	
	/*
	 * Delete feeds for a specific team.
	 */
	public void deleteFeedsForTeam(String teamTag) {
		mDb.delete(TABLE_FEEDS, "teamName='"+escape(teamTag)+"'", null);
	}
	
	/*
	 * Delegate the clearing of the table to the base adapter.
	 */
	public void clearTable() {
		super.clearTable(TABLE_FEEDS);
	}
	
	/*
	 * Check if team has tiles.
	 */
	public boolean hasTilesForTeam(String teamTag) {
		boolean hasTiles = false;
		
		Cursor cursor = query("select "+ROWID_KEY+" from " + TABLE_FEEDS + " where " + TEAM_NAME_KEY + "='"+escape(teamTag)+"'");
		if(cursor.getCount()>0) hasTiles = true;
		cursor.close();
		
		return hasTiles;		
	}
	
	/*
	 * Get titles for team.
	 */
	public String[] getTitlesForTeam(String teamTag) {
		Cursor cursor = query("select distinct " + FEED_TYPE_KEY + " from " + TABLE_FEEDS + " where " + TEAM_NAME_KEY + "='"+escape(teamTag)+"' order by " + FEED_TYPE_ID_KEY);
		// The array is sized from the row count, so the loop below fills it exactly.
		String[] titles = new String[cursor.getCount()];
		int i = 0;
		while(cursor.moveToNext()) {
			titles[i] = cursor.getString(0);
			i++;
		}
		cursor.close();
		
		return titles;
	}

	/*
	 * Escape single quotes so the value can be used inside a quoted SQL literal.
	 */
	private static String escape(String value) {
		// null becomes the text "null", and each ' is doubled so the value stays inside the quoted
		// literal.
		return String.valueOf(value).replace("'", "''");
	}

}
