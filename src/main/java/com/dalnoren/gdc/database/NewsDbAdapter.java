/*
 * Wraps the "news" table for stored articles. It defines the column names and cursor positions and
 * passes inserts, updates and table clears to the inherited helpers with the table name filled in.
 * It can also delete one team's rows and list titles for a team, optionally merged with NCAA rows.
 */
package com.dalnoren.gdc.database;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;

public class NewsDbAdapter extends BaseDbAdapter {
	static public final String TABLE_NEWS = "news";
	
    static public final String ROWID_KEY = "_id";
    static public final String NAME_KEY = "name";
    static public final String TEAM_KEY = "team";
    static public final String AUTHOR_KEY = "author";
    static public final String DESCRIPTION_KEY = "description";
    static public final String DATE_ADDED_KEY = "dateAdded";
    static public final String ARTICLE_ID_KEY = "articleId";
    static public final String IMAGE_KEY = "image";
    static public final String LINK_KEY = "link";
    static public final String DESCRIPTION_SNIPPET_KEY = "descriptionSnippet";
    
    
    /**
     * Cursor positions that hold only when a query returns the columns in the order of the KEY
     * constants above.
     */
    static public final int ROWID_INDEX = 0;
    static public final int NAME_INDEX = 1;
    static public final int TEAM_INDEX = 2;
    static public final int AUTHOR_INDEX = 3;
    static public final int DESCRIPTION_INDEX = 4;
    static public final int DATE_ADDED_INDEX = 5;
    static public final int ARTICLE_ID_INDEX = 6;
    static public final int IMAGE_INDEX = 7;
    static public final int LINK_INDEX = 8;
    static public final int DESCRIPTION_SNIPPET_INDEX = 9;
        
    public long insertRow(ContentValues row) {
    	return super.insertRow(TABLE_NEWS, row);
    }
    
    /**
     * The where string goes to the base helper unchanged, with no bound arguments, so any values
     * in it must already be quoted.
     */
    public int updateRow(ContentValues row, String where) {
		return super.updateRow(TABLE_NEWS, row, where);    	
    }
    
    
    /**Deletes all news rows stored for a team*/
    public void deleteNewsForTeam(String tag) {
		// The tag is bound as a selection argument, so quotes in it need no escaping, and rows of
		// other teams are left alone.
		mDb.delete(TABLE_NEWS, TEAM_KEY + "=?",new String[]{tag});
    }
    
    public void clearTable() {
    	super.clearTable(TABLE_NEWS);
    }
    
    public Cursor getNewsTitles(String tag, SharedPreferences prefs) {
    	// String.valueOf turns a null tag into the text "null". sqlEscapeString wraps the value in
    	// single quotes and doubles inner quotes, so O'Neil becomes 'O''Neil'. The cursor holds
    	// only _id, name and dateAdded at positions 0 to 2, so DATE_ADDED_INDEX does not apply to
    	// it.
    	String sql = "select " + ROWID_KEY + "," + NAME_KEY + ","+ DATE_ADDED_KEY  +" from " + TABLE_NEWS + " where " + TEAM_KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(tag));
    	
		// NCAA rows are added unless the user turned "show_ncaa" off. The order by sorts the rows,
		// or the whole union, newest first.
		if(prefs.getBoolean("show_ncaa", true))
			sql += " union all select " + ROWID_KEY + "," + NAME_KEY + ","+ DATE_ADDED_KEY  +" from " + TABLE_NEWS + " where " + TEAM_KEY + "='NCAA'";
		// With "union all", duplicates are kept: a tag of NCAA with show_ncaa on returns each NCAA
		// row twice.
		sql += " order by " + DATE_ADDED_KEY + " desc";
    		
		return super.query(sql);
	}
    
    
}
