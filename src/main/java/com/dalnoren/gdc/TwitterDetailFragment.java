/*
 * Shows a swipeable series of tweets, one page per row of a database query, each rendered as HTML
 * in a WebView, and shares the row on screen through the action bar. onCreateView opens the cursor
 * and hands it to the pager adapter, onCreateOptionsMenu attaches the share provider, and each
 * page change updates the share intent and tells an optional listener. The cursor, pager, adapter,
 * share provider and listener sit in static fields, so setShareIntent and the adapter both move
 * the same cursor. Links tapped inside a page never load in the WebView; they open a video player,
 * a browser or a toast.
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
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
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.TwitterDbAdapter;
import com.dalnoren.gdc.interfaces.OnPageSelectedListener;
import com.dalnoren.gdc.utils.Utils;

public class TwitterDetailFragment extends SherlockFragment {
	private static ShareActionProvider mShareActionProvider;
	private static ViewPager mViewPager;
	private static int mPosition;
	private static TwitterPagerAdapter mTwitterPagerAdapter;
	private static Cursor mCursor;

	private TwitterDbAdapter mTwitterDbAdapter;

	private static OnPageSelectedListener mOnPageSelectedListener;

	/**
	 * Packs the start row and the query string into the arguments, which onCreateView reads back
	 * under the keys "position" and "query".
	 */
	public static TwitterDetailFragment newInstance(int position, String query) {
		TwitterDetailFragment f = new TwitterDetailFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("query", query);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_twitter_detail, null);

		DatabaseHelper dbHelper = DatabaseHelper.get(getActivity().getApplicationContext());
		mTwitterDbAdapter = dbHelper.getTwitterDbAdapter();

		Bundle extras = getArguments();
		mPosition = extras.getInt("position");
		// The cursor is opened per view creation and shared with the adapter; getCount and every
		// page read from this same cursor, which onDestroyView closes.
		mCursor = mTwitterDbAdapter.query(extras.getString("query"));

		mViewPager = (ViewPager) view.findViewById(R.id.viewPager);
		// A limit of 1 keeps one page built on each side of the current one, so up to three
		// WebViews exist at once.
		mViewPager.setOffscreenPageLimit(1);

		mTwitterPagerAdapter = new TwitterPagerAdapter(extras.getString("query"), getLayoutInflater(null), mCursor,
				getActivity());
		mViewPager.setAdapter(mTwitterPagerAdapter);
		// The starting page is set before the change listener is attached, so it fires no
		// onPageSelected and no listener callback; the first share intent comes from
		// onCreateOptionsMenu instead.
		mViewPager.setCurrentItem(mPosition);

		// Listen to page flipping
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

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
		inflater.inflate(R.menu.activity_twitter_detail, menu);
		MenuItem item = menu.findItem(R.id.menu_share);

		mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		// Uses the page on screen, so after a rotation the share text matches the page the pager
		// restored, not the one first opened.
		setShareIntent(mViewPager.getCurrentItem());

		super.onCreateOptionsMenu(menu, inflater);
	}

	/**
	 * Needs both mCursor from onCreateView and mShareActionProvider from onCreateOptionsMenu to be
	 * set, or it throws.
	 */
	private static void setShareIntent(int position) {
		// Moves the shared cursor itself, so the adapter always repositions it before reading
		// rather than trusting where it was left.
		mCursor.moveToPosition(position);

		// share the selected row as "title - link"
		String shareString = mCursor.getString(TwitterDbAdapter.TITLE_INDEX) + " - " + mCursor.getString(TwitterDbAdapter.LINK_INDEX);
		Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
				shareString);

		mShareActionProvider.setShareIntent(shareIntent);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The fragment object survives configuration changes, but its view does not, so
		// onCreateView runs again and opens a new cursor after onDestroyView closed the old one.
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		mCursor.close();
		super.onDestroyView();
	}

	public void setOnPageSelectedListener(OnPageSelectedListener listener) {
		mOnPageSelectedListener = listener;
	}

	/**
	 * Animates to the page; if it differs from the current one the pager fires onPageSelected,
	 * which updates the share intent and calls the listener.
	 */
	public void moveToPosition(int position) {
		mViewPager.setCurrentItem(position, true);
	}

	/**
	 * Builds one page per cursor row, using each returned page view as its own key, which
	 * isViewFromObject checks by identity.
	 */
	static class TwitterPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;
		private Cursor cursor;
		private Context context;

		/**
		 * The query argument is not stored; rows come only from the cursor passed in.
		 */
		public TwitterPagerAdapter(String query, LayoutInflater inflater, Cursor cursor, Context context) {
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
			// collection item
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

			// Every read below depends on this move, since the same cursor is also moved by
			// setShareIntent and by other pages being built.
			cursor.moveToPosition(position);
			String pubDate = cursor.getString(TwitterDbAdapter.PUBLISHED_DATE_INDEX);
			String content = cursor.getString(TwitterDbAdapter.CONTENT_SNIPPET_INDEX);

			StringBuffer html = new StringBuffer();
			html.append(htmlPrefix);
			html.append("<div style=\"border:5px solid #01044E; padding:10px; background:#235AC6;\">");
			html.append("<h3 style=\"color:#FFFFFF;\">BY ");
			html.append(TextUtils.htmlEncode(String.valueOf(cursor.getString(TwitterDbAdapter.AUTHOR_INDEX))));
			html.append("<br />");
			html.append(TextUtils.htmlEncode(String.valueOf(pubDate)));
			html.append("</h3></div><br />");
			html.append("<p><span style=\"line-height:25px;width:100%\">");

			// turn every word containing a link into an anchor
			if (content.contains("http://") || content.contains("https://")) {
				String[] splitString = content.split(" ");
				String stringToWrite;
				for (int i = 0; i < splitString.length; i++) {
					if (splitString[i].contains("http://") || splitString[i].contains("https://")) {
						stringToWrite = splitString[i];
						html.append("<a href=\"");
						// The href starts at the link scheme inside the word, while the visible
						// text keeps the whole word.
						html.append(TextUtils.htmlEncode(linkTarget(stringToWrite)));
						html.append("\">");
						html.append(TextUtils.htmlEncode(stringToWrite));
						html.append("</a>");
						html.append(" ");
					} else {
						html.append(TextUtils.htmlEncode(splitString[i]));
						if (i != splitString.length - 1) {
							html.append(" ");
						}
					}
				}
			} else {
				html.append(TextUtils.htmlEncode(content));
			}

			html.append("</span></p>");
			html.append(htmlPostfix);

			String htmlString = html.toString();
			// Every percent sign becomes its HTML numeric character reference, which displays as
			// the same character.
			htmlString = htmlString.replace("%", "&#37;");

			// Collapses any run of three or more breaks down to two; five breaks become four, then
			// three, then two over three passes.
			while (htmlString.contains("<br /><br /><br />")) {
				htmlString = htmlString.replace("<br /><br /><br />", "<br /><br />");
			}

			// BEGIN INNER CLASSES
			class MyWebViewClient extends WebViewClient {

				/**
				 * Always returns true, so the WebView never navigates itself; any scheme starting
				 * with "http", which covers https, leaves the app, and anything else only shows a
				 * toast.
				 */
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {

					Intent browserIntent;
					if (url.startsWith("http")) {
						if (url.contains("http://gameday-central/youtube/")) {
							// The rest of the URL after that prefix is used as the video id.
							String videoId = url.replace("http://gameday-central/youtube/", "");
							if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context).equals(
									YouTubeInitializationResult.SUCCESS)) {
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
						Toast.makeText(context, "Malformed URL! Cannot open.", Toast.LENGTH_LONG).show();
					}
					return true;
				}
			}

			// Handles full-screen content such as video by moving the supplied view into the
			// page's fullscreen container and hiding the normal content until it is dismissed.
			class MyWebChromeClient extends WebChromeClient {
				private View mCustomView = null;
				private CustomViewCallback mCustomViewCallback = null;

				@Override
				public void onShowCustomView(View view, CustomViewCallback callback) {
					// if a view already exists then immediately terminate the
					// new one
					if (mCustomView != null) {
						// A second request while one view is shown is refused by reporting it
						// hidden at once.
						callback.onCustomViewHidden();
						return;
					}

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
					mCustomViewContainer.addView(view, params);

					mCustomView = view;
					mCustomViewCallback = callback;
					mContentView.setVisibility(View.GONE);
					mCustomViewContainer.setVisibility(View.VISIBLE);
					mCustomViewContainer.bringToFront();
				}

				@Override
				public void onHideCustomView() {
					// Ignores a hide request when nothing is shown, so the callback is never
					// invoked twice.
					if (mCustomView == null) {
						return;
					}
					mCustomView.setVisibility(View.GONE);
					mCustomViewContainer.removeView(mCustomView);
					mCustomView = null;
					mCustomViewContainer.setVisibility(View.GONE);
					mCustomViewCallback.onCustomViewHidden();
					mContentView.setVisibility(View.VISIBLE);
				}
			}
			// END INNER CLASSES

			WebSettings webSettings = mWebView.getSettings();
			webSettings.setSupportZoom(false);
			webSettings.setJavaScriptEnabled(true);
			webSettings.setPluginState(WebSettings.PluginState.ON);

			mWebView.setWebViewClient(new MyWebViewClient());
			mWebView.setWebChromeClient(new MyWebChromeClient());
			mWebView.setOnKeyListener(new View.OnKeyListener() {

				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					boolean returnVal = false;

					// The back key is consumed only when the WebView has history to go back to;
					// otherwise it passes on to the activity.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						if (mWebView.canGoBack()) {
							mWebView.goBack();
							returnVal = true;
						}
					}
					return returnVal;
				}
			});

			// Utils.resizeElementsInHtml gets the final markup before loading; with an empty base
			// URL the page has no origin of its own.
			mWebView.loadDataWithBaseURL("", Utils.resizeElementsInHtml(htmlString), "text/html", "utf8", "");

			((ViewPager) collection).addView(itemView, 0);
			// The returned object is the page view itself, which destroyItem later removes from
			// the pager.
			return itemView;
		}

		private static String linkTarget(String word) {
			int httpIndex = word.indexOf("http://");
			int httpsIndex = word.indexOf("https://");
			int start;
			if (httpIndex < 0) {
				start = httpsIndex;
			} else if (httpsIndex < 0) {
				start = httpIndex;
			} else {
				start = Math.min(httpIndex, httpsIndex);
			}
			return start > 0 ? word.substring(start) : word;
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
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
			return null;
		}

		@Override
		public void startUpdate(View arg0) {
		}
	}
}
