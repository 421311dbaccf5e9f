package com.dalnoren.gdc.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.dalnoren.gdc.classes.Article;

/**
 * The constants below must follow the column order in DATABASE_CREATE_ARTICLES, because reads use
 * positional indexes.
 */
public class ArticlesDbAdapter extends BaseDbAdapter {
	/**
	 * This class implements the interface for database access of news feed
	 * article data. The type of information maintained for the news feed
	 * articles is the following: title, link, author, content, contentSnippet,
	 * and publishedDate. The name of the table is articles.
	 */
    public static final String TABLE_ARTICLES = "articles";

	/*
	 * Define the column names for the articles table.
	 */
    public static final String ROWID_KEY = "_id";
    public static final String TITLE_KEY = "title";
    public static final String LINK_KEY = "link";
    public static final String CONTENT_SNIPPET_KEY = "contentSnippet";
    public static final String CONTENT_KEY = "content";
    public static final String PUBLISHED_DATE_KEY = "publishedDate";
	public static final String FEED_URL_KEY = "feedUrl";
	public static final String AUTHOR_KEY = "author";
	public static final String IMAGE_KEY = "image";

	/*
	 * Define the indexes for the columns.
	 */
	public static final int ROWID_INDEX = 0;
	/**
	 * Positions match select * on the articles table; reordering its columns would break these
	 * reads.
	 */
	public static final int TITLE_INDEX = 1;
	public static final int LINK_INDEX = 2;
    public static final int CONTENT_SNIPPET_INDEX = 3;
    public static final int CONTENT_INDEX = 4;
    public static final int PUBLISHED_DATE_INDEX = 5;
    public static final int FEED_URL_INDEX = 6;
	public static final int AUTHOR_INDEX = 7;
	public static final int IMAGE_INDEX = 8;

	/*
	 * Delegate the insertion of an article record to the base adapter.
	 */
	public long insertRow(ContentValues row) {
		return super.insertRow(TABLE_ARTICLES, row);
	}
	
	/*
	 * Delete articles from a specific feed.
	 */
	public void deleteArticlesForFeed(String url) {
		// Removes every article whose stored feedUrl equals url after quote escaping; a null url
		// becomes the text "null".
		mDb.delete(TABLE_ARTICLES, "feedUrl='"+escape(url)+"'", null);
	}
	
	/*
	 * Delegate the clearing of the table to the base adapter.
	 */
	public void clearTable() {
		super.clearTable(TABLE_ARTICLES);
	}
	
	/*
	 * Get article.
	 */
	public Article getArticle(long rowId) {
		// When no row matches, an Article with all fields null is returned instead of null.
		Article article = new Article();
		Cursor cursor = query("select * from " + TABLE_ARTICLES + " where " + ArticlesDbAdapter.ROWID_KEY + "="+rowId);
		if(cursor.getCount()>0) {
			cursor.moveToFirst();
			article.title = cursor.getString(ArticlesDbAdapter.TITLE_INDEX);
			article.link = cursor.getString(ArticlesDbAdapter.LINK_INDEX);
			article.contentSnippet = cursor.getString(ArticlesDbAdapter.CONTENT_SNIPPET_INDEX);
			article.content = cursor.getString(ArticlesDbAdapter.CONTENT_INDEX);
			article.publishedDate = cursor.getString(ArticlesDbAdapter.PUBLISHED_DATE_INDEX);
			article.author = cursor.getString(ArticlesDbAdapter.AUTHOR_INDEX);
		}
		cursor.close();
		return article;
	}

    /**
     * Only the first matching row is checked; a value of "0" in publishedDate means the feed has
     * no dates.
     */
    public boolean feedHasDates(String feedUrl) {
        boolean hasDates = false;

        Cursor cursor = query("select * from " + TABLE_ARTICLES + " where feedUrl='" + escape(feedUrl) + "'");
        if (cursor.moveToFirst()) {
            // A null date would throw here.
            hasDates = !cursor.getString(PUBLISHED_DATE_INDEX).equals("0");
        }
        cursor.close();
		return hasDates;
    }

	/*
	 * Escape single quotes so the value can be used inside a quoted SQL literal.
	 */
	private static String escape(String value) {
		// String.valueOf turns null into "null", and each ' becomes '', so O'Neil becomes O''Neil.
		return String.valueOf(value).replace("'", "''");
	}

}
