/*
 * Stores feed entries in the "twitter" table, keyed by the URL of the feed they came from. Inserts
 * and table clears go through the inherited helpers. Rows can be deleted per feed, and one row can
 * be read back by id into a Twitter object. A check reports whether a feed's stored entries carry
 * real published dates.
 */
package com.dalnoren.gdc.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import com.dalnoren.gdc.classes.Twitter;

public class TwitterDbAdapter extends BaseDbAdapter {
	static public final String TABLE_TWITTER = "twitter";
	
    static public final String ROWID_KEY = "_id";
    static public final String TITLE_KEY = "title";
    static public final String LINK_KEY = "link";
    static public final String CONTENT_SNIPPET_KEY = "contentSnippet";
    static public final String CONTENT_KEY = "content";
    static public final String PUBLISHED_DATE_KEY = "publishedDate";
    static public final String FEED_URL_KEY = "feedUrl";
    static public final String AUTHOR_KEY = "author";
    static public final String IMAGE_KEY = "image";
    
    /**
     * Cursor positions that match "select *" only if the table's columns are in the order of the
     * KEY constants above.
     */
    static public final int ROWID_INDEX = 0;
    static public final int TITLE_INDEX = 1;
    static public final int LINK_INDEX = 2;
    static public final int CONTENT_SNIPPET_INDEX = 3;
    static public final int CONTENT_INDEX = 4;
    static public final int PUBLISHED_DATE_INDEX = 5;
    static public final int FEED_URL_INDEX = 6;
    static public final int AUTHOR_INDEX = 7;
    static public final int IMAGE_INDEX = 8;
        
    public long insertRow(ContentValues row) {
    	return super.insertRow(TABLE_TWITTER, row);
    }
    
    /**Deletes rows matching url condition*/
    public void deleteTweetsForFeed(String url) {
		// The URL is escaped and quoted inline, so no selection arguments are passed. A null url
		// matches rows whose feedUrl is the text "null".
		mDb.delete(TABLE_TWITTER, "feedUrl=" + DatabaseUtils.sqlEscapeString(String.valueOf(url)),null);
    }
    
    public void clearTable() {
    	super.clearTable(TABLE_TWITTER);
    }
    
    /**
     * The id is a long, so concatenating it cannot alter the query. If no row matches, the Twitter
     * comes back with only the values its constructor sets. feedUrl and image are never copied.
     */
    public Twitter getTwitter(long id) {
    	Twitter tweet = new Twitter();
    	
    	Cursor c = super.query("select * from " + TABLE_TWITTER + " where " + ROWID_KEY + "=" + id);
    	// Checking the count first skips moveToFirst on an empty cursor and leaves the object
    	// unfilled.
    	if(c.getCount() > 0)
    	{
    		c.moveToFirst();
    		tweet.title = c.getString(TITLE_INDEX);
        	tweet.link = c.getString(LINK_INDEX);
        	tweet.contentSnippet = c.getString(CONTENT_SNIPPET_INDEX);
        	tweet.content = c.getString(CONTENT_INDEX);
        	tweet.publishedDate = c.getString(PUBLISHED_DATE_INDEX);
        	tweet.author = c.getString(AUTHOR_INDEX);
    	}
    	
    	c.close();
    	
    	return tweet;
    }
    
    /**
     * Only the first stored row of the feed is checked. A publishedDate of "0" marks a missing
     * date. For example, a first row with "0" gives false, and a feed with no rows also gives
     * false.
     */
    public boolean feedHasDates(String url) {
    	boolean result = false;
    	Cursor c = super.query("select * from " + TABLE_TWITTER + " where " + FEED_URL_KEY + "=" + DatabaseUtils.sqlEscapeString(String.valueOf(url)));
    	if(c.moveToFirst())
    	{
    		result = !c.getString(PUBLISHED_DATE_INDEX).equals("0");
    	}
    	
    	c.close();
    	return result;
    }
}
