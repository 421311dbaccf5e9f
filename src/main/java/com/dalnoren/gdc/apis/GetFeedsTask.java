/*
 * Fetch and store step for the per-team tile feeds. doInBackground posts one request per team tag
 * to the feeds API, and each non-empty JSON array replaces that team's rows in one transaction.
 * onPostExecute then hands the combined flag to the listener on the UI thread.
 */
package com.dalnoren.gdc.apis;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.crittercism.app.Crittercism;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.FeedsDbAdapter;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches each team's tiles and replaces that team's rows of the feeds table; a team whose answer
 * is empty or fails keeps its old tiles and makes the result false.
 */
public class GetFeedsTask extends AsyncTask<String, Void, Boolean> {

	private FeedsDbAdapter mFeedsDbAdapter;
	private OnFinishedTask mOnFinishedTask;

	public GetFeedsTask(Context context) {
		mFeedsDbAdapter = DatabaseHelper.get(context.getApplicationContext()).getFeedsDbAdapter();
	}

	@Override
	protected Boolean doInBackground(String... teamTags) {
		// Starts true and only goes false, so one bad team makes the whole result false while the
		// later teams are still fetched.
		boolean isSuccessful = true;
		for (String teamTag : teamTags) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("tid", teamTag));
			String response = Utils.getDataFromAPI("http://api.sample.example/admin/feeds/details.php", nameValuePairs);
			try {
				JSONArray tiles = new JSONArray(response);
				if (tiles.length() == 0) {
					isSuccessful = false;
					continue;
				}
				// Delete and inserts commit together: a missing "name", "url" or "feedType" throws
				// out of the loop before setTransactionSuccessful, the transaction rolls back, and
				// the team's old tiles stay.
				mFeedsDbAdapter.beginTransaction();
				try {
					mFeedsDbAdapter.deleteFeedsForTeam(teamTag);
					for (int i = 0; i < tiles.length(); i++) {
						JSONObject tile = tiles.getJSONObject(i);
						ContentValues cv = new ContentValues();
						cv.put(FeedsDbAdapter.NAME_KEY, tile.getString("name"));
						cv.put(FeedsDbAdapter.URL_KEY, tile.getString("url"));
						cv.put(FeedsDbAdapter.FEED_TYPE_KEY, tile.getString("feedType"));
						cv.put(FeedsDbAdapter.TEAM_NAME_KEY, teamTag);
						// Optional fields fall back to defaults: "no" for weblink, an empty string
						// for thumb, 0 for the position and the type id.
						cv.put(FeedsDbAdapter.WEBLINK_KEY, tile.optString("weblink", "no"));
						cv.put(FeedsDbAdapter.THUMB_KEY, tile.optString("thumb"));
						cv.put(FeedsDbAdapter.TILE_POSITION_KEY, tile.optInt("tile_position"));
						cv.put(FeedsDbAdapter.FEED_TYPE_ID_KEY, tile.optInt("feedTypeId"));
						mFeedsDbAdapter.insertRow(cv);
					}
					mFeedsDbAdapter.setTransactionSuccessful();
				} finally {
					mFeedsDbAdapter.endTransaction();
				}
			} catch (JSONException e) {
				Crittercism.logHandledException(e);
				isSuccessful = false;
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
