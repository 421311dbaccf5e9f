package com.dalnoren.gdc;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.android.vending.billing.StandInMarketBillingService;
import com.dalnoren.gdc.database.DatabaseHelper;

import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;

/**
 * What the tests share: the host's part (the store handed to bindService, the stub backend, the
 * main looper run while background threads work) and short reads of the app's data.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper every 50 ms until the condition holds; fails after 20 s. */
	public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			idle(50);
		}
		idle(0);
	}

	public static void idle(long ms) throws InterruptedException {
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A fresh stub backend record, the device's id and the stand-in store, as the start hands it in. */
	public static void hostSetUp(String deviceId) {
		backend("start");
		backend("reset");
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, deviceId);
		handInStore(new StandInMarketBillingService());
	}

	/**
	 * Calls a static method of the stub backend that the test JVM runs (surefire's listener
	 * started it outside the Robolectric sandbox, which would load a second copy of the class).
	 */
	public static Object backend(String method, Object... args) {
		try {
			for (java.lang.reflect.Method m : ClassLoader.getSystemClassLoader()
					.loadClass("com.dalnoren.gdc.stubbackend.StubBackend").getMethods()) {
				if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
					return m.invoke(null, args);
				}
			}
			throw new IllegalArgumentException(method);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void handInStore(IBinder store) {
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"), store);
	}

	public static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** A field of the app's own object, for what the screen doesn't show (an open cursor, a running ticker). */
	@SuppressWarnings("unchecked")
	public static <T> T field(Object owner, String name) throws Exception {
		java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(owner);
	}

	public static int count(String sql) {
		Cursor c = DatabaseHelper.get(RuntimeEnvironment.getApplication()).getTeamsDbAdapter().query(sql);
		int n = c.getCount();
		c.close();
		return n;
	}
}
