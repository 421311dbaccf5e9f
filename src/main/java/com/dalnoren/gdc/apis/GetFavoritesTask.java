/*
 * Sends each league ID with the device ID to the favorites endpoint, one request per league, all
 * inside doInBackground. The listeners must be set before execute, since onPreExecute and
 * onPostExecute read them on the UI thread. Each reply is a JSON array whose objects carry a
 * comma-separated preference list, and each listed team is saved through Utils.addFavoriteTeam
 * under a league code.
 */
package com.dalnoren.gdc.apis;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import com.crittercism.app.Crittercism;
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
 * Fetches the device's favorite teams for each league ID and adds them to preferences; completion
 * reports false when any league's reply could not be read.
 */
public class GetFavoritesTask extends AsyncTask<String, Void, Boolean> {
	
	private Context mContext;
	private OnFinishedTask mOnFinishedTask;
	private OnStartTask mOnStartTask;

	public GetFavoritesTask(Context context) {
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		if(mOnStartTask != null) mOnStartTask.onStartTask();
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		boolean isSuccessful = true;
		for (int index = 0; index < params.length; index++) {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
			nameValuePairs.add(new BasicNameValuePair("deviceId",
					Utils.getDeviceId(mContext)));
			nameValuePairs.add(new BasicNameValuePair("leagueId", params[index]));
			String response = Utils.getDataFromAPI("http://api.sample.example/admin/favorites/details.php", nameValuePairs);
			String league = "";
			// NCAA maps to league code "0"; every other league ID is stored with an empty code.
			if(params[index].equals("NCAA"))
				league = "0";
			try {
				// A failed request (an empty body) or a non-array response throws JSONException,
				// which is logged and the next league tried.
				JSONArray jArr = new JSONArray(response);
				SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mContext);
				for (int i = 0; i < jArr.length(); i++) {
					JSONObject jObj = jArr.getJSONObject(i);
					// A preference holding two comma-separated names saves both, one call each;
					// spaces around the commas are kept, because split only cuts at the commas.
					for (String team : jObj.optString("preference").split(",")) {
						Utils.addFavoriteTeam(sp, team, league);
					}
				}
			} catch (JSONException e) {
				Crittercism.logHandledException(e);
				e.printStackTrace();
				// One failed league does not stop the loop; the remaining leagues are still
				// fetched and saved.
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
}
