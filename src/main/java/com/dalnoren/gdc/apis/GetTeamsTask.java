/*
 * Fetch and store step for the NCAA team list. The start listener fires on the UI thread before
 * the request; doInBackground posts one request and parses the JSON array, and the finish listener
 * gets the flag on the UI thread.
 */
package com.dalnoren.gdc.apis;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.crittercism.app.Crittercism;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.TeamsDbAdapter;
import com.dalnoren.gdc.interfaces.OnFinishedTask;
import com.dalnoren.gdc.interfaces.OnStartTask;
import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the league's teams and replaces the teams table in one transaction; the result tells
 * whether any teams arrived, and the old rows stay when none did.
 */
public class GetTeamsTask extends AsyncTask<Void, Void, Boolean> {

	private TeamsDbAdapter mTeamsDbAdapter;
	private OnFinishedTask mOnFinishedTask;
	private OnStartTask mOnStartTask;

	public GetTeamsTask(Context context) {
		mTeamsDbAdapter = DatabaseHelper.get(context.getApplicationContext()).getTeamsDbAdapter();
	}

	@Override
	protected void onPreExecute() {
		// Runs on the UI thread before doInBackground, so callers can show progress here.
		if(mOnStartTask != null) mOnStartTask.onStartTask();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("leagueId", "NCAA"));
		String response = Utils.getDataFromAPI("http://api.sample.example/admin/teams/details.php", nameValuePairs);
		try {
			JSONArray teams = new JSONArray(response);
			// An empty list returns before the transaction, so the stored teams stay.
			if (teams.length() == 0) {
				return false;
			}
			// The clear and the inserts form one transaction: an entry without "name" throws out
			// of the loop, the transaction rolls back, and the old table stays whole.
			mTeamsDbAdapter.beginTransaction();
			try {
				mTeamsDbAdapter.clearTable();
				for (int i = 0; i < teams.length(); i++) {
					JSONObject team = teams.getJSONObject(i);
					ContentValues cv = new ContentValues();
					cv.put(TeamsDbAdapter.LEAGUE_KEY, "NCAA");
					cv.put(TeamsDbAdapter.NAME_KEY, team.getString("name"));
					// Missing short names and thumbs are stored as empty strings.
					cv.put(TeamsDbAdapter.SHORT_NAME_KEY, team.optString("short_name"));
					cv.put(TeamsDbAdapter.THUMB_KEY, team.optString("thumb"));
					mTeamsDbAdapter.insertRow(cv);
				}
				mTeamsDbAdapter.setTransactionSuccessful();
			} finally {
				mTeamsDbAdapter.endTransaction();
			}
			// True only after the commit, and only for a non-empty list.
			return true;
		} catch (JSONException e) {
			// A failed or malformed answer keeps the stored teams.
			Crittercism.logHandledException(e);
			return false;
		}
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

	public void setOnStartTask(OnStartTask onStartTask) {
		mOnStartTask = onStartTask;
	}
}
