/*
 * Boots the app as a device launch would and prints a plain-text account of the main screen. The
 * launcher activity is resolved from the manifest instead of being named, the splash is driven
 * until it starts its successor, and that successor is built from the very intent. The main looper
 * is then drained in 100 ms steps until the tile rows and the ticker have content. The printout
 * covers the title, the tabs, the ticker, the tile rows and any open dialog, and the window is
 * then drawn into a PNG.
 */
package com.dalnoren.gdc;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.android.vending.billing.StandInMarketBillingService;
import com.dalnoren.gdc.customviews.HorizontalListView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start: does the host's part and no more. With the stub backend up (surefire's listener), it
 * hands the stand-in store to bindService, starts the launcher activity of the manifest, lets the
 * splash hand over to the main screen as the app does, waits for the app's syncs, then prints what
 * the main screen shows and writes a screenshot to target/launch-main.png.
 * Run: mvn -B test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launch {

	@Test
	public void start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Any bindService call for this component name receives the given service object instead
		// of one from the store app.
		shadowOf(app).setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "com.android.vending.billing.MarketBillingService"),
				new StandInMarketBillingService());

		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(launcher, 0);
		// The first launcher match is taken; setClassName makes the intent explicit for that
		// activity.
		launcher.setClassName(app, found.get(0).activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> splashClass = (Class<? extends Activity>) Class.forName(found.get(0).activityInfo.name);
		Activity splash = Robolectric.buildActivity(splashClass, launcher).setup().get();
		System.out.println("Launched " + splashClass.getSimpleName());

		Intent next = null;
		// Up to 300 passes of 100 ms, 30 s in all, for the splash to start its successor; next
		// stays null if it never does.
		for (int i = 0; i < 300 && next == null; i++) {
			idle(100);
			next = shadowOf(splash).getNextStartedActivity();
		}
		@SuppressWarnings("unchecked")
		Class<? extends Activity> mainClass = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
		// The successor is built from the intent the splash sent, so it sees the same extras.
		SherlockFragmentActivity main = (SherlockFragmentActivity) Robolectric.buildActivity(mainClass, next).setup().get();

		ListView rows = null;
		TextView ticker = (TextView) main.findViewById(R.id.ticker);
		// Waits for the tiles and the first ticker text (the ticker turns every 2.5 s).
		for (int i = 0; i < 300 && (rows == null || rows.getAdapter() == null || ticker.getText().length() == 0); i++) {
			idle(100);
			rows = findRows(main.getWindow().getDecorView());
		}

		System.out.println("== " + mainClass.getSimpleName() + " ==");
		// The title is printed with whether DISPLAY_SHOW_TITLE is set, since a title can be set
		// and still hidden.
		System.out.println("Action bar title: " + main.getSupportActionBar().getTitle() + " (shown: "
				+ ((main.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_SHOW_TITLE) != 0) + ")");
		// The team tabs are TeamsTabsFragment's, which LeagueTabsFragment adds under the tag "0".
		TabHost tabs = (TabHost) main.getSupportFragmentManager().findFragmentByTag("0").getView()
				.findViewById(android.R.id.tabhost);
		StringBuilder labels = new StringBuilder();
		for (int t = 0; t < tabs.getTabWidget().getTabCount(); t++) {
			TextView label = (TextView) tabs.getTabWidget().getChildTabViewAt(t).findViewById(R.id.text);
			// The current tab is printed in brackets.
			labels.append(t == tabs.getCurrentTab() ? "[" + label.getText() + "] " : label.getText() + " ");
		}
		System.out.println("Tabs: " + labels.toString().trim());
		System.out.println("Ticker: " + ticker.getText());
		// With no list found after the wait, the tile rows are skipped.
		ListAdapter categories = rows == null ? null : rows.getAdapter();
		for (int r = 0; categories != null && r < categories.getCount(); r++) {
			View row = categories.getView(r, null, rows);
			// Each category row holds its own horizontal tile list; its items are printed joined
			// by bars.
			ListAdapter tiles = ((HorizontalListView) row.findViewById(R.id.list)).getAdapter();
			StringBuilder line = new StringBuilder(((TextView) row.findViewById(R.id.title)).getText() + ":");
			for (int t = 0; t < tiles.getCount(); t++) {
				line.append(t == 0 ? " " : " | ").append(tiles.getItem(t));
			}
			System.out.println("  " + line);
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " - " + shadowOf(dialog).getMessage());
		}

		View decor = main.getWindow().getDecorView();
		// createBitmap needs a positive size, so a window that has no size yet still gives a 1 by
		// 1 image.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/launch-main.png");
		FileOutputStream out = new FileOutputStream(png);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	private static void idle(long ms) throws InterruptedException {
		// The sleep lets background threads progress; idle then runs whatever they posted to the
		// main looper.
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Depth-first search for the first ListView with the id android.R.id.list; null when the tree
	 * has none.
	 */
	private static ListView findRows(View view) {
		if (view instanceof ListView && view.getId() == android.R.id.list) {
			return (ListView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView found = findRows(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
