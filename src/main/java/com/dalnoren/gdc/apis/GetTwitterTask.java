/*
 * Fetch and store step for the twitter table. doInBackground reads each URL as an RSS or Atom feed
 * and replaces that URL's rows in one transaction. An empty or failed feed posts a toast through
 * the handler. The flag goes to the listener on the UI thread.
 */
package com.dalnoren.gdc.apis;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndContentImpl;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndEntry;
import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.TwitterDbAdapter;
import com.dalnoren.gdc.feedreader.RssAtomFeedRetriever;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The twin of GetArticlesNewTask for the twitter table: replaces each feed's stored tweets, and a
 * twitter timeline brings the NCAA news feed along; the result reports the last feed handled.
 */
public class GetTwitterTask extends AsyncTask<String, Void, Boolean> {

	private Context mContext;
	private TwitterDbAdapter mTwitterDbAdapter;
	private OnFinishedTask mOnFinishedTask;

	public GetTwitterTask(Context context) {
		mContext = context;
		mTwitterDbAdapter = DatabaseHelper.get(context.getApplicationContext()).getTwitterDbAdapter();
	}

	@Override
	protected Boolean doInBackground(String... param) {
		// Set true after each stored feed and false after each failed one, so for a failed then a
		// good feed the result is true, and for a good then a failed one it is false.
		boolean isSuccessful = true;
		String[] params = param;
		// TwitterListFragment lists a timeline together with the NCAA news.
		if (param[0].contains("twitter")) {
			// Only the first argument is kept then, so any further URLs passed with a twitter
			// timeline are dropped.
			params = new String[]{param[0], "http://api.sample.example/admin/news/details.php" + "?tid=NCAA"};
		}
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		for (String url : params) {
			SyndFeed feed = new RssAtomFeedRetriever().getMostRecentNews(url);
			if (feed == null || feed.getEntries().isEmpty()) {
				// The background thread cannot show a toast, so it sends a message to the handler,
				// which runs on the thread that created the task.
				handler.sendEmptyMessage(0);
				isSuccessful = false;
				continue;
			}
			mTwitterDbAdapter.beginTransaction();
			try {
				// Rows are keyed by feed URL, so the delete and inserts replace just this feed and
				// commit together.
				mTwitterDbAdapter.deleteTweetsForFeed(url);
				for (Object o : feed.getEntries()) {
					SyndEntry entry = (SyndEntry) o;
					// The description is used first, then the first content block, otherwise the
					// empty string.
					String content = "";
					if (entry.getDescription() != null) {
						content = entry.getDescription().getValue();
					} else if (!entry.getContents().isEmpty()) {
						content = ((SyndContentImpl) entry.getContents().get(0)).getValue();
					}
					ContentValues cv = new ContentValues();
					cv.put(TwitterDbAdapter.TITLE_KEY, entry.getTitle());
					cv.put(TwitterDbAdapter.LINK_KEY, entry.getLink());
					cv.put(TwitterDbAdapter.CONTENT_SNIPPET_KEY, Utils.getContentSnippet(content));
					cv.put(TwitterDbAdapter.CONTENT_KEY, content);
					// Sortable and shown as is by the pager; an undated entry stores "0", which
					// feedHasDates reads as a feed without dates.
					cv.put(TwitterDbAdapter.PUBLISHED_DATE_KEY,
							entry.getPublishedDate() != null ? sdf.format(entry.getPublishedDate()) : "0");
					cv.put(TwitterDbAdapter.FEED_URL_KEY, url);
					cv.put(TwitterDbAdapter.AUTHOR_KEY, entry.getAuthor());
					cv.put(TwitterDbAdapter.IMAGE_KEY, Utils.getImageSourceFromHtml(content));
					mTwitterDbAdapter.insertRow(cv);
				}
				mTwitterDbAdapter.setTransactionSuccessful();
				isSuccessful = true;
			} finally {
				mTwitterDbAdapter.endTransaction();
			}
		}
		return isSuccessful;
	}

	@Override
	protected void onPostExecute(Boolean isSuccessful) {
		if(mOnFinishedTask != null) mOnFinishedTask.onFinishedTask(isSuccessful);
		super.onPostExecute(isSuccessful);
	}

	public void setOnFinishedTask(OnFinishedTask onFinishedTask) {
		mOnFinishedTask = onFinishedTask;
	}

	/**
	 * Created when the task is built, so the handler belongs to that thread's looper, which needs
	 * one.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// Sent once for each empty or failed feed, so two failures show the toast twice.
			Toast.makeText(mContext, "Currently, there are no tweets in this feed.", Toast.LENGTH_LONG).show();
			return true;
		}
	});
}
