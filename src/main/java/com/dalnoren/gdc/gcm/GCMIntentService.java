/*
 * IntentService for Google cloud messaging broadcasts. runIntentInService acquires a shared
 * partial wake lock, then starts the service. onHandleIntent routes by action and releases the
 * lock when done, so every start is paired with one acquire. Registration results save or remove
 * the registration id in default SharedPreferences and send a new id to the server.
 * SERVICE_NOT_AVAILABLE schedules a RETRY_INTENT alarm with a doubling delay. Received messages
 * become one of three notifications, each opening a different activity.
 */
package com.dalnoren.gdc.gcm;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.dalnoren.gdc.FreeServiceNotificationActivity;
import com.dalnoren.gdc.GeneralActivity;
import com.dalnoren.gdc.PushNotificationNewsActivity;
import com.dalnoren.gdc.R;
import com.dalnoren.gdc.apis.SendPushRegistrationTask;

import java.security.SecureRandom;

public class GCMIntentService extends IntentService {

    /**
     * The class object serves as the monitor, so it is the same lock as any static synchronized
     * method of this class.
     */
    private static final Object LOCK = GCMIntentService.class;
    /**
     * A new random value is made each time the class loads. Retry intents carry it so that an
     * alarm from this process can be told apart from other RETRY_INTENT broadcasts.
     */
    private static final String TOKEN = Long.toBinaryString(
            new SecureRandom().nextLong());
    public static final String RETRY_INTENT = "com.dalnoren.cos.intent.RETRY";
    /**
     * Created lazily and shared by all starts. A wake lock counts references by default, so each
     * acquire below needs its own release.
     */
    private static PowerManager.WakeLock sWakeLock;

    public GCMIntentService() {
        // IntentService uses this string as the name of its worker thread.
        super("YOUR_GCM_SENDER_ID");
    }

