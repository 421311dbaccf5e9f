/*
 * Downloads RSS or Atom feeds and replaces each feed's stored article rows with the parsed
 * entries. Callers set the start and finish listeners before execute; onPreExecute and
 * onPostExecute call them around doInBackground, which does the network and database work. A feed
 * that comes back empty or unreadable keeps its old rows and triggers a toast through a handler
 * bound to the thread that built the task.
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
import com.dalnoren.gdc.database.ArticlesDbAdapter;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.feedreader.RssAtomFeedRetriever;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.interfaces.OnStartTask;
import com.dalnoren.gdc.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class GetArticlesNewTask extends AsyncTask<String, Void, Boolean> {
	
	private Context mContext;
	private DatabaseHelper mDatabaseHelper;
	private ArticlesDbAdapter mArticlesDbAdapter;
	private OnFinishedTask mOnFinishedTask;
	private OnStartTask mOnStartTask;

	public GetArticlesNewTask(Context context) {
		mContext = context;
		mDatabaseHelper = DatabaseHelper.get(context.getApplicationContext());
		mArticlesDbAdapter = mDatabaseHelper.getArticlesDbAdapter();
	}

	@Override
	protected void onPreExecute() {
		if(mOnStartTask != null) mOnStartTask.onStartTask();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... param) {
		boolean isSuccessful = true;
		String[] params;
		// A news-details URL also pulls in the fixed NCAA variant, so one call refreshes two
		// feeds; any other input is used as given.
		if(param[0].contains("http://api.sample.example/admin/news/details.php")){
			params = new String[]{param[0], "http://api.sample.example/admin/news/details.php" + "?tid=NCAA"};
		} else {
			params = param;
		}
		for (int index = 0; index < params.length; index++) {
			SyndFeed feed = new RssAtomFeedRetriever().getMostRecentNews(params[index]);
			// Old rows are removed only when the new feed has entries; the removal sits outside
			// the transaction that wraps the inserts.
			if(feed != null && feed.getEntries().size() > 0){
				mArticlesDbAdapter.deleteArticlesForFeed(params[index]);
				mArticlesDbAdapter.beginTransaction();
				try{
					for (int i = 0; i < feed.getEntries().size(); i++) {
						SyndEntry entry = (SyndEntry) feed.getEntries().get(i);
						ContentValues cv = new ContentValues();
						String content = "";
						// Body text comes from the description, else from the first content
						// element, else stays empty.
						if(entry.getDescription() != null) {
							content = entry.getDescription().getValue();
						} else {
							if(!entry.getContents().isEmpty()) {
								content = ((SyndContentImpl) entry.getContents().get(0)).getValue();
							}
						}
						String publishedDateText = "";
						if(entry.getPublishedDate() != null) {
							publishedDateText = entry.getPublishedDate().toString();
						}
						// The pattern matches Date.toString output, so the published date is
						// turned into text and parsed back; a parse failure leaves the current
						// time.
						String pattern = "EEE MMM dd HH:mm:ss z yyyy";
						SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
						Date publishedDate = new Date();
						if(!publishedDateText.equals("")){
							try {
								publishedDate = sdf.parse(publishedDateText);
							} catch (ParseException e) {
								e.printStackTrace();
							}
						} else {
							// Entries without a published date are stored with time 0 ms.
							publishedDate.setTime(0);
						}
						cv.put("title", entry.getTitle());
						cv.put("link", entry.getLink());
						cv.put("contentSnippet", Utils.getContentSnippet(content));
						cv.put("content", content);
						cv.put("publishedDate", publishedDate.getTime());
						cv.put("feedUrl", params[index]);
						cv.put("author", entry.getAuthor());
						cv.put("image", Utils.getImageSourceFromHtml(content));
						mArticlesDbAdapter.insertRow(cv);
					}
					mArticlesDbAdapter.setTransactionSuccessful();
					// Each successful feed sets the flag back to true, so the return value
					// reflects the last feed processed; an empty first feed followed by a good
					// second one returns true.
					isSuccessful = true;
				} finally {
					mArticlesDbAdapter.endTransaction();
				}
			} else {
				// Posted from the background thread and handled on the handler's thread, where the
				// toast is shown.
				handler.sendEmptyMessage(0);
				isSuccessful = false;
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
	
	public void setOnStartTask(OnStartTask onStartTask) {
		mOnStartTask = onStartTask;
	}

	/**
	 * Created when the task is constructed, so it uses that thread's Looper; constructing the task
	 * on the main thread keeps the toast on the UI thread.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
				case 0:
					Toast.makeText(mContext, "Currently, there are no articles in this feed.", Toast.LENGTH_LONG).show();
					return true;
			}
			return false;
		}
	});

}
