package com.dalnoren.gdc.apis;

import android.os.AsyncTask;

import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a device's favourite teams of one league (deviceId, leagueName, comma-separated teams),
 * so GetFavoritesTask can give them back on a new install.
 */
public class SendFavoritesTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("deviceId", params[0]));
		nameValuePairs.add(new BasicNameValuePair("leagueName", params[1]));
		nameValuePairs.add(new BasicNameValuePair("favoriteTeams", params[2]));
		return Utils.postRequest("http://api.sample.example/admin/favorites/index.php", nameValuePairs) != null;
	}
}
