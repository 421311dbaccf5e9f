/*
 * Robolectric tests of the in-app purchase screen against a Store subclass handed to the app
 * through TestSupport.handInStore. A Store either returns its base class's answers or, when it
 * pays, turns each purchase request into a completed purchase. Each test builds
 * InAppPurchaseActivity, waits with rows() until the three catalogue rows are laid out, checks
 * whether their Buy buttons are enabled, and then reads the billing requests the store recorded.
 * The paying case goes on to fetch news and checks that the detail screen shows the story with no
 * sign-up button. shownStory is also used by PushTest to read a story pager's HTML.
 */
package com.dalnoren.gdc;

import static com.dalnoren.gdc.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.android.vending.billing.StandInMarketBillingService;
import com.dalnoren.gdc.apis.GetNewsTask;
import com.dalnoren.gdc.billing.PurchaseDatabase;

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

/**
 * The purchase screen against the stand-in store and against a store that takes the money.
 */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

	/** The stand-in's answers, recorded; a paying store answers a purchase with the bought item. */
	static class Store extends StandInMarketBillingService {
		/**
		 * Every request bundle, in arrival order, so the tests read the last entry to see what a
		 * Buy click sent.
		 */
		final List<Bundle> requests = new ArrayList<Bundle>();
		final boolean pays;

		Store(boolean pays) {
			this.pays = pays;
		}

		@Override
		public Bundle sendBillingRequest(Bundle request) {
			requests.add(request);
			// The base class answers first. A paying store then overwrites the code, purchase
			// state, order id and time, so the app records a completed purchase.
			Bundle answer = super.sendBillingRequest(request);
			if (pays && REQUEST_PURCHASE.equals(request.getString(BILLING_REQUEST))) {
				answer.putInt(RESPONSE_CODE, RESULT_OK);
				answer.putInt(PURCHASE_STATE, PURCHASE_STATE_PURCHASED);
				answer.putString(ORDER_ID, "order-1");
				answer.putLong(PURCHASE_TIME, 1000L);
			}
			return answer;
		}

		/**
		 * Counts the recorded requests whose BILLING_REQUEST equals the given method name.
		 */
		int count(String method) {
			int n = 0;
			for (Bundle b : requests) {
				n += method.equals(b.getString(BILLING_REQUEST)) ? 1 : 0;
			}
			return n;
		}
	}

	private Context app;

	@Before
	public void setUp() {
		TestSupport.hostSetUp("device-buy");
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void theStandInStoreSellsNothingAndIsAskedToRestoreOnce() throws Exception {
		Store store = new Store(false);
		// Handed in before the screen is built, because building it already sends the restore
		// request counted below.
		TestSupport.handInStore(store);
		InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
		assertEquals(1, store.count("RESTORE_TRANSACTIONS"));
		// Row 1's Buy sends a subscription request, but the base answer holds no purchase. No
		// subscription is stored, and rows(screen, true) then confirms that every button is still
		// enabled.
		rows(screen, true).getChildAt(1).findViewById(R.id.buyButton).performClick();
		TestSupport.idle(0);
		Bundle last = store.requests.get(store.requests.size() - 1);
		assertEquals("REQUEST_PURCHASE", last.getString("BILLING_REQUEST"));
		assertEquals("ncaa_sub12_1", last.getString("ITEM_ID"));
		assertEquals("subs", last.getString("ITEM_TYPE"));
		assertFalse(PurchaseDatabase.hasNcaaSubscription(app));
		rows(screen, true);
		// The answered restore is remembered: the screen opened again asks for none.
		Robolectric.buildActivity(InAppPurchaseActivity.class).setup();
		TestSupport.idle(0);
		assertEquals(1, store.count("RESTORE_TRANSACTIONS"));
	}

	@Test
	public void aPaidSubscriptionDisablesBuyingAndShowsTheFullStory() throws Exception {
		Store store = new Store(true);
		TestSupport.handInStore(store);
		InAppPurchaseActivity screen = Robolectric.buildActivity(InAppPurchaseActivity.class).setup().get();
		// With a paying store, row 0's purchase stores the subscription, after which rows(screen,
		// false) expects every Buy button to be disabled.
		rows(screen, true).getChildAt(0).findViewById(R.id.buyButton).performClick();
		TestSupport.idle(0);
		assertEquals("ncaa_sub1", store.requests.get(store.requests.size() - 1).getString("ITEM_ID"));
		assertTrue(PurchaseDatabase.hasNcaaSubscription(app));
		rows(screen, false);

		// The league news fetch must report success, which gives the detail screen a stored
		// article to load.
		assertTrue(new GetNewsTask(app).execute("NCAA").get(20, TimeUnit.SECONDS));
		// The detail screen takes an SQL query and a position within its result, here the first
		// row for that article id.
		Intent intent = new Intent(app, NewsDetailActivity.class).putExtra("position", 0)
				.putExtra("query", "select * from news where articleId='news-ncaa-1'");
		NewsDetailActivity detail = Robolectric.buildActivity(NewsDetailActivity.class, intent).setup().get();
		String page = shownStory(detail);
		assertTrue(page, page.contains("Top 25 poll shake-up") && page.contains("<img src=\"http://img.sample.example/news/ncaa-poll.jpg\""));
		assertEquals(View.GONE, detail.findViewById(R.id.signupButton).getVisibility());
	}

	/** The catalog's three rows once laid out, checking that every Buy button is enabled or not. */
	private static ListView rows(InAppPurchaseActivity screen, final boolean enabled) throws Exception {
		// The catalogue fragment is held under android.R.id.content. Its rows exist only once the
		// list is laid out, so the check polls for three children.
		final ListView list = ((InAppPurchaseFragment) screen.getSupportFragmentManager()
				.findFragmentById(android.R.id.content)).getListView();
		waitFor("catalog rows", new Callable<Boolean>() {
			public Boolean call() {
				return list.getChildCount() == 3;
			}
		});
		for (int i = 0; i < 3; i++) {
			assertEquals("row " + i, enabled, list.getChildAt(i).findViewById(R.id.buyButton).isEnabled());
		}
		return list;
	}

	/** The HTML of the story NewsDetailFragment's pager shows. */
	static String shownStory(final Activity screen) throws Exception {
		// The pager comes with the fragment, which a fetch may still be holding back.
		waitFor("the story", new Callable<Boolean>() {
			public Boolean call() {
				ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
				return pager != null && pager.getChildCount() > 0;
			}
		});
		// Read again after the wait, because the pager only exists once the fragment has been
		// added.
		ViewPager pager = (ViewPager) screen.findViewById(R.id.viewPager);
		// Returns the data last given to the first page's WebView through loadDataWithBaseURL,
		// which is the story's HTML rather than a URL.
		return shadowOf((WebView) pager.getChildAt(0).findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
	}
}
