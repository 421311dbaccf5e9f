/*
 * Fetches feeds through a JSON feed-loading service and replaces each feed's stored articles with
 * the returned entries. The listeners are read in onPreExecute and onPostExecute, so they must be
 * set before execute. Each feed is rewritten inside its own transaction. A reply that cannot be
 * parsed is logged through Crittercism and reported by a handler that toasts on the thread which
 * built the task.
 */
package com.dalnoren.gdc.apis;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.crittercism.app.Crittercism;
import com.dalnoren.gdc.database.ArticlesDbAdapter;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.interfaces.OnStartTask;
import com.dalnoren.gdc.utils.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetArticlesTask extends AsyncTask<String, Void, Boolean> {
	
	private Context mContext;
	private DatabaseHelper mDatabaseHelper;
	private ArticlesDbAdapter mArticlesDbAdapter;
	private OnFinishedTask mOnFinishedTask;
	private OnStartTask mOnStartTask;

	public GetArticlesTask(Context context) {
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
		boolean isSuccessful = false;
		String[] params;
		// A news-details URL adds the fixed NCAA variant as a second feed; any other input is used
		// unchanged.
		if(param[0].contains("http://api.sample.example/admin/news/details.php")){
			params = new String[]{param[0], "http://api.sample.example/admin/news/details.php" + "?tid=NCAA"};
		} else {
			params = param;
		}
		for (int index = 0; index < params.length; index++) {
			String response = Utils.getFeedFromFeedAPI("https://ajax.googleapis.com/ajax/services/feed/load?v=1.0&num=-1&q="+params[index]);
			// A null response skips the feed entirely and leaves its old rows and the success flag
			// unchanged, so a failed single feed reports false.
			if(response != null){
				// Rows are deleted inside the transaction, so a JSON error afterwards rolls the
				// delete back and keeps the old articles.
				mArticlesDbAdapter.beginTransaction();
				try {
					mArticlesDbAdapter.deleteArticlesForFeed(params[index]);
					JSONObject json = new JSONObject(response);
					// The chain responseData, feed, entries must all be present; any missing level
					// throws and ends this feed's processing.
					JSONObject responseData = json.getJSONObject("responseData");
					JSONObject feed = responseData.getJSONObject("feed");
					JSONArray entries = feed.getJSONArray("entries");
					for (int i = 0; i < entries.length(); i++) {
						JSONObject jObj = entries.getJSONObject(i);
						ContentValues cv = new ContentValues();
						
						// optString gives an empty string for a missing key, which fails to parse,
						// so such an entry keeps the current time as its date.
						String publishedDateText = jObj.optString("publishedDate");
						/* Example: "Wed, 05 Sep 2012 16:56:31 +0000" */
						String pattern = "EEE, dd MMM yyyy HH:mm:ss Z";
						SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.US);
						Date publishedDate = new Date();
						try {
							publishedDate = sdf.parse(publishedDateText);
						} catch (ParseException e) {
							e.printStackTrace();
						}
						// Missing keys are stored as empty strings rather than left out of the
						// row.
						cv.put("title", jObj.optString("title"));
						cv.put("link", jObj.optString("link"));
						cv.put("contentSnippet", Utils.getContentSnippet(jObj.optString("content")));
						cv.put("content", jObj.optString("content"));
						cv.put("publishedDate", publishedDate.getTime());
						cv.put("feedUrl", params[index]);
						cv.put("author", jObj.optString("author"));
						cv.put("image", Utils.getImageSourceFromHtml(jObj.optString("content")));
						mArticlesDbAdapter.insertRow(cv);
					}
					mArticlesDbAdapter.setTransactionSuccessful();
					// Each parsed feed overwrites the flag, so with two feeds the second one's
					// outcome is what gets returned.
					isSuccessful = true;
				} catch (JSONException e) {
					Crittercism.logHandledException(e);
					e.printStackTrace();
					// Routed through the handler because a toast cannot be created directly on
					// this background thread.
					handler.sendEmptyMessage(0);
					isSuccessful = false;
				} finally {
					mArticlesDbAdapter.endTransaction();
				}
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
	 * Bound to the Looper of the thread that constructs the task, so the toast appears there.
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
