/*
 * Drives the feed screens end to end under Robolectric after TestSupport.hostSetUp with the device
 * id "device-feeds". Each test starts a list activity with the extras the tiles send, waits for
 * its rows, taps one and builds the detail activity from the intent that tap started. Assertions
 * read the rendered HTML from the web view shadows, the share text from ActionBarSherlock's
 * chooser model and started intents from the activity shadows. The helpers drain the main looper
 * after each action, so any work posted by background tasks has run before anything is checked.
 */
package com.dalnoren.gdc;

import static com.dalnoren.gdc.TestSupport.idle;
import static com.dalnoren.gdc.TestSupport.prefs;
import static com.dalnoren.gdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.actionbarsherlock.widget.ShareActionProvider;
import com.dalnoren.gdc.apis.GetNewsTask;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The article, twitter and news lists, their pagers (share, video links) and the tablet panes.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedScreensTest {

	/**
	 * The news and video feed URLs end with tid=, and a team name is appended with its spaces
	 * written as plus signs.
	 */
	private static final String NEWS = "http://api.sample.example/admin/news/details.php?tid=";
	private static final String VIDEOS = "http://api.sample.example/admin/videos/details.php?tid=";
	private static final String TIMELINE = "http://api.twitter.com/1/statuses/user_timeline.rss?screen_name=FloridaGameday";
	/**
	 * The link the Watch article carries; its last path segment is the id that
	 * assertVideoLinkFollowsTheYouTubeApp expects as video_id.
	 */
	private static final String VIDEO = "http://gameday-central/youtube/Xg7bQ2kLm4A";
	private static final String WATCH = "Watch: the best plays of the week";
	private Application app;

	@Before
	public void setUp() {
		TestSupport.hostSetUp("device-feeds");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void newsTileListsTeamAndNcaaNewestFirstAndOpensThePagerOnTheTappedArticle() throws Exception {
		ArticleListActivity screen = open(ArticleListActivity.class, feed(ArticleListActivity.class, NEWS + "Auburn+Tigers"));
		ListView rows = list(screen);
		assertEquals("Auburn Tigers - Auburn News", screen.getSupportActionBar().getTitle());
		// Seven rows with show_ncaa left unset: the team's news together with the NCAA news,
		// newest first; with show_ncaa off the second test gets three.
		assertEquals(7, rows.getCount());
		assertEquals("Top 25 poll shake-up after a wild Saturday", rows.getAdapter().getItem(0));
		assertEquals("Auburn prepares for a night game on the road", rows.getAdapter().getItem(1));

		// The first tap ever also opens the one-time video notice; a later tap does not.
		int watch = tap(rows, WATCH);
		List<Intent> started = started(screen);
		// One tap made two starts: the detail pager, then GeneralActivity for the notice;
		// started() hands them back in start order.
		assertEquals(2, started.size());
		Intent detail = started.get(0);
		assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(GeneralActivity.class.getName(), started.get(1).getComponent().getClassName());
		tap(rows, WATCH);
		// started() drained the earlier intents, so this count covers the second tap alone.
		assertEquals(1, started(screen).size());

		// The detail activity is built from the very intent the list sent, so it gets the same
		// extras and the tapped position.
		ArticleDetailActivity pagerScreen = Robolectric.buildActivity(ArticleDetailActivity.class, detail).setup().get();
		idle(0);
		assertEquals("Auburn News", pagerScreen.getSupportActionBar().getTitle());
		ViewPager pager = pager(pagerScreen);
		// The pager opens on the row index tap returned, which shows the position travels through
		// the intent.
		assertEquals(watch, pager.getCurrentItem());
		WebView page = page(pager, WATCH);
		assertTrue(html(page).contains("<a href=\"" + VIDEO + "\">"));
		// The share action sends the article title, a dash and its link.
		assertTrue(shared().matches(WATCH + " - http.+"));
		assertVideoLinkFollowsTheYouTubeApp(pagerScreen, page);
	}

	@Test
	public void articleFeedsAreFetchedAtMostEveryThreeMinutesAndAnEmptyFeedClosesTheScreen() throws Exception {
		String videos = VIDEOS + "Auburn+Tigers";
		ListView rows = list(open(ArticleListActivity.class, feed(ArticleListActivity.class, videos)));
		assertEquals(2, rows.getCount());
		assertEquals("Auburn practice report", rows.getAdapter().getItem(0));
		// fetches counts the backend requests for this feed, one so far.
		assertEquals(1, fetches(videos));
		assertEquals(2, list(open(ArticleListActivity.class, feed(ArticleListActivity.class, videos))).getCount());
		// A second open within three minutes reuses the stored rows, so the count stays at one.
		assertEquals(1, fetches(videos));
		// Backdates the feed's LastRefresh key by 181000 ms, which is 3 min 1 s and just past the
		// limit, so the next open fetches again.
		prefs().edit().putLong(videos + "LastRefresh", System.currentTimeMillis() - 181000).commit();
		open(ArticleListActivity.class, feed(ArticleListActivity.class, videos));
		assertEquals(2, fetches(videos));

		// With show_ncaa off the news tile lists the team's news only.
		prefs().edit().putBoolean("show_ncaa", false).commit();
		assertEquals(3, list(open(ArticleListActivity.class, feed(ArticleListActivity.class, NEWS + "Auburn+Tigers"))).getCount());

		Activity empty = open(ArticleListActivity.class, feed(ArticleListActivity.class, VIDEOS + "Nobody"));
		// A feed with no articles finishes the screen instead of showing an empty list.
		assertTrue(empty.isFinishing());
		assertEquals("Currently, there are no articles in this feed.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void twitterTimelineListsAndOpensThePagerOnTheTweet() throws Exception {
		TwitterListActivity screen = open(TwitterListActivity.class, feed(TwitterListActivity.class, TIMELINE));
		ListView rows = list(screen);
		// Eight tweets; getItem returns the row text, the handle followed by the tweet.
		assertEquals(8, rows.getCount());
		assertEquals("FloridaGameday: QB is back at practice http://t.co/uf1", rows.getAdapter().getItem(1));
		// tap matches by prefix, so the handle and the first word are enough to pick this tweet.
		int tweet = tap(rows, "FloridaGameday: Homecoming");
		Intent detail = started(screen).get(0);
		assertEquals(TwitterDetailActivity.class.getName(), detail.getComponent().getClassName());

		ActivityController<TwitterDetailActivity> controller = Robolectric.buildActivity(TwitterDetailActivity.class, detail).setup();
		TwitterDetailActivity pagerScreen = controller.get();
		idle(0);
		ViewPager pager = pager(pagerScreen);
		assertEquals(tweet, pager.getCurrentItem());
		// The share text ends with the tweet's status URL, built from the handle and the tweet id.
		String status = "https://twitter.com/FloridaGameday/status/900000000000000402";
		WebView page = page(pager, "Homecoming sold out");
		// Links inside the tweet are rendered as anchors in the page.
		assertTrue(html(page).contains("<a href=\"http://t.co/uf2\">"));
		assertEquals("FloridaGameday: Homecoming sold out http://t.co/uf2 - " + status, shared());
		// With YouTube installed beforehand, following the video link starts the player at once,
		// with no store intent.
		installYouTube();
		assertEquals("Xg7bQ2kLm4A", follow(pagerScreen, page).getStringExtra("video_id"));

		// Swiped on and turned, it shares the tweet it shows; each view's rows are let go with it.
		pager.setCurrentItem(tweet + 1);
		// Keeps the adapter's cursor from before the turn, to check that recreate closes it.
		Cursor before = TestSupport.field(pager.getAdapter(), "cursor");
		controller.recreate();
		idle(0);
		assertTrue(before.isClosed());
		// The recreated pager restores the swiped position rather than the one in the intent.
		assertEquals(tweet + 1, pager(controller.get()).getCurrentItem());
		// rows belongs to the list screen, which keeps the same order, so row tweet+1 is the tweet
		// now shown.
		assertTrue(shared().startsWith(rows.getAdapter().getItem(tweet + 1) + " - "));
		Cursor shown = TestSupport.field(pager(controller.get()).getAdapter(), "cursor");
		controller.destroy();
		// Destroying the activity also closes the cursor of the adapter that replaced the first
		// one.
		assertTrue(shown.isClosed());
	}

	@Test
	public void newsWithoutAccessShowsTheSnippetSignUpAndTheInterstitialFromTheEighthView() throws Exception {
		// openNews starts user_activity_count at 7, so opening the tapped article is view eight.
		NewsDetailActivity pagerScreen = openNews(7);
		ViewPager pager = pager(pagerScreen);
		// tap found the article at row 1, and the pager opened there.
		assertEquals(1, pager.getCurrentItem());
		WebView page = page(pager, "Florida quarterback back at practice");
		assertTrue(html(page).contains("He took snaps with the first team on Tuesday."));
		// Without access the page shows the snippet, which drops images, rather than the full
		// article.
		assertFalse(html(page).contains("<img"));
		// The ad server is not there: both banners stay empty.
		assertEquals(3, html(page).split("<p align=\"center\"></p>", -1).length);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Gameday Central allows you to customize"));
		// The eighth view triggers an interstitial fetch, detected through the ad SDK's log tag.
		assertTrue(fetchedInterstitial());

		View signUp = pagerScreen.findViewById(R.id.signupButton);
		assertEquals(View.VISIBLE, signUp.getVisibility());
		// The sign-up button opens the in-app purchase screen.
		signUp.performClick();
		assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(pagerScreen).getNextStartedActivity().getComponent().getClassName());

		pager.setCurrentItem(2);
		idle(0);
		// Swiping to page 2 is view nine: each page shown adds one to the count.
		assertEquals(9, prefs().getInt("user_activity_count", 0));
		// The Watch article's page, loaded by now, routes its video link the same way without
		// access.
		assertVideoLinkFollowsTheYouTubeApp(pagerScreen, page(pager, WATCH));
	}

	@Test
	@Config(qualifiers = "large-land")
	public void onLargeScreensTheListAndThePaneStandSideBySide() throws Exception {
		// Under the large-land qualifier the list screen hosts the detail pager itself.
		final TwitterListActivity screen = open(TwitterListActivity.class, feed(TwitterListActivity.class, TIMELINE));
		// The pane appears only after the list loads, so the test waits for the pager view to
		// exist.
		waitFor("detail pane", new Callable<Boolean>() {
			public Boolean call() {
				return screen.findViewById(R.id.viewPager) != null;
			}
		});
		ListView rows = list(screen);
		ViewPager pager = pager(screen);
		assertEquals(0, pager.getCurrentItem());
		// Without any tap, the first row is checked and shown in the pane.
		assertEquals(0, rows.getCheckedItemPosition());
		// GeneralActivity, the notice, was started; the null check after it shows no detail
		// activity was.
		assertEquals(GeneralActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(screen).getNextStartedActivity());

		tap(rows, "FloridaGameday: Homecoming");
		// On a large screen a tap moves the pager to the checked row instead of starting a detail
		// activity.
		assertEquals(rows.getCheckedItemPosition(), pager.getCurrentItem());
		assertNull(shadowOf(screen).getNextStartedActivity());
		pager.setCurrentItem(6);
		idle(0);
		// Swiping the pager checks the matching row, the same link in the other direction.
		assertEquals(6, rows.getCheckedItemPosition());
	}

	// ---- the screens as the app starts them

	private Intent feed(Class<? extends Activity> type, String url) {
		// The extras the tiles send: the team, the source name used in the titles, and the feed
		// URL.
		return new Intent(app, type).putExtra("team", "Auburn Tigers").putExtra("sourceName", "Auburn News").putExtra("url", url);
	}

	/** Starts a list screen; waits until its list has an adapter or the screen closes. */
	private static <T extends Activity> T open(Class<T> type, Intent intent) throws Exception {
		// setup takes the activity through create, start and resume; the rows arrive later from a
		// background task.
		final T screen = Robolectric.buildActivity(type, intent).setup().get();
		waitFor("list", new Callable<Boolean>() {
			public Boolean call() {
				// A closing screen ends the wait too, which the empty-feed case needs.
				return screen.isFinishing() || list(screen).getAdapter() != null;
			}
		});
		return screen;
	}

	/** Florida's news list as the Go button opens it, a tap on its second row, and that row's pager. */
	private NewsDetailActivity openNews(int views) throws Exception {
		// Loads Florida's and NCAA's news into the database first, so the list has rows to show.
		assertTrue(new GetNewsTask(app).execute("Florida Gators", "NCAA").get(20, TimeUnit.SECONDS));
		// Sets the view count the pager starts from.
		prefs().edit().putInt("user_activity_count", views).commit();
		NewsListActivity screen = open(NewsListActivity.class, new Intent(app, NewsListActivity.class).putExtra("team", "Florida Gators"));
		ListView rows = list(screen);
		assertEquals(8, rows.getCount());
		assertEquals("Top 25 poll shake-up after a wild Saturday", rows.getAdapter().getItem(0));
		assertEquals(1, tap(rows, "Florida quarterback back at practice"));
		Intent detail = started(screen).get(0);
		assertEquals(NewsDetailActivity.class.getName(), detail.getComponent().getClassName());
		final NewsDetailActivity pagerScreen = Robolectric.buildActivity(NewsDetailActivity.class, detail).setup().get();
		// The news pager gets its adapter asynchronously, so the wait is on the adapter, not on
		// the view.
		waitFor("news pager", new Callable<Boolean>() {
			public Boolean call() {
				return pager(pagerScreen).getAdapter() != null;
			}
		});
		assertEquals("Breaking News!", pagerScreen.getSupportActionBar().getTitle());
		return pagerScreen;
	}

	private static ListView list(Activity screen) {
		return (ListView) screen.findViewById(android.R.id.list);
	}

	/** Taps the first row whose title starts with the text; returns its position. */
	private static int tap(ListView rows, String title) throws Exception {
		for (int i = 0; i < rows.getCount(); i++) {
			// String.valueOf keeps a null item from throwing.
			if (String.valueOf(rows.getAdapter().getItem(i)).startsWith(title)) {
				// performItemClick needs a row view; a fresh one from the adapter serves.
				rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, rows.getAdapter().getItemId(i));
				// Runs the work the click posted before the caller looks.
				idle(0);
				return i;
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** The activities the screen started since the last look, in order. */
	private static List<Intent> started(Activity screen) {
		List<Intent> started = new ArrayList<Intent>();
		// Each call takes one intent off the shadow, and the loop stops at null, so a later call
		// sees only newer starts.
		for (Intent i = shadowOf(screen).getNextStartedActivity(); i != null; i = shadowOf(screen).getNextStartedActivity()) {
			// Each intent goes in front of those already taken, reversing the order the shadow
			// returns them in.
			started.add(0, i);
		}
		return started;
	}

	private static ViewPager pager(Activity screen) {
		return (ViewPager) screen.findViewById(R.id.viewPager);
	}

	/** The web view of the pager's page whose HTML contains the text. */
	private static WebView page(ViewPager pager, String text) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Walks the pages the pager has created, which can be more than the one on screen;
			// each is expected to hold a webView.
			WebView page = (WebView) pager.getChildAt(i).findViewById(R.id.webView);
			if (html(page).contains(text)) {
				return page;
			}
		}
		throw new AssertionError("no page shows " + text);
	}

	private static String html(WebView page) {
		// The shadow keeps the data last passed to loadDataWithBaseURL, which is how the pages
		// render.
		return shadowOf(page).getLastLoadDataWithBaseURL().data;
	}

	/** The text the share action of the pager on screen sends. */
	private String shared() throws Exception {
		// ActivityChooserModel is not public outside its package, so its methods are looked up by
		// name and made accessible before invoke.
		Class<?> model = Class.forName("com.actionbarsherlock.widget.ActivityChooserModel");
		java.lang.reflect.Method get = model.getMethod("get", Context.class, String.class);
		java.lang.reflect.Method intent = model.getMethod("getIntent");
		get.setAccessible(true);
		intent.setAccessible(true);
		// get is static, hence the null receiver; the share action provider keeps its model under
		// the default history file name.
		Object chooser = get.invoke(null, app, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME);
		return ((Intent) intent.invoke(chooser)).getStringExtra(Intent.EXTRA_TEXT);
	}

	// ---- video links and the interstitial

	private void assertVideoLinkFollowsTheYouTubeApp(Activity screen, WebView page) {
		// Without the YouTube app, the link opens the store page and a toast asks for the update.
		Intent store = follow(screen, page);
		assertEquals("market://details?id=com.google.android.youtube", store.getDataString());
		assertEquals(app.getString(R.string.udpateYoutubeApp), ShadowToast.getTextOfLatestToast());
		installYouTube();
		Intent player = follow(screen, page);
		// Once the package is installed, the same link starts the standalone player with the video
		// id.
		assertEquals(YouTubeStandalonePlayer.ACTION_START_VIDEO, player.getAction());
		assertEquals("Xg7bQ2kLm4A", player.getStringExtra("video_id"));
	}

	private static Intent follow(Activity screen, WebView page) {
		// true means the web view client took the link instead of loading it, and the intent it
		// started shows what it did.
		assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, VIDEO));
		return shadowOf(screen).getNextStartedActivity();
	}

	private void installYouTube() {
		PackageInfo youTube = new PackageInfo();
		youTube.packageName = "com.google.android.youtube";
		// Registers the package with the shadow package manager so the app sees YouTube installed.
		shadowOf(app.getPackageManager()).installPackage(youTube);
	}

	private static boolean fetchedInterstitial() {
		// The interstitial SDK logs under AdSdk, and a message starting with fetch marks a
		// request.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AdSdk")) {
			if (item.msg.startsWith("fetch")) {
				return true;
			}
		}
		return false;
	}

	private static int fetches(String url) {
		int n = 0;
		for (Object request : (java.util.List<?>) TestSupport.backend("requests")) {
			// Compares without the host: for VIDEOS plus Auburn+Tigers the suffix is
			// /admin/videos/details.php?tid=Auburn+Tigers, and each request ending with it counts
			// once.
			n += request.toString().endsWith(url.substring("http://api.sample.example".length())) ? 1 : 0;
		}
		return n;
	}
}
