/*
 * SQLite helper that owns the app database, the SQL for its five tables and one adapter per table
 * class. Callers reach it through get, which looks it up as a custom system service. initialize
 * must run before the adapter getters or close are used: it opens a writable connection, gives it
 * to BaseDbAdapter and then creates the adapters. onCreate builds every table, and onUpgrade
 * replays version steps, each of which drops and recreates one table.
 */
package com.dalnoren.gdc.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseHelper extends SQLiteOpenHelper {
	/*
	 * Define the database name and versions. Every time a new version of the
	 * database schema is created, the new database version number has to be
	 * increased.
	 */
    private static final String DATABASE_NAME = "gamedaycentraldb";
    /**
     * When this is raised, SQLiteOpenHelper calls onUpgrade with the stored version and this one.
     * onUpgrade handles only 1 to 2, 1 to 3 and 2 to 3.
     */
    private static final int DATABASE_VERSION = 3;

    /**
     * get finds the helper under this name through getSystemService, so some Context in the app
     * has to return it for this name or get throws.
     */
    public static final String DATABASE_HELPER_SERVICE = "database_helper_service";

	/*
	 * Create the different tables.
	 */
	public static final String DATABASE_CREATE_TEAMS = "create table teams (_id integer primary key autoincrement, league text, name text, short_name text, thumb text);";

	/**
	 * Column order must match the FeedsDbAdapter *_INDEX constants, because rows are read by
	 * position.
	 */
	public static final String DATABASE_CREATE_FEEDS = "create table " + FeedsDbAdapter.TABLE_FEEDS +
            " (" + FeedsDbAdapter.ROWID_KEY + " integer primary key autoincrement, " +
            FeedsDbAdapter.NAME_KEY + " text, " +
            FeedsDbAdapter.URL_KEY + " text, " +
            FeedsDbAdapter.FEED_TYPE_KEY + " text, " +
            FeedsDbAdapter.TEAM_NAME_KEY + " text, " +
            FeedsDbAdapter.WEBLINK_KEY + " text, " +
            FeedsDbAdapter.THUMB_KEY+ " text, " +
			FeedsDbAdapter.TILE_POSITION_KEY + " integer, " +
            FeedsDbAdapter.FEED_TYPE_ID_KEY + " integer);";

	/**
	 * Column order must match the ArticlesDbAdapter *_INDEX constants, because getArticle reads
	 * select * results by position.
	 */
	public static final String DATABASE_CREATE_ARTICLES = "create table " + ArticlesDbAdapter.TABLE_ARTICLES +
			" (" + ArticlesDbAdapter.ROWID_KEY + " integer primary key autoincrement, " +
			ArticlesDbAdapter.TITLE_KEY + " text, " +
			ArticlesDbAdapter.LINK_KEY + " text, " +
            ArticlesDbAdapter.CONTENT_SNIPPET_KEY + " text, " +
			ArticlesDbAdapter.CONTENT_KEY + " text, " +
            ArticlesDbAdapter.PUBLISHED_DATE_KEY + " text, " +
			ArticlesDbAdapter.FEED_URL_KEY + " text, " +
			ArticlesDbAdapter.AUTHOR_KEY + " text, " +
			ArticlesDbAdapter.IMAGE_KEY + " text);";

	public static final String DATABASE_CREATE_NEWS = "create table news (_id integer primary key autoincrement, name text, team text, author text, description text, dateAdded text, articleId text, image text, link text, descriptionSnippet text);";

    public static final String DATABASE_CREATE_TWITTER = "create table twitter (_id integer primary key autoincrement, title text, link text, contentSnippet text, content text, publishedDate text, feedUrl text, author text, image text);";

	/*
	 * Reference to the database used by this application.
	 */
	private SQLiteDatabase mDb;

	/**
	 * All adapter fields stay null until initialize runs, and the getters return them as they are.
	 */
	private TeamsDbAdapter mTeamsDbAdapter;

    private FeedsDbAdapter mFeedsDbAdapter;

	private ArticlesDbAdapter mArticlesDbAdapter;

	private NewsDbAdapter mNewsDbAdapter;

    private TwitterDbAdapter mTwitterDbAdapter;

	private Context context;
	public DatabaseHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		this.context = context;
	}
	
	public void initialize() {
		
		// The connection comes from the registered helper, which need not be this instance.
		DatabaseHelper dbHelper = DatabaseHelper.get(context);
		mDb = dbHelper.getWritableDatabase();
		BaseDbAdapter.setWritableDatabase(mDb);

		mTeamsDbAdapter = new TeamsDbAdapter();

		mFeedsDbAdapter = new FeedsDbAdapter();

		mArticlesDbAdapter = new ArticlesDbAdapter();

		mNewsDbAdapter = new NewsDbAdapter();

        mTwitterDbAdapter = new TwitterDbAdapter();
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		createTables(db);
	}
	
	/**
	 * mDb is assigned only in initialize, so this call requires initialize to have run.
	 */
	@Override
	public synchronized void close() {
		/*
		 * Close the database when the helper is destroyed.
		 */
		mDb.close();

		super.close(); // attempt to release any resources associated with the helper.
	}
	
	public static DatabaseHelper get(Context context) {
		// Checks the given context first and then its application context, and throws when neither
		// returns a helper.
		DatabaseHelper mDbHelper = (DatabaseHelper) context.getSystemService(DATABASE_HELPER_SERVICE);
		if (mDbHelper == null) {
			mDbHelper = (DatabaseHelper) context.getApplicationContext().getSystemService(DATABASE_HELPER_SERVICE);			
		}
		if (mDbHelper == null) {
			throw new IllegalStateException("Database not available");
		}
		return mDbHelper;
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// For example, a version 1 database opened at version 3 recreates news and then feeds.
		// Their rows are lost, while teams, articles and twitter keep their data. Any other pair
		// of versions does nothing.
		if (oldVersion == 1) {
			if (newVersion == 2) {
				changeDatabaseFrom1To2(db);
			} else if (newVersion == 3) {
				changeDatabaseFrom1To2(db);
				changeDatabaseFrom2To3(db);
			}
		} else if (oldVersion == 2) {
			if (newVersion == 3) {
				changeDatabaseFrom2To3(db);
			}
		}
	}

	private void changeDatabaseFrom1To2(SQLiteDatabase db) {
		// drop and create table
		db.execSQL("drop table if exists news");
		// Recreating the table from the current DATABASE_CREATE_NEWS text leaves news in today's
		// layout, whatever its layout was before.
		db.execSQL(DatabaseHelper.DATABASE_CREATE_NEWS);
	}

	private void changeDatabaseFrom2To3(SQLiteDatabase db) {
		// drop and create table
		db.execSQL("drop table if exists " + FeedsDbAdapter.TABLE_FEEDS);
		db.execSQL(DatabaseHelper.DATABASE_CREATE_FEEDS);
	}

	private void createTables(SQLiteDatabase db) {
		// Runs only from onCreate on a new database, so a table added here also needs an onUpgrade
		// step for existing databases.
		db.execSQL(DATABASE_CREATE_TEAMS);

		db.execSQL(DATABASE_CREATE_FEEDS);

		db.execSQL(DATABASE_CREATE_ARTICLES);

		db.execSQL(DATABASE_CREATE_NEWS);

        db.execSQL(DATABASE_CREATE_TWITTER);

	}
	
	/*
	 * Getter methods for database adapters.
	 */
	public TeamsDbAdapter getTeamsDbAdapter() {
		return mTeamsDbAdapter;
	}

	public FeedsDbAdapter getFeedsDbAdapter() {
		return mFeedsDbAdapter;
	}

	public ArticlesDbAdapter getArticlesDbAdapter() {
		return mArticlesDbAdapter;
	}

	public NewsDbAdapter getNewsDbAdapter() {
		return mNewsDbAdapter;
	}

    public TwitterDbAdapter getTwitterDbAdapter() {
        return mTwitterDbAdapter;
    }

}
