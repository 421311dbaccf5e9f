/*
 * A started service that, on a worker thread, asks the server for this device's free-trial end
 * time, stores it, and schedules reminder broadcasts to AlarmReceiver ahead of that end. When
 * scheduling is done, the worker posts to a main-thread handler, which stops the service. It
 * cannot be bound, because onBind returns null.
 */
package com.dalnoren.gdc.apis;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalnoren.gdc.AlarmReceiver;
import com.dalnoren.gdc.GeneralActivity;
import com.dalnoren.gdc.utils.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class GetExpireDateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(GetExpireDateService.this);
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(3);
				nameValuePairs.add(new BasicNameValuePair("deviceId", Utils.getDeviceId(GetExpireDateService.this)));
				String response = Utils.postRequest("http://api.sample.example/admin/free_service/index.php", nameValuePairs);
				// Stays 0 when the reply is not a number; that skips saving and puts every
				// reminder time in the past, so no alarm is set.
				long time = 0;
				try {
					/* Subscription exp is saved as ms*/
					time = Long.parseLong(response);
				} catch (NumberFormatException e) {
					Log.e("GDC",e.getMessage());
				} 
				if(time != 0){
					mPrefs.edit().putLong("free_trial_end_date", time).commit();
				}
				// The two arrays pair by index: 1 day before the end gets message type 3, 2 to 5
				// days get type 2, and 11, 16, 21 and 26 days get type 1.
				int[] days = new int[]{1,2,3,4,5,11,16,21,26};
				int[] messageType = new int[]{3,2,2,2,2,1,1,1,1};
				String text = "";
				/* Setting alarms */
				AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
				Intent intentDebug = new Intent(GetExpireDateService.this, GeneralActivity.class);
				intentDebug.putExtra("title", "Next reminders");
				intentDebug.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				for (int i = 0; i < days.length; i++) {
					Intent intent = new Intent(GetExpireDateService.this, AlarmReceiver.class);
					intent.putExtra("upsell_title", "Gameday Central");
					intent.putExtra("upsell_message", "Free trial expires in "+days[i]+"days");
					intent.putExtra("upsell_message_type", messageType[i]);
					// Request code i keeps the nine pending intents distinct, since extras alone
					// do not separate them; a later run with the same code reuses the matching
					// PendingIntent, so am.set replaces that slot's earlier alarm.
					PendingIntent pi = PendingIntent.getBroadcast(GetExpireDateService.this, i, intent, 0);
					// Example: for days[i] = 11 the alarm time is 11 × 86,400,000 ms, that is 11
					// days, before the stored end; times already past are skipped.
					long date = time - 86400000L * days[i];
					if(date > System.currentTimeMillis()){
						Calendar cal = Calendar.getInstance();
						cal.setTimeInMillis(date);
						text += "\n" + cal.getTime().toString();
						am.set(AlarmManager.RTC_WAKEUP, date, pi);
					}					
				}
				intentDebug.putExtra("message", text);
				// Asks the main thread to stop the service only after every alarm has been set.
				handler.sendEmptyMessage(0);
			}
		}).start();
	}

	/**
	 * Created on the main thread together with the service, so stopSelf runs there.
	 */
	private Handler handler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			if(msg.what == 0)
				stopSelf();	
			return true;
		}
	});
}
