/*
 * Builds one WebView page per article row of a query and keeps the share button on the article in
 * view. onCreateView opens the cursor and fills the pager; each page flip resets the share intent
 * and tells the registered listener. onCreateOptionsMenu supplies the share provider, and
 * setShareIntent needs both it and the cursor, so whichever of the two arrives last sets the first
 * intent. The static cursor is closed and nulled in onDestroyView, and setShareIntent then does
 * nothing until the next onCreateView.
 */
package com.dalnoren.gdc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.dalnoren.gdc.classes.MyWebView;
import com.dalnoren.gdc.database.ArticlesDbAdapter;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.interfaces.OnPageSelectedListener;
import com.dalnoren.gdc.utils.Utils;

import java.util.Locale;

/**
 * Shows the articles of the list's query in a ViewPager, one article per page. Pager, cursor,
 * share provider and listener are static, as in TwitterDetailFragment.
 */
public class ArticleDetailFragment extends SherlockFragment {
	/**
	 * Static, so it is shared by every instance and outlives the fragment that set it;
	 * onCreateOptionsMenu replaces it each time the menu is built.
	 */
	private static ShareActionProvider mShareActionProvider;
	private static ViewPager mViewPager;
	/**
	 * Only the page to open first; later flips are read from the pager, not from here.
	 */
	private static int mPosition;
	private static ArticlePagerAdapter mArticlePagerAdapter;
	/**
	 * Opened in onCreateView and closed in onDestroyView; null in between, and every use of it
	 * here checks for that.
	 */
	private static Cursor mCursor;

	private ArticlesDbAdapter mArticlesDbAdapter;

	/**
	 * Static like the pager, so a listener set on one instance is the one called by any instance's
	 * page flips.
	 */
	private static OnPageSelectedListener mOnPageSelectedListener;

