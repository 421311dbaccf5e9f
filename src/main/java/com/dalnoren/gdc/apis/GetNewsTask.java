/*
 * Fetch and store step for team news. Each tag is URL-encoded into the news API address and read
 * as an RSS or Atom feed. When entries come back, that tag's rows are replaced in one transaction,
 * with dates formatted, a snippet and the first image taken from each description. The combined
 * flag reaches the listener on the UI thread.
 */
package com.dalnoren.gdc.apis;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndContent;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEntry;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.NewsDbAdapter;
import com.dalnoren.gdc.feedreader.RssAtomFeedRetriever;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * For each team tag, replaces its rows of the news table from the team's news feed; a tag whose
 * feed is empty or fails keeps its old rows and makes the result false.
 */
public class GetNewsTask extends AsyncTask<String, Void, Boolean> {

	private NewsDbAdapter mNewsDbAdapter;
	private OnFinishedTask mOnFinishedTask;

	public GetNewsTask(Context context) {
		mNewsDbAdapter = DatabaseHelper.get(context.getApplicationContext()).getNewsDbAdapter();
	}

	@Override
	protected Boolean doInBackground(String... teamTags) {
		// Starts true and only goes false, so the flag is false when any tag's feed fails.
		boolean isSuccessful = true;
		// The form NewsDetailFragment parses back.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		// Each tag is encoded, so "Notre Dame" requests tid=Notre%20Dame.
		for (String tag : teamTags) {
			SyndFeed feed = new RssAtomFeedRetriever().getMostRecentNews(
					"http://api.sample.example/admin/news/details.php?tid=" + Uri.encode(tag));
			if (feed == null || feed.getEntries().isEmpty()) {
				isSuccessful = false;
				continue;
			}
			// Delete and inserts commit together, so a tag's old news disappears only once all its
			// new entries are written.
			mNewsDbAdapter.beginTransaction();
			try {
				mNewsDbAdapter.deleteNewsForTeam(tag);
				for (Object o : feed.getEntries()) {
					SyndEntry entry = (SyndEntry) o;
					SyndContent descriptionContent = entry.getDescription();
					// A missing description becomes the empty string, which then also feeds the
					// image and snippet helpers.
					String description = descriptionContent != null && descriptionContent.getValue() != null
							? descriptionContent.getValue() : "";
					// An entry with no published date is stamped with the time of the fetch.
					Date date = entry.getPublishedDate() != null ? entry.getPublishedDate() : new Date();
					ContentValues cv = new ContentValues();
					cv.put(NewsDbAdapter.NAME_KEY, entry.getTitle());
					cv.put(NewsDbAdapter.TEAM_KEY, tag);
					cv.put(NewsDbAdapter.AUTHOR_KEY, entry.getAuthor());
					cv.put(NewsDbAdapter.DESCRIPTION_KEY, description);
					cv.put(NewsDbAdapter.DATE_ADDED_KEY, sdf.format(date));
					// The entry URI is the id that PushNotificationNewsActivity later matches
					// against a pushed "id".
					cv.put(NewsDbAdapter.ARTICLE_ID_KEY, entry.getUri());
					cv.put(NewsDbAdapter.IMAGE_KEY, Utils.getImageSourceFromHtml(description));
					cv.put(NewsDbAdapter.LINK_KEY, entry.getLink());
					cv.put(NewsDbAdapter.DESCRIPTION_SNIPPET_KEY, Utils.getContentSnippet(description));
					mNewsDbAdapter.insertRow(cv);
				}
				mNewsDbAdapter.setTransactionSuccessful();
			} finally {
				mNewsDbAdapter.endTransaction();
			}
		}
		return isSuccessful;
	}

	@Override
	protected void onPostExecute(Boolean isSuccessful) {
		// Runs on the UI thread once the background work ends; without a listener the result is
		// dropped.
		if(mOnFinishedTask != null) mOnFinishedTask.onFinishedTask(isSuccessful);
		super.onPostExecute(isSuccessful);
	}

	public void setOnFinishedTask(OnFinishedTask onFinishedTask) {
		mOnFinishedTask = onFinishedTask;
	}
}
