package com.dalnoren.gdc.apis;

import android.os.AsyncTask;

import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the e-mail address of a user who opted in for breaking news.
 */
public class SendOptInInformationTask extends AsyncTask<String, Void, Boolean> {

	@Override
	protected Boolean doInBackground(String... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("email", params[0]));
		return Utils.postRequest("http://api.sample.example/admin/optin/index.php", nameValuePairs) != null;
	}
}