	/**
	 * Position and query travel in the arguments so they survive the fragment being recreated.
	 */
	public static ArticleDetailFragment newInstance(int position, String query) {
		ArticleDetailFragment f = new ArticleDetailFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("query", query);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuses the twitter detail layout, which only needs to hold a pager with the id
		// viewPager.
		View view = inflater.inflate(R.layout.fragment_twitter_detail, null);

		DatabaseHelper dbHelper = DatabaseHelper.get(getActivity().getApplicationContext());
		mArticlesDbAdapter = dbHelper.getArticlesDbAdapter();

		Bundle extras = getArguments();
		mPosition = extras.getInt("position");
		// The query string is passed through as given; the cursor's row order sets the page order.
		mCursor = mArticlesDbAdapter.query(extras.getString("query"));

		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// Builds one page on each side of the current one, so a neighbour shows at once but at
		// most three WebViews exist.
		mViewPager.setOffscreenPageLimit(1);

		mArticlePagerAdapter = new ArticlePagerAdapter(getLayoutInflater(null), mCursor, getActivity());
		mViewPager.setAdapter(mArticlePagerAdapter);
		// Must follow setAdapter, since the pager can only jump to a page that the adapter
		// reports.
		mViewPager.setCurrentItem(mPosition);
		// The menu may have been built before this view.
		setShareIntent(mPosition);

		// Listen to page flipping
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			// Runs for flips by the user and for moveToPosition, so the share text always follows
			// the page on screen.
			@Override
			public void onPageSelected(int position) {
				setShareIntent(position);

				// this will notify activity
				if (mOnPageSelectedListener != null) {
					mOnPageSelectedListener.onPageSelected(position);
				}
			}

		});

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_article_detail, menu);
		MenuItem item = menu.findItem(R.id.menu_share);

		// A new provider comes with each menu build, so it has no intent until setShareIntent runs
		// below.
		mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		// The page on screen, which after a rotation is the one the pager restored.
		if (mCursor != null) setShareIntent(mViewPager.getCurrentItem());

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Shares the article at the given position as "title - link".
	 */
	private static void setShareIntent(int position) {
		// Ends quietly before the view or the menu exists, and for a position past the last row,
		// since moveToPosition returns false there.
		if (mCursor == null || mShareActionProvider == null || !mCursor.moveToPosition(position)) {
			return;
		}

		String shareString = mCursor.getString(ArticlesDbAdapter.TITLE_INDEX) + " - "
				+ mCursor.getString(ArticlesDbAdapter.LINK_INDEX);
		Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
				shareString);

		mShareActionProvider.setShareIntent(shareIntent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The instance is kept across configuration changes, yet onCreateView still runs again and
		// opens a new cursor.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Setting the static field to null makes later setShareIntent calls and the menu's check
		// skip the closed cursor.
		mCursor.close();
		mCursor = null;
		super.onDestroyView();
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		mOnPageSelectedListener = listener;
	}

	/**
	 * Animates to the page; a position beyond the count is left to the pager to clamp.
	 */
	public void moveToPosition(int position) {
		mViewPager.setCurrentItem(position, true);
	}

	/**
	 * Static so it holds no reference to a fragment instance; it reads the same cursor that the
	 * fragment closes in onDestroyView.
	 */
	static class ArticlePagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private Cursor cursor;
		private Context context;

		public ArticlePagerAdapter(LayoutInflater inflater, Cursor cursor, Context context) {
			this.inflater = inflater;
			this.cursor = cursor;
			this.context = context;
		}

		@Override
		public int getCount() {
			return cursor.getCount();
		}

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public Object instantiateItem(View collection, int position) {
			// Each page is a fresh view built from item_twitter_detail, and it is discarded again
			// in destroyItem.
			View itemView = inflater.inflate(R.layout.item_twitter_detail, null);
			final MyWebView mWebView = (MyWebView) itemView.findViewById(R.id.webView);
			final FrameLayout mContentView = (FrameLayout) itemView.findViewById(R.id.main_content);
			final FrameLayout mCustomViewContainer = (FrameLayout) itemView
					.findViewById(R.id.fullscreen_custom_content);

			String htmlPrefix = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" "
					+ "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">"
					+ "<html xmlns=\"http://www.w3.org/1999/xhtml\">"
					+ "<head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body style=\"padding:15px;\">";

			String htmlPostfix = "</body></html>";

			// The cursor's position is shared, so the row is selected here before each read.
			cursor.moveToPosition(position);
			String title = cursor.getString(ArticlesDbAdapter.TITLE_INDEX);
			String author = cursor.getString(ArticlesDbAdapter.AUTHOR_INDEX);
			String pubDate = cursor.getString(ArticlesDbAdapter.PUBLISHED_DATE_INDEX);
			String content = cursor.getString(ArticlesDbAdapter.CONTENT_INDEX);
			if (content == null) {
				content = "";
			}

			StringBuffer html = new StringBuffer();
			html.append(htmlPrefix);
			html.append("<div style=\"border:5px solid #01044E; padding:10px; background:#235AC6;\"><h2 style=\"color:#FFFFFF;\">");
			// String.valueOf turns a null title into "null" before escaping, so htmlEncode never
			// gets null.
			html.append(TextUtils.htmlEncode(String.valueOf(title)));
			html.append("</h2>");
			// "0" marks an undated feed, so no date is shown.
			String date = "";
			if (pubDate != null && !pubDate.equals("0")) {
				try {
					// The stored value is read as epoch milliseconds and shown like "MARCH 05,
					// 2013"; text that is not a whole number throws NumberFormatException and the
					// date is left empty.
					date = DateFormat.format("MMMM dd, yyyy", Long.parseLong(pubDate)).toString().toUpperCase(Locale.US);
				} catch (NumberFormatException e) {
				}
			}
			html.append("<h3 style=\"color:#FFFFFF;\">");
			// With author and date the heading reads "BY name", a line break, then the date; with
			// only one of them there is no break, and with neither the heading is empty.
			if (!TextUtils.isEmpty(author)) {
				html.append("BY ");
				html.append(TextUtils.htmlEncode(author));
				if (date.length() > 0) {
					html.append("<br />");
				}
			}
			html.append(date);
			html.append("</h3></div><br />");
			html.append("<p><span style=\"line-height:25px;width:100%\">");
			// The content is HTML from the feed and goes in as is.
			html.append(content);
			html.append("</span></p>");
			html.append(htmlPostfix);

			String htmlString = html.toString();
			// Each percent sign in the built page, markup included, becomes the character
			// reference &#37; before loading, so the WebView shows it as a literal "%".
			htmlString = htmlString.replace("%", "&#37;");

			// BEGIN INNER CLASSES
			class MyWebViewClient extends WebViewClient {

				/**
				 * Every link tap is handled here and opened outside the WebView, so a page never
				 * navigates from its article; returning true stops the WebView from loading the
				 * URL itself.
				 */
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					Intent browserIntent;
					if (url.startsWith("http")) {
						if (url.contains("http://gameday-central/youtube/")) {
							String videoId = url.replace("http://gameday-central/youtube/", "");
							// The player needs the YouTube service; otherwise the store page opens
							// and a toast asks for an update.
							if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context).equals(
									YouTubeInitializationResult.SUCCESS)) {
								// The cast holds because the context given to the adapter is the
								// fragment's activity.
								Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) context,
										"YOUR_YOUTUBE_API_KEY", videoId, 0, true, true);
								context.startActivity(intent);
							} else {
								// no YouTube or app out of date
								browserIntent = new Intent(Intent.ACTION_VIEW);
								browserIntent.setData(Uri.parse("market://details?id=com.google.android.youtube"));
								context.startActivity(browserIntent);
								Toast.makeText(context, R.string.udpateYoutubeApp, Toast.LENGTH_LONG).show();
							}
						} else {
							browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							context.startActivity(browserIntent);
						}
					} else {
						// Any URL not starting with "http", mailto and market links among them, is
						// refused with this toast.
						Toast.makeText(context, "Malformed URL! Cannot open.", Toast.LENGTH_LONG).show();
					}
					return true;
				}
			}

			// END INNER CLASSES

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setSupportZoom(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);

			mWebView.setWebViewClient(new MyWebViewClient());
			// The news pager's chrome client shows full-screen video here too; it uses no adapter.
			mWebView.setWebChromeClient(new MyWebChromeClient(null, mContentView, mCustomViewContainer, null, null));
			// Back steps through the WebView's own history first and falls through to the activity
			// only when there is none.
			mWebView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
						mWebView.goBack();
						return true;
					}
					return false;
				}
			});

			// The empty base URL and history URL go with the page; Utils.resizeElementsInHtml is
			// applied as the last step before loading.
			mWebView.loadDataWithBaseURL("", Utils.resizeElementsInHtml(htmlString), "text/html", "utf-8", "");

			((ViewPager) collection).addView(itemView, 0);
			return itemView;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself, so identity is the match.
			return arg0 == arg1;
		}

		@Override
		public void finishUpdate(View arg0) {
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// Returns null, so the pager keeps no page state of the adapter over a restore.
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
