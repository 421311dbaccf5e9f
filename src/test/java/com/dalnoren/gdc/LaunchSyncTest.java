/*
 * Checks the splash's first-run sync and each sync task on its own. Tests seed the backend by
 * running tasks such as SendFavoritesTask, run the task under test with a 20 s limit, drain the
 * main looper so its main-thread callbacks finish, and then count rows with TestSupport.count or
 * read preferences. The teams, feeds and news tasks are checked for replacing rows per team or tag
 * rather than adding to them, and the feeds, news and article tasks for keeping the old rows and
 * returning false when the backend has nothing.
 */
package com.dalnoren.gdc;

import static com.dalnoren.gdc.TestSupport.count;
import static com.dalnoren.gdc.TestSupport.prefs;
import static com.dalnoren.gdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import com.dalnoren.gdc.apis.GetExpireDateService;
import com.dalnoren.gdc.apis.GetFeedsTask;
import com.dalnoren.gdc.apis.GetNewsTask;
import com.dalnoren.gdc.apis.GetTeamsTask;
import com.dalnoren.gdc.apis.GetTwitterTask;
import com.dalnoren.gdc.apis.SendFavoritesTask;
import com.dalnoren.gdc.apis.GetArticlesNewTask;
import com.dalnoren.gdc.database.DatabaseHelper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The first run through the splash, and the rules of the sync tasks against the stub backend.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchSyncTest {

	private static final String NEWS = "http://api.sample.example/admin/news/details.php?tid=";
	private Context app;

	@Before
	public void setUp() {
		TestSupport.hostSetUp("device-sync");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void firstRunSyncsThenOpensMainScreen() throws Exception {
		// Stores two favourites for this device on the backend, which the splash's first run is
		// expected to bring down.
		new SendFavoritesTask().execute("device-sync", "NCAA", "Auburn Tigers,LSU Tigers").get(20, TimeUnit.SECONDS);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		splashToMain(splash);
		// Five NCAA teams after the sync.
		assertEquals(5, count("select * from teams where league='NCAA'"));
		// The favourites land under favorite_teams_ plus the league tag, here 0, in the order they
		// were sent.
		assertEquals("Auburn Tigers,LSU Tigers", prefs().getString("favorite_teams_0", ""));
		assertTrue(prefs().getBoolean("get_favorites_done", false));
		// The splash also starts GetExpireDateService; the test then creates that service itself.
		Intent service = shadowOf(splash).getNextStartedService();
		assertEquals(GetExpireDateService.class.getName(), service.getComponent().getClassName());

		// The trial server refuses: its end has passed, so it is stored and no reminder is set.
		Robolectric.buildService(GetExpireDateService.class).create();
		waitFor("trial end", new Callable<Boolean>() {
			public Boolean call() {
				return prefs().getLong("free_trial_end_date", 0) != 0;
			}
		});
		assertTrue(prefs().getLong("free_trial_end_date", 0) < System.currentTimeMillis());
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// An end already in the past schedules no alarm.
		assertTrue(shadowOf(am).getScheduledAlarms().isEmpty());
	}

	@Test
	public void favoritesThatFailOnTheFirstRunAreFetchedOnALaterOne() throws Exception {
		new SendFavoritesTask().execute("device-sync", "NCAA", "LSU Tigers").get(20, TimeUnit.SECONDS);
		// With the backend down, the first run still reaches the main screen but leaves
		// get_favorites_done false and no favourites.
		TestSupport.backend("down", true);
		splashToMain();
		TestSupport.backend("down", false);
		assertFalse(prefs().getBoolean("get_favorites_done", false));
		assertEquals("", prefs().getString("favorite_teams_0", ""));
		// The flag still being false makes the next run ask for the favourites again.
		splashToMain();
		assertTrue(prefs().getBoolean("get_favorites_done", false));
		assertEquals("LSU Tigers", prefs().getString("favorite_teams_0", ""));
	}

	@Test
	public void aSplashTurnedWhileShownOpensTheMainScreenOnce() throws Exception {
		run(new GetTeamsTask(app));
		// Marks the teams as just refreshed and the favourites as done, so the splash has nothing
		// left to sync.
		prefs().edit().putLong("teams_last_refresh", System.currentTimeMillis()).putBoolean("get_favorites_done", true).commit();
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// Recreating during the splash leaves two instances that could each start the main screen.
		controller.recreate();
		splashToMain(controller.get());
		TestSupport.idle(300);
		// splashToMain took the one start, and 300 ms later no second one has appeared.
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void backOnTheSplashOpensNothing() throws Exception {
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back arrives before the splash hands over.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Two waits, 2.8 s in all, give a delayed hand-over time to show up; none must.
		TestSupport.idle(2600);
		TestSupport.idle(200);
		assertTrue(controller.get().isFinishing());
		assertNull(shadowOf(controller.get()).getNextStartedActivity());
	}

	@Test
	public void teamsAndTilesAreReplacedPerTeam() throws Exception {
		assertTrue(run(new GetTeamsTask(app)));
		// A second run replaces the teams: five rows, not ten.
		assertTrue(run(new GetTeamsTask(app)));
		assertEquals(5, count("select * from teams"));
		assertEquals("LSU", DatabaseHelper.get(app).getTeamsDbAdapter().getShortName("LSU Tigers"));

		assertTrue(run(new GetFeedsTask(app), "Florida Gators"));
		int tiles = count("select * from feeds where teamName='Florida Gators'");
		// Refreshing NCAA together with Florida leaves Florida's tile count unchanged, so tiles
		// are replaced per team.
		assertTrue(run(new GetFeedsTask(app), "NCAA", "Florida Gators"));
		assertEquals(tiles, count("select * from feeds where teamName='Florida Gators'"));
		// Of NCAA's tiles, exactly one has weblink set to yes.
		assertEquals(1, count("select * from feeds where teamName='NCAA' and weblink='yes'"));
		// A team the backend doesn't know keeps its rows and reports false.
		ContentValues tile = new ContentValues();
		tile.put("teamName", "Nobody");
		DatabaseHelper.get(app).getFeedsDbAdapter().insertRow(tile);
		// false for the unknown team, and its hand-inserted row survives.
		assertFalse(run(new GetFeedsTask(app), "Nobody"));
		assertEquals(1, count("select * from feeds where teamName='Nobody'"));
	}

	@Test
	public void newsIsReplacedPerTagAndAnEmptyFeedKeepsTheOldRows() throws Exception {
		assertTrue(run(new GetNewsTask(app), "Florida Gators", "NCAA"));
		int florida = count("select * from news where team='Florida Gators'");
		assertTrue(florida > 0);
		assertTrue(run(new GetNewsTask(app), "Florida Gators"));
		assertEquals(florida, count("select * from news where team='Florida Gators'"));
		// Each _ in LIKE matches one character, so this checks that every row has a yyyy-MM-dd
		// HH:mm:ss date, a news- id and a snippet with no tag in it.
		assertEquals(florida, count("select * from news where team='Florida Gators' and dateAdded like '____-__-__ __:__:__'"
				+ " and articleId like 'news-%' and descriptionSnippet not like '%<%'"));
		ContentValues item = new ContentValues();
		item.put("team", "Nobody");
		DatabaseHelper.get(app).getNewsDbAdapter().insertRow(item);
		// An empty answer leaves the single seeded row and returns false.
		assertFalse(run(new GetNewsTask(app), "Nobody"));
		assertEquals(1, count("select * from news where team='Nobody'"));
	}

	@Test
	public void twitterTimelineBringsTheNcaaNewsAlong() throws Exception {
		String timeline = "http://api.twitter.com/1/statuses/user_timeline.rss?screen_name=FloridaGameday";
		assertTrue(run(new GetTwitterTask(app), timeline));
		assertTrue(count("select * from twitter where feedUrl='" + timeline + "'") > 0);
		// The twitter task also stores the NCAA news feed under the news URL.
		assertTrue(count("select * from twitter where feedUrl='" + NEWS + "NCAA'") > 0);
		// The stored tweets carry dates, per feedHasDates.
		assertTrue(DatabaseHelper.get(app).getTwitterDbAdapter().feedHasDates(timeline));
	}

	@Test
	public void aFailingArticleFeedKeepsItsRowsWithTheToast() throws Exception {
		String feed = NEWS + "Auburn+Tigers";
		assertTrue(run(new GetArticlesNewTask(app), feed));
		int auburn = count("select * from articles where feedUrl='" + feed + "'");
		// Fetching a team's news feed also stores the NCAA feed.
		assertTrue(auburn > 0 && count("select * from articles where feedUrl='" + NEWS + "NCAA'") > 0);
		String gone = "http://api.sample.example/admin/videos/details.php?tid=Nobody";
		ContentValues article = new ContentValues();
		article.put("feedUrl", gone);
		DatabaseHelper.get(app).getArticlesDbAdapter().insertRow(article);
		// The failing feed returns false, shows the no-articles toast and keeps its one row.
		assertFalse(run(new GetArticlesNewTask(app), gone));
		assertEquals("Currently, there are no articles in this feed.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, count("select * from articles where feedUrl='" + gone + "'"));
	}

	private static void splashToMain() throws Exception {
		splashToMain(Robolectric.buildActivity(SplashActivity.class).setup().get());
	}

	private static void splashToMain(final SplashActivity splash) throws Exception {
		waitFor("main screen", new Callable<Boolean>() {
			public Boolean call() {
				// The splash finishing is the sign it has handed over; the next assertion reads
				// what it started.
				return splash.isFinishing();
			}
		});
		assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
	}

	private static Boolean run(AsyncTask<String, ?, Boolean> task, String... params) throws Exception {
		// get waits at most 20 s for doInBackground's result, but onPostExecute is posted to the
		// main looper, so idle(0) runs it before the test looks at its effects.
		Boolean result = task.execute(params).get(20, TimeUnit.SECONDS);
		TestSupport.idle(0);
		// A null result fails here, so callers can unbox it.
		assertNotNull(result);
		return result;
	}

	private static Boolean run(GetTeamsTask task) throws Exception {
		// GetTeamsTask runs with no parameters, and this variant returns its result without the
		// null check.
		Boolean result = task.execute().get(20, TimeUnit.SECONDS);
		TestSupport.idle(0);
		return result;
	}
}
