/*
 * Forwards every push broadcast it receives to GCMIntentService. It also starts the push service's
 * register and unregister requests and reports registration from the stored id.
 */
package com.dalnoren.gdc.gcm;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Receives the push service's broadcasts (and the retry alarm) and hands each to GCMIntentService;
 * also asks the push service to register or unregister this device.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
	private static final String GSF_PACKAGE = "com.google.android.gsf";

	@Override
	public void onReceive(Context context, Intent intent) {
		GCMIntentService.runIntentInService(context, intent);
	}

	public static boolean isRegistered(Context context) {
		// A device counts as registered when a non-empty registration_id is kept in the default
		// preferences. A missing key counts as not registered.
		return !PreferenceManager.getDefaultSharedPreferences(context).getString("registration_id", "").equals("");
	}

	public static void register(Context context) {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTER");
		intent.setPackage(GSF_PACKAGE);
		// The PendingIntent tells the push service which application is asking.
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		intent.putExtra("sender", SENDER_ID);
		context.startService(intent);
	}

	public static void unregister(Context context) {
		// Unregistering sends no sender id; the app extra alone names this application.
		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		intent.setPackage(GSF_PACKAGE);
		intent.putExtra("app", PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(intent);
	}
}