    static void runIntentInService(Context context, Intent intent) {
        synchronized(LOCK) {
            if (sWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(
                        Context.POWER_SERVICE);
                sWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "my_wakelock");
            }
        }
        // Acquired before startService so the CPU stays on until onHandleIntent runs and releases
        // it.
        sWakeLock.acquire();
        // Points the intent at this service, whatever component it was first addressed to.
        intent.setClassName(context, GCMIntentService.class.getName());
        context.startService(intent);
    }
    
    @Override
    public final void onHandleIntent(Intent intent) {
        try {
            String action = intent.getAction();
            
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
                handleRegistration(intent, getApplicationContext());
            } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
                handleMessage(intent, getApplicationContext());
            } else if (action.equals(RETRY_INTENT)) {
                String token = intent.getStringExtra("token");
                // A matching token means the retry alarm was set by this process, which retries
                // the last call. Any other token, including a missing one, triggers a fresh register.
                if (TOKEN.equals(token)) {
                    if(prefs.getString("registration_id", "") != "")
                    {
                    	 GCMBroadcastReceiver.unregister(getApplicationContext());
                    } else {
                    	 GCMBroadcastReceiver.register(getApplicationContext());
                    }
                } else {
                    GCMBroadcastReceiver.register(getApplicationContext());
                }
            }
        } finally {
            synchronized(LOCK) {
                // Releasing in finally frees the lock even when a handler throws.
                sWakeLock.release();
            }
        }
    }

    private void handleRegistration(Intent intent, Context context) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String unregistered = intent.getStringExtra("unregistered");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // One registration response can carry a new id, an unregistered flag or an error. Each is
        // handled independently below.
        if(registrationId != null) {
        	//the user has registered to receive gcm notifications
        	// store the registration id locally
        	prefs.edit().putString("registration_id", registrationId).commit();


            // Sends the new id to the server in the background.
            new SendPushRegistrationTask(context).execute(registrationId);
        }
        if (unregistered != null) {
            // Remove registration id from local storage
        	prefs.edit().remove("registration_id").commit();
        }

        // Retry with exponential backoff
        if("SERVICE_NOT_AVAILABLE".equals(error))
        {
            // The first retry waits 60000 ms. Because the value doubles after each failure, later
            // retries wait 120 s, then 240 s, and so on.
            long backoffTimeMs = prefs.getLong("backoff_time", 1000 * 60);
            long nextAttempt = SystemClock.elapsedRealtime() + backoffTimeMs;

            Intent retryIntent = new Intent(RETRY_INTENT);
            retryIntent.putExtra("token", TOKEN);
            // Request code 0 with flags 0 gives an equal PendingIntent each time. AlarmManager.set
            // therefore replaces any pending retry alarm rather than adding another.
            PendingIntent retryPendingIntent = PendingIntent.getBroadcast(
                    context, 0, retryIntent, 0);

            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device. The retry is delivered when the device is
            // next awake after the time has passed.
            am.set(AlarmManager.ELAPSED_REALTIME, nextAttempt, retryPendingIntent);

            // Update backoff time in shared prefs
            backoffTimeMs *= 2;
            // Doubled only after scheduling, so the alarm just set uses the old delay.
            prefs.edit().putLong("backoff_time", backoffTimeMs).commit();
        }
    }

    /**
     * The three checks run in order, and the first complete pair wins. An intent with title,
     * message and article_title gives a general notification. An intent with none of the pairs
     * shows nothing.
     */
    public static void handleMessage(Intent intent, Context context) {

        String title = intent.getStringExtra("title");
        String message = intent.getStringExtra("message");
        
        String articleTitle = intent.getStringExtra("article_title");
        String newsId = intent.getStringExtra("id");
        
        String upsellTitle = intent.getStringExtra("upsell_title");
        String upsellMessage = intent.getStringExtra("upsell_message");
        // Falls back to 1 when the extra is absent or not stored as an int.
        int type = intent.getIntExtra("upsell_message_type", 1);

        if(title != null && message != null)
        {
        	// general push notification
            Intent startIntent = new Intent(context, GeneralActivity.class);
            startIntent.putExtra("title", title);
            startIntent.putExtra("message", message);     
            generateNotification(context, message, title, startIntent);
        }
        else if(articleTitle != null && newsId != null)
        {
            // news notification

            Intent startIntent = new Intent(context, PushNotificationNewsActivity.class);
            startIntent.putExtra("id", newsId);
            generateNotification(context, articleTitle, "Gameday Central", startIntent);
        }
        else if(upsellTitle != null && upsellMessage != null)
        {
            // upsell notification

            Intent startIntent = new Intent(context, FreeServiceNotificationActivity.class);
            startIntent.putExtra("upsell_message_type", type);
            generateNotification(context, upsellMessage, upsellTitle, startIntent);
        }        
    }
       
    public static void generateNotification(Context context, String message, String title, Intent startIntent)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    
        // When allow_push is off, no notification is shown and the id counter does not advance.
        if(prefs.getBoolean("allow_push", true))
        {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            
            // The same id serves as the PendingIntent request code and the notification id.
            // Distinct codes stop FLAG_UPDATE_CURRENT from overwriting the extras of an earlier
            // notification still on screen. For example, the first gets 0 and the next gets 1.
            int id = prefs.getInt("notificationId", 0);
            
            PendingIntent contentIntent = PendingIntent.getActivity(context, id, startIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            
           
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setContentTitle(title);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(contentIntent);
            builder.setContentText(message);
            builder.setAutoCancel(true);
                
            // silent_notifications defaults to true, so sound, vibration and lights are used only
            // once the user turns it off.
            if(!prefs.getBoolean("silent_notifications", true)) {
            	builder.setDefaults(Notification.DEFAULT_ALL);
            }
            Notification notification = builder.getNotification();
            // The ticker text is set on the built Notification, not through the builder.
            notification.tickerText = message;
            
            mNotificationManager.notify(id, notification);
            
            //increase id so that multiple notifications come up instead of replacing the first one
            prefs.edit().putInt("notificationId", ++id).commit();
        }
    }
}
