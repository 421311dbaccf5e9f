/*
 * Looks up the pushed article in the news table first and shows it straight away when stored.
 * Otherwise it runs GetNewsTask for NCAA plus the favourite teams, then looks again once the task
 * ends and shows the item or closes with a toast. Both paths end in showNewsItem, which loads
 * NewsDetailFragment with a one-row query on the row id. Nothing is started when the activity is
 * restored from saved state.
 */
package com.dalnoren.gdc;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalnoren.gdc.apis.GetNewsTask;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.NewsDbAdapter;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;

/**
 * Opened from a news push notification: shows the news item whose articleId is the "id" extra,
 * fetching the news of NCAA and the favourite teams first when the item is not stored yet.
 */
public class PushNotificationNewsActivity extends SherlockFragmentActivity {

	private NewsDbAdapter mNewsDbAdapter;
	private String mArticleId;
	private GoogleAnalyticsTracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_detail);

		getSupportActionBar().setDisplayShowHomeEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("Breaking News!");
		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		tracker.trackPageView("Push notification news screen");

		mNewsDbAdapter = DatabaseHelper.get(getApplicationContext()).getNewsDbAdapter();
		// String.valueOf turns a missing extra into the text "null", which is then looked up like
		// any other id.
		mArticleId = String.valueOf(getIntent().getStringExtra("id"));

		// After recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			long id = newsItemId();
			if (id != -1) {
				showNewsItem(id);
			} else {
				fetchNews();
			}
		}
	}

	/** The stored item's row id, or -1. */
	private long newsItemId() {
		// The id is bound as an argument, not pasted into the SQL; when several rows share it, the
		// first row returned is used.
		Cursor cursor = mNewsDbAdapter.query("select " + NewsDbAdapter.ROWID_KEY + " from " + NewsDbAdapter.TABLE_NEWS
				+ " where " + NewsDbAdapter.ARTICLE_ID_KEY + "=?", mArticleId);
		long id = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		cursor.close();
		return id;
	}

	private void fetchNews() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// NCAA always comes first and duplicates are dropped: favourites "NCAA" and "Duke" give
		// the list NCAA, Duke.
		ArrayList<String> teams = new ArrayList<String>();
		teams.add("NCAA");
		for (String team : Utils.getFavoriteTeamsStringArrayList(prefs, "0")) {
			if (!teams.contains(team)) {
				teams.add(team);
			}
		}

		GetNewsTask getNewsTask = new GetNewsTask(this);
		getNewsTask.setOnFinishedTask(new OnFinishedTask() {
			// The flag is ignored: a partly failed fetch may still have stored the item, so the
			// table is checked again instead.
			@Override
			public void onFinishedTask(Boolean isSuccessful) {
				// The user may have left during the fetch; nothing is shown then.
				if (isFinishing()) {
					return;
				}
				long id = newsItemId();
				if (id != -1) {
					showNewsItem(id);
				} else {
					Toast.makeText(PushNotificationNewsActivity.this, "This news story is no longer available.",
							Toast.LENGTH_LONG).show();
					finish();
				}
			}
		});
		getNewsTask.execute(teams.toArray(new String[teams.size()]));
	}

	private void showNewsItem(long id) {
		// The query selects a single row by its id, so the item is at position 0.
		NewsDetailFragment fragment = NewsDetailFragment.newInstance(0,
				"select * from " + NewsDbAdapter.TABLE_NEWS + " where " + NewsDbAdapter.ROWID_KEY + "=" + id);
		fragment.setHasOptionsMenu(true);
		// The fetch can end after the state was saved.
		getSupportFragmentManager().beginTransaction()
			.replace(R.id.news_detail_container, fragment)
			.commitAllowingStateLoss();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean status;

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			status = true;
			break;
		default:
			status = super.onOptionsItemSelected(item);
		}

		return status;
	}
}
