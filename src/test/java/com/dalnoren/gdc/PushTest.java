/*
 * Robolectric tests of push messaging and the upsell flow. They cover the upsell page loaded from
 * bundled HTML assets, registration with the push service and its retry backoff, notifications
 * built from received messages and the settings that mute them, and the trial-end check after boot
 * with its reminder. push() delivers a broadcast to GCMBroadcastReceiver and then runs the service
 * intent that receiver started, so each message passes through the app's own receiver and service
 * in that order. Notifications and alarms are read from Robolectric's shadow managers, and backend
 * results are polled with waitFor because background work writes them.
 */
package com.dalnoren.gdc;

import static com.dalnoren.gdc.TestSupport.backend;
import static com.dalnoren.gdc.TestSupport.prefs;
import static com.dalnoren.gdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.webkit.WebView;

import com.dalnoren.gdc.apis.GetExpireDateService;
import com.dalnoren.gdc.gcm.GCMBroadcastReceiver;
import com.dalnoren.gdc.gcm.GCMIntentService;

import java.io.InputStream;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/**
 * The upsell page, push registration, push messages and the trial reminders.
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Action prefix for the push service intents; push() appends REGISTRATION or RECEIVE, and the
	 * registration request uses REGISTER.
	 */
	private static final String C2DM = "com.google.android.c2dm.intent.";
	private Application app;
	private ShadowNotificationManager notifications;
	private ShadowAlarmManager alarms;

	@Before
	public void setUp() {
		TestSupport.hostSetUp("device-push");
		app = RuntimeEnvironment.getApplication();
		// The shadows are taken once in setUp, so every test reads the same notification and alarm
		// records.
		notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	}

	@Test
	public void upsellPageShowsItsMessageAndLinksToThePurchaseScreen() throws Exception {
		// Message types 1 to 3 each load their own asset page, and every page must link to the
		// purchase screen through the gdc scheme that the WebView client intercepts.
		for (int type = 1; type <= 3; type++) {
			String page = "free_service_messages/message" + type + ".html";
			assertEquals("file:///android_asset/" + page, shadowOf(webView(upsellPage(type))).getLastLoadedUrl());
			InputStream in = app.getAssets().open(page);
			// The \A delimiter matches only at the start of the input, so next() returns the whole
			// asset as one string.
			assertTrue(page, new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains("href=\"gdc://in_app_purchase_activity\""));
			in.close();
		}
		FreeServiceNotificationActivity page = upsellPage(2);
		page.findViewById(R.id.okButton).performClick();
		assertTrue(page.isFinishing());

		page = upsellPage(1);
		WebView web = webView(page);
		// A true result means the client handled the link itself: it starts the purchase screen
		// and finishes the page.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "gdc://in_app_purchase_activity"));
		assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void firstLaunchRegistersAndPostsTheIdThatLaterLaunchesSendAgain() throws Exception {
		// On a first launch with no stored id, the screen starts a register intent aimed at the
		// push service's package and carrying the sender extra.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		Intent register = shadowOf(app).getNextStartedService();
		assertEquals(C2DM + "REGISTER", register.getAction());
		assertEquals("com.google.android.gsf", register.getPackage());
		assertEquals("YOUR_GCM_SENDER_ID", register.getStringExtra("sender"));

		// A REGISTRATION broadcast with registration_id stores the id, and the app posts it to the
		// backend under this device.
		push("REGISTRATION", "registration_id", "reg-4");
		assertEquals("reg-4", prefs().getString("registration_id", ""));
		waitForRegistration("reg-4");
		first.pause().stop().destroy();

		// After the backend is reset, a later launch must send the stored id again without
		// starting a new registration, so no service intent is queued.
		backend("reset");
		Robolectric.buildActivity(MainActivity.class).setup();
		waitForRegistration("reg-4");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void serviceNotAvailableRetriesLaterWithABackoffThatDoubles() throws Exception {
		// The main screen asks for registration and listens for the retry alarm.
		Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(C2DM + "REGISTER", shadowOf(app).getNextStartedService().getAction());
		// Two rounds, 60000 ms and then 120000 ms. Each SERVICE_NOT_AVAILABLE sets one alarm at
		// now plus the current backoff and stores double that value (120000, then 240000) for the
		// next failure.
		for (long backoff = 60000; backoff <= 120000; backoff *= 2) {
			push("REGISTRATION", "error", "SERVICE_NOT_AVAILABLE");
			List<ScheduledAlarm> set = alarms.getScheduledAlarms();
			// Only one alarm exists after the second failure, so the new alarm replaces the
			// earlier one rather than adding to it.
			assertEquals(1, set.size());
			assertEquals(AlarmManager.ELAPSED_REALTIME, set.get(0).type);
			assertEquals(SystemClock.elapsedRealtime() + backoff, set.get(0).triggerAtTime);
			assertEquals(GCMIntentService.RETRY_INTENT, shadowOf(set.get(0).operation).getSavedIntent().getAction());
			assertEquals(2 * backoff, prefs().getLong("backoff_time", 0));
		}
		// A failed registration leaves no registration id stored.
		assertEquals("", prefs().getString("registration_id", ""));

		// The alarm's retry asks for registration again.
		alarms.getScheduledAlarms().get(0).operation.send();
		TestSupport.idle(0);
		// Firing the retry alarm started the service with RETRY_INTENT; running it by hand must
		// send the register request again.
		Intent retry = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, retry).create().get().onHandleIntent(retry);
		assertEquals(C2DM + "REGISTER", shadowOf(app).getNextStartedService().getAction());
	}

	@Test
	public void messagesPostNotificationsThatOpenTheirScreens() throws Exception {
		// Three message kinds, told apart by their extras (title and message, article_title and
		// id, upsell_title and upsell_message), each post their own notification.
		push("RECEIVE", "title", "Kickoff moved", "message", "Saturday's game starts at noon");
		push("RECEIVE", "article_title", "Top 25 poll shake-up", "id", "news-ncaa-1");
		push("RECEIVE", "upsell_title", "Gameday Central", "upsell_message", "Your trial ends soon");
		assertEquals(3, notifications.getAllNotifications().size());

		Notification general = notifications.getNotification(0);
		// 0 means no default sound, vibration or lights; the settings test shows that turning
		// silent_notifications off gives DEFAULT_ALL instead.
		assertEquals(0, general.defaults);
		Robolectric.buildActivity(GeneralActivity.class, opened(general, GeneralActivity.class)).setup();
		// The general screen shows the pushed title and message in an alert dialog.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Kickoff moved", shadowOf(dialog).getTitle());
		assertEquals("Saturday's game starts at noon", shadowOf(dialog).getMessage());

		Intent news = opened(notifications.getNotification(1), PushNotificationNewsActivity.class);
		// The news notification opens the article by its pushed id, and shownStory waits for the
		// pager and returns the story's HTML.
		String story = PurchaseTest.shownStory(Robolectric.buildActivity(PushNotificationNewsActivity.class, news).setup().get());
		assertTrue(story, story.contains("Top 25 poll shake-up after a wild Saturday"));

		// The upsell notification must open the upsell page.
		opened(notifications.getNotification(2), FreeServiceNotificationActivity.class);
	}

	@Test
	public void settingsSilenceOrSoundTheNotifications() throws Exception {
		// With allow_push off, a received message posts no notification at all.
		prefs().edit().putBoolean("allow_push", false).commit();
		push("RECEIVE", "title", "Kickoff moved", "message", "Noon");
		assertTrue(notifications.getAllNotifications().isEmpty());

		prefs().edit().putBoolean("allow_push", true).putBoolean("silent_notifications", false).commit();
		push("RECEIVE", "title", "Kickoff moved", "message", "Noon");
		assertEquals(Notification.DEFAULT_ALL, notifications.getAllNotifications().get(0).defaults);
	}

	@Test
	public void afterBootThePastTrialEndIsStoredAndAReminderOpensTheUpsellPageOfItsType() throws Exception {
		// The boot broadcast starts GetExpireDateService, which the test builds and creates by
		// hand, then waits until it stops itself.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle(0);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GetExpireDateService.class.getName(), started.getComponent().getClassName());
		final GetExpireDateService service = Robolectric.buildService(GetExpireDateService.class, started).create().get();
		waitFor("trial end", new Callable<Boolean>() {
			public Boolean call() {
				return shadowOf(service).isStoppedBySelf();
			}
		});
		// The trial server refuses: its end has passed, so it is stored and no reminder is set.
		long end = prefs().getLong("free_trial_end_date", 0);
		// A non-zero stored end earlier than now confirms that the past end date was saved.
		assertTrue(end != 0 && end < System.currentTimeMillis());
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// The intent a reminder alarm carries, delivered as the alarm would.
		app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("upsell_title", "Gameday Central")
				.putExtra("upsell_message", "Free trial expires in 5days").putExtra("upsell_message_type", 2));
		// The reminder shows the message as its notification text and passes upsell_message_type
		// on to the page, which picks its asset by that type.
		TestSupport.idle(0);
		Notification reminder = notifications.getNotification(0);
		assertEquals("Free trial expires in 5days", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(2, opened(reminder, FreeServiceNotificationActivity.class).getIntExtra("upsell_message_type", 0));
	}

	/** Delivers a push service broadcast as the system does and runs the service intent it starts. */
	private void push(String action, String... extras) {
		// The category is the app's package name, as push broadcasts carry. Extras come as name
		// and value pairs, so an odd count throws at extras[i + 1].
		Intent intent = new Intent(C2DM + action).addCategory(app.getPackageName());
		for (int i = 0; i < extras.length; i += 2) {
			intent.putExtra(extras[i], extras[i + 1]);
		}
		// The receiver is called directly and starts the service, which is built here and run on
		// this thread, so notifications and preference writes made directly are done when push()
		// returns.
		new GCMBroadcastReceiver().onReceive(app, intent);
		Intent started = shadowOf(app).getNextStartedService();
		Robolectric.buildService(GCMIntentService.class, started).create().get().onHandleIntent(started);
	}

	private static Intent opened(Notification notification, Class<?> screen) {
		// The notification's content intent is a PendingIntent, whose saved intent names the
		// screen it opens.
		Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return intent;
	}

	private FreeServiceNotificationActivity upsellPage(int type) {
		Intent intent = new Intent(app, FreeServiceNotificationActivity.class).putExtra("upsell_message_type", type);
		return Robolectric.buildActivity(FreeServiceNotificationActivity.class, intent).setup().get();
	}

	private static WebView webView(FreeServiceNotificationActivity page) {
		return (WebView) page.findViewById(R.id.webView);
	}

	private static void waitForRegistration(final String id) throws Exception {
		waitFor("registration " + id, new Callable<Boolean>() {
			public Boolean call() {
				// The backend maps the pushed id to the device id given in setUp.
				return "device-push".equals(backend("registeredDevice", id));
			}
		});
	}
}
