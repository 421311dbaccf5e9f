/*
 * Background task that posts the push registration id from params[0], together with the device id
 * read through the stored context, and returns true when Utils.postRequest gives back a non-null
 * reply.
 */
package com.dalnoren.gdc.apis;

import android.content.Context;
import android.os.AsyncTask;

import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts the device's push registration id to the backend; the result tells whether it answered.
 */
public class SendPushRegistrationTask extends AsyncTask<String, Void, Boolean> {

	private Context mContext;

	public SendPushRegistrationTask(Context context) {
		// Keeps the application context, so a task still running does not hold on to the screen
		// that started it.
		mContext = context.getApplicationContext();
	}

	@Override
	protected Boolean doInBackground(String... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		nameValuePairs.add(new BasicNameValuePair("deviceId", Utils.getDeviceId(mContext)));
		nameValuePairs.add(new BasicNameValuePair("registrationId", params[0]));
		return Utils.postRequest("http://api.sample.example/admin/push/index.php", nameValuePairs) != null;
	}
}
