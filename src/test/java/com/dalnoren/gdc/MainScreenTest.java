/*
 * Robolectric tests drive the main screen and the screens it opens: the tabs and tile rows for
 * favourite teams, the ticker, the menu, the first-start and opt-in dialogs, editing and sending
 * favourites, tapping tiles, and the news setting. Each test seeds preferences through main() or
 * prefs(), builds an activity with Robolectric and, because fetches finish off the main thread,
 * polls with waitFor until the views or the backend show the result. Helpers such as rows, labels,
 * ticks and teams flatten views into strings, so one assertEquals checks a whole screen. setUp
 * loads the team list before each test, and drainTasks runs after it.
 */
package com.dalnoren.gdc;

import static com.dalnoren.gdc.TestSupport.backend;
import static com.dalnoren.gdc.TestSupport.idle;
import static com.dalnoren.gdc.TestSupport.prefs;
import static com.dalnoren.gdc.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import com.dalnoren.gdc.apis.GetFavoritesTask;
import com.dalnoren.gdc.apis.GetNewsTask;
import com.dalnoren.gdc.apis.GetTeamsTask;
import com.dalnoren.gdc.customviews.HorizontalListView;
import com.dalnoren.gdc.database.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Fragment tags under which MainActivity's fragment manager holds the first-start dialog and
	 * the email opt-in dialog; dialog() looks them up, and null means the dialog is not shown.
	 */
	private static final String FIRST = "fragment_first_time_dialog", OPT_IN = "fragment_edit_name_dialog";
	private static final String WATCH = "Watch: the best plays of the week";
	/**
	 * Expected rows() text for the first favourite's tab: each row title and a colon, then its
	 * tiles joined by a bar, with rows joined by semicolons.
	 */
	private static final String AUBURN = "News: Auburn News|Auburn Videos; Twitter: @AuburnGameday; Official Licensed Products: Auburn Gear";
	/**
	 * Built by replacing the team word, so the second favourite must have the same categories and
	 * tiles under its own name.
	 */
	private static final String LSU = AUBURN.replace("Auburn", "LSU");
	private Context app;

	@Before
	public void setUp() throws Exception {
		// This device id is the one the favourites test later reads back from the backend's stored
		// favourites.
		TestSupport.hostSetUp("device-x");
		app = RuntimeEnvironment.getApplication();
		// Fetches the team list and blocks for up to 20 seconds, so the tabs and the favourites
		// screen have teams to show; idle(0) then lets the work it posted settle.
		new GetTeamsTask(app).execute().get(20, SECONDS);
		idle(0);
	}

	/** The screens' background tasks end before the next test's database opens. */
	@After
	public void drainTasks() throws Exception {
		// An empty AsyncTask started with plain execute() joins the same serial queue as the
		// screens' tasks started that way, so get() returns only after the tasks queued ahead of
		// it have run; the 20-second bound turns a stuck task into a failure.
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute().get(20, SECONDS);
	}

	/** A tab per favourite with its tiles and ticker, Go to its news; tiles fetched at most hourly. */
	@Test
	public void mainScreenShowsEachFavouriteTeamsTilesTickerAndNews() throws Exception {
		// main() stores both teams as one comma-joined favourites string and marks the first start
		// as done, so one tab per team is expected and no first-start dialog appears.
		ActivityController<MainActivity> controller = main("Auburn Tigers,LSU Tigers");
		final MainActivity main = controller.get();
		// labels() joins the tab texts with spaces, so each tab shows a short name rather than the
		// stored full team name.
		assertEquals("Auburn LSU", labels(main));
		TextView ticker = (TextView) main.findViewById(R.id.ticker);
		// Newest first over the team's and NCAA's titles; the first turn shows row 1.
		assertEquals(asList("Auburn prepares for a night game on the road", WATCH), ticks(ticker, 2));
		// The tile rows load in the background, so this polls until the shown tab's rows match.
		waitRows(main, AUBURN);

		// Clicking the second tab's view switches both the ticker and the list to that team.
		tab(main, 1);
		// The other team's list, from row 1 again.
		assertEquals(asList("LSU names new starting safety", WATCH), ticks(ticker, 2));
		waitRows(main, LSU);
		// Go passes the selected tab's full team name as the "team" extra of the news list.
		main.findViewById(R.id.goButton).performClick();
		assertEquals("LSU Tigers", started(main, NewsListActivity.class).getStringExtra("team"));

		// Stored tiles within the hour; a refresh over an hour old fetches them anew.
		tab(main, 0);
		waitRows(main, AUBURN);
		assertEquals(1, feedRequests("Auburn+Tigers"));
		// Backdates the second team's last refresh by 3,601,000 ms, which is one second past an
		// hour. Switching back to that team must therefore fetch again, so its feed count goes
		// from 1 to 2.
		prefs().edit().putLong("LSU TigersLastRefresh", System.currentTimeMillis() - 3601000).commit();
		tab(main, 1);
		waitRows(main, LSU);
		assertEquals(2, feedRequests("LSU+Tigers"));

		// A row bound anew lets its old strip's rows go; leaving lets the rest go and stops the ticker.
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Row 0's strip adapter holds a cursor in its private mCursor, which is read by reflection
		// so it can be checked after the row is rebound.
		View row = list.getChildAt(0);
		Cursor replaced = TestSupport.field(((HorizontalListView) row.findViewById(R.id.list)).getAdapter(), "mCursor");
		// Binding position 0 into the same convert view gives the strip a new cursor, and the one
		// it replaced must be closed.
		list.getAdapter().getView(0, row, list);
		assertTrue(replaced.isClosed());
		Cursor shown = TestSupport.field(((HorizontalListView) row.findViewById(R.id.list)).getAdapter(), "mCursor");
		// The tabs fragment is fetched before destroy so that its executor can still be checked
		// once the activity is gone.
		Object tabsFragment = main.getSupportFragmentManager().findFragmentByTag("0");
		// Destroying the activity must close the cursor still on screen and shut down the
		// fragment's executor.
		controller.destroy();
		assertTrue(shown.isClosed());
		assertTrue(TestSupport.<ExecutorService>field(tabsFragment, "mExecutor").isShutdown());
	}

	/** The menu opens favourites, subscription, settings and a share chooser. */
	@Test
	public void menuOpensItsScreens() {
		MainActivity main = main("Auburn Tigers").get();
		// The add item opens the favourites screen on league index 0; the default of -1 makes a
		// missing extra fail.
		assertEquals(0, menu(main, R.id.menu_add, FavoriteTeamsActivity.class).getIntExtra("leagueIndex", -1));
		menu(main, R.id.menu_buy, InAppPurchaseActivity.class);
		menu(main, R.id.menu_settings, Settings2Activity.class);
		// A null screen makes started() expect a chooser and return the send intent inside it,
		// whose text must carry the app's store page address.
		assertTrue(menu(main, R.id.menu_share, null).getStringExtra(Intent.EXTRA_TEXT)
				.contains("https://play.google.com/store/apps/details?id=com.dalnoren.gdc"));
	}

	/** The first start asks for favourites; ten minutes on the screen bring the opt-in once. */
	@Test
	public void firstStartAndTenMinutesBringTheirDialogsOnce() throws Exception {
		// 599000 ms is one second short of ten minutes. This start must not yet show the opt-in;
		// the sleep of 1100 ms on this screen below is what the test relies on to pass 600000 ms
		// before the next start.
		prefs().edit().putLong("time_spent_on_main_activity", 599000).commit();
		// Built without main(), so first_time_main is unset and the first-start dialog shows.
		ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
		assertNull(dialog(first.get(), OPT_IN));
		AlertDialog dialog = (AlertDialog) dialog(first.get(), FIRST).getDialog();
		assertTrue(dialog.isShowing());
		// The positive button closes the dialog and starts the favourites screen, whose intent is
		// taken off the queue below.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle(0);
		assertFalse(dialog.isShowing());
		started(first.get(), FavoriteTeamsActivity.class);
		Thread.sleep(1100);
		first.pause().stop().destroy();

		// On the second start the first-start dialog must not return, and the opt-in must now be
		// showing.
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNull(dialog(main, FIRST));
		DialogFragment optIn = dialog(main, OPT_IN);
		assertTrue(optIn.getDialog().isShowing());
		EditText email = (EditText) optIn.getView().findViewById(R.id.emailEditText);
		View ok = optIn.getView().findViewById(R.id.okButton);
		ok.performClick();
		assertEquals("Email cannot be empty", ShadowToast.getTextOfLatestToast());
		email.setText("fan@sample");
		ok.performClick();
		assertEquals("Invalid email", ShadowToast.getTextOfLatestToast());
		assertTrue(optIn.getDialog().isShowing());
		email.setText("fan@sample.example");
		ok.performClick();
		assertEquals("You're in the game! Thanks for signing up.", ShadowToast.getTextOfLatestToast());
		// The accepted address is posted to the backend in the background, so the test polls its
		// optIns list.
		waitFor("opt-in", new Callable<Boolean>() {
			public Boolean call() {
				return !((List<?>) backend("optIns")).isEmpty();
			}
		});
		assertEquals(asList("fan@sample.example"), backend("optIns"));
		// After signing up the dialog is gone, and a freshly built main screen does not bring it
		// back either.
		assertNull(dialog(main, OPT_IN));
		assertNull(dialog(Robolectric.buildActivity(MainActivity.class).setup().get(), OPT_IN));
	}

	/** Favourites are toggled, sent on leaving, restored on a new install, and rebuild the tabs. */
	@Test
	public void favouritesAreToggledSentRestoredAndRebuildTheTabs() throws Exception {
		// The main screen is paused while the favourites screen is in front, as happens when the
		// favourites screen is opened from the menu.
		ActivityController<MainActivity> mainScreen = main("Auburn Tigers").pause();
		ActivityController<FavoriteTeamsActivity> screen = Robolectric.buildActivity(FavoriteTeamsActivity.class,
				new Intent(app, FavoriteTeamsActivity.class).putExtra("leagueIndex", 0)).setup();
		idle(0);
		ListView list = (ListView) screen.get().findViewById(android.R.id.list);
		// teams() marks checked rows with [x], so only the stored favourite starts checked among
		// the listed teams.
		assertEquals("Alabama Crimson Tide, [x] Auburn Tigers, Florida Gators, Georgia Bulldogs, LSU Tigers", teams(list));
		// Clicking the row at position 2 appends that team to the comma list and sets
		// changed_favorites, which the main screen reads when it resumes.
		list.performItemClick(list.getChildAt(2), 2, 2);
		assertEquals("Auburn Tigers,Florida Gators", prefs().getString("favorite_teams_0", ""));
		assertTrue(prefs().getBoolean("changed_favorites", false));
		// Clicking the checkbox itself, not the row, unchecks row 1 and removes its team from the
		// list.
		list.getChildAt(1).findViewById(R.id.checkBox).performClick();
		idle(0);
		assertEquals("Florida Gators", prefs().getString("favorite_teams_0", ""));
		assertEquals("Alabama Crimson Tide, Auburn Tigers, [x] Florida Gators, Georgia Bulldogs, LSU Tigers", teams(list));

		screen.get().findViewById(R.id.requestTeamButton).performClick();
		// The request-team button opens a chooser whose send intent is addressed to exactly one
		// recipient.
		assertEquals(1, started(screen.get(), null).getStringArrayExtra(Intent.EXTRA_EMAIL).length);

		// Leaving the favourites screen sends the list to the backend, which stores it under this
		// device id and the "NCAA" key.
		screen.pause().stop().destroy();
		waitFor("favourites sent", new Callable<Boolean>() {
			public Boolean call() {
				return "Florida Gators".equals(backend("favorites", "device-x", "NCAA"));
			}
		});
		// Because changed_favorites is set, resuming makes the main screen clear the flag, finish
		// and start itself again; the restarted screen has one tab for the remaining team.
		mainScreen.resume();
		assertTrue(mainScreen.get().isFinishing());
		assertFalse(prefs().getBoolean("changed_favorites", false));
		Intent restart = started(mainScreen.get(), MainActivity.class);
		assertEquals("Florida", labels(Robolectric.buildActivity(MainActivity.class, restart).setup().get()));

		// Clearing all preferences acts as a new install, and GetFavoritesTask writes the
		// backend's list back into favorite_teams_0.
		prefs().edit().clear().commit();
		new GetFavoritesTask(app).execute("NCAA").get(20, SECONDS);
		assertEquals("Florida Gators", prefs().getString("favorite_teams_0", ""));
	}

	/** A tile opens the browser for web links, the timeline for Twitter, else the article list. */
	@Test
	public void tilesOpenTheirScreens() throws Exception {
		MainActivity main = main("Auburn Tigers").get();
		waitRows(main, AUBURN);
		// tap(main, row, tile, screen): the second tile of the first row opens the article list
		// with the team, the source name and a feed URL built from the team id.
		assertExtras(tap(main, 0, 1, ArticleListActivity.class), "Auburn Videos",
				"http://api.sample.example/admin/videos/details.php?tid=Auburn+Tigers");
		// A Twitter tile opens the timeline screen with a URL that uses the handle without its @.
		assertExtras(tap(main, 1, 0, TwitterListActivity.class), "@AuburnGameday",
				"http://api.twitter.com/1/statuses/user_timeline.rss?screen_name=AuburnGameday");
		// With a null screen tap() returns the raw next intent, because a web link goes out as
		// ACTION_VIEW with the shop address as data.
		Intent web = tap(main, 2, 0, null);
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals("http://shop.sample.example/auburn-tigers", web.getDataString());
	}

	/** The three settings; show_ncaa off leaves NCAA's items out of the news lists. */
	@Test
	public void settingsShowNcaaOffDropsNcaaNews() throws Exception {
		// Loads the team's news and the league's news together, so the list holds items from both.
		new GetNewsTask(app).execute("Auburn Tigers", "NCAA").get(20, SECONDS);
		idle(0);
		// 7 items with the league's news included and 3 once show_ncaa is off, so 4 of the 7 come
		// from the league feed.
		assertEquals(7, newsList("Auburn Tigers"));
		Settings2Activity settings = Robolectric.buildActivity(Settings2Activity.class).setup().get();
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		StringBuilder keys = new StringBuilder();
		// Collects each preference key in screen order, each followed by a space, which explains
		// the trailing space in the expected string.
		for (int i = 0; i < fragment.getPreferenceScreen().getPreferenceCount(); i++) {
			keys.append(fragment.getPreferenceScreen().getPreference(i).getKey()).append(' ');
		}
		assertEquals("show_ncaa allow_push silent_notifications ", keys.toString());
		ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
		// Clicking the first preference row turns show_ncaa off.
		list.performItemClick(list.getChildAt(0), 0, 0);
		assertFalse(prefs().getBoolean("show_ncaa", true));
		assertEquals(3, newsList("Auburn Tigers"));
		// The titles query reads the same preference, so it drops the league's items just as the
		// news list does.
		assertEquals(3, DatabaseHelper.get(app).getNewsDbAdapter().getNewsTitles("Auburn Tigers", prefs()).getCount());
	}

	/**
	 * Polls until rows() renders exactly the expected string. rows() returns null while the list
	 * has no adapter, so the wait keeps going instead of throwing.
	 */
	private static void waitRows(final Activity main, final String expected) throws Exception {
		waitFor(expected, new Callable<Boolean>() {
			public Boolean call() {
				return expected.equals(rows(main));
			}
		});
	}

	/** The next n texts the ticker turns to. */
	private static List<String> ticks(final TextView ticker, final int n) throws Exception {
		// Starts from the text shown now, which is not counted, and appends each new text seen
		// while polling. For example, n=2 needs three entries and returns entries 1 and 2.
		final List<String> seen = new ArrayList<String>(asList(ticker.getText().toString()));
		waitFor("ticker", new Callable<Boolean>() {
			public Boolean call() {
				// Only a change from the last recorded text is added, so repeated polls of the
				// same text add nothing.
				if (!ticker.getText().toString().equals(seen.get(seen.size() - 1))) {
					seen.add(ticker.getText().toString());
				}
				return seen.size() > n;
			}
		});
		return seen.subList(1, n + 1);
	}

	private static void tab(MainActivity main, int index) throws Exception {
		tabs(main).getTabWidget().getChildTabViewAt(index).performClick();
	}

	/**
	 * Counts recorded backend requests ending in the feed path for this team id; tid is the
	 * URL-encoded name, with + for the space.
	 */
	private static int feedRequests(String tid) {
		int n = 0;
		for (Object request : (List<?>) backend("requests")) {
			n += request.toString().endsWith("/admin/feeds/details.php?tid=" + tid) ? 1 : 0;
		}
		return n;
	}

	private static Intent menu(MainActivity main, int id, Class<?> screen) {
		// Asserts that the activity handled the menu item before taking the intent it started.
		assertTrue(shadowOf(main).clickMenuItem(id));
		return started(main, screen);
	}

	/** The next started activity: that screen, or with none a chooser's intent. */
	private static Intent started(Activity activity, Class<?> screen) {
		// Each call removes one intent from the queue of started activities. If none is queued the
		// result is null and the next access throws.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (screen != null) {
			assertEquals(screen.getName(), intent.getComponent().getClassName());
			return intent;
		}
		// Without a screen the intent must be a chooser wrapping an ACTION_SEND intent, and the
		// inner intent is returned.
		assertEquals(Intent.ACTION_CHOOSER, intent.getAction());
		Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, inner.getAction());
		return inner;
	}

	private static DialogFragment dialog(MainActivity main, String tag) {
		return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Renders only the rows currently laid out as list children, each checked one prefixed with
	 * [x], joined by a comma and a space.
	 */
	private static String teams(ListView list) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			s.append(i == 0 ? "" : ", ").append(((CheckBox) row.findViewById(R.id.checkBox)).isChecked() ? "[x] " : "")
					.append(((TextView) row.findViewById(R.id.name)).getText());
		}
		return s.toString();
	}

	/** A finger's tap on a tile of a category row's strip. */
	private static Intent tap(Activity main, int row, int tile, Class<?> screen) throws Exception {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// setSelection scrolls the row into view and idle(0) lays it out. The child index is the
		// row minus the first visible position, because ListView children are only the visible
		// rows.
		list.setSelection(row);
		idle(0);
		HorizontalListView strip = (HorizontalListView) list.getChildAt(row - list.getFirstVisiblePosition()).findViewById(R.id.list);
		View view = strip.getChildAt(tile);
		// The touch point is the tile's centre; for example, a tile with left 200 and width 100 is
		// touched at x 250.
		float x = view.getLeft() + view.getWidth() / 2f, y = view.getTop() + view.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// A down and an up at one point, 50 ms apart, are sent to the strip, so its own touch
		// handling picks the tile under that point.
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		strip.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		return screen == null ? shadowOf(main).getNextStartedActivity() : started(main, screen);
	}

	private static void assertExtras(Intent intent, String sourceName, String url) {
		assertEquals("Auburn Tigers", intent.getStringExtra("team"));
		assertEquals(sourceName, intent.getStringExtra("sourceName"));
		assertEquals(url, intent.getStringExtra("url"));
	}

	/**
	 * Opens the news list for the team and returns its adapter's item count, so the counts before
	 * and after the setting change can be compared.
	 */
	private int newsList(String team) {
		NewsListActivity list = Robolectric.buildActivity(NewsListActivity.class,
				new Intent(app, NewsListActivity.class).putExtra("team", team)).setup().get();
		return ((ListView) list.findViewById(android.R.id.list)).getAdapter().getCount();
	}

	private static ActivityController<MainActivity> main(String favorites) {
		// Stores the favourites for league 0 and marks the first start as done, then builds the
		// main screen through setup().
		prefs().edit().putString("favorite_teams_0", favorites).putBoolean("first_time_main", false).commit();
		return Robolectric.buildActivity(MainActivity.class).setup();
	}

	private static TabHost tabs(MainActivity main) {
		// The TabHost sits in the view of the fragment tagged "0" in the main activity's support
		// fragment manager.
		return (TabHost) main.getSupportFragmentManager().findFragmentByTag("0").getView().findViewById(android.R.id.tabhost);
	}

	private static String labels(MainActivity main) {
		TabWidget tabs = tabs(main).getTabWidget();
		StringBuilder s = new StringBuilder();
		for (int t = 0; t < tabs.getTabCount(); t++) {
			s.append(t == 0 ? "" : " ").append(((TextView) tabs.getChildTabViewAt(t).findViewById(R.id.text)).getText());
		}
		return s.toString();
	}

	/** The category rows, "Title: tile|tile; ...", or null before they load. */
	private static String rows(Activity main) {
		ListView list = (ListView) main.findViewById(android.R.id.list);
		// Null rather than an exception while the list or its adapter is missing, which waitRows
		// treats as not ready yet.
		if (list == null || list.getAdapter() == null) {
			return null;
		}
		StringBuilder s = new StringBuilder();
		for (int r = 0; r < list.getAdapter().getCount(); r++) {
			// Builds each row fresh with no convert view, so every adapter row is rendered, not
			// only the visible ones; each tile appears through its item's toString.
			View row = list.getAdapter().getView(r, null, list);
			s.append(r == 0 ? "" : "; ").append(((TextView) row.findViewById(R.id.title)).getText()).append(":");
			ListAdapter tiles = ((HorizontalListView) row.findViewById(R.id.list)).getAdapter();
			for (int t = 0; t < tiles.getCount(); t++) {
				s.append(t == 0 ? " " : "|").append(tiles.getItem(t));
			}
		}
		return s.toString();
	}
}
