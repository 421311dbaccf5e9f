/*
 * Starts GetExpireDateService whenever this receiver gets a broadcast; the incoming intent's
 * action is never checked, so any delivered broadcast starts it.
 */
package com.dalnoren.gdc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalnoren.gdc.apis.GetExpireDateService;

public class OnBootBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
        Intent serviceIntent = new Intent(context, GetExpireDateService.class);
        context.startService(serviceIntent);
	}
}
