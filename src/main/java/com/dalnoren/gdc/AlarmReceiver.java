package com.dalnoren.gdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnoren.gdc.gcm.GCMIntentService;

/**
 * Fires for the trial reminders that GetExpireDateService schedules and shows the upsell
 * notification that the alarm's extras carry.
 */
public class AlarmReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		GCMIntentService.handleMessage(intent, context);
	}
}
