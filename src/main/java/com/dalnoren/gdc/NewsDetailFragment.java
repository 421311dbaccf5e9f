/*
 * Shows rows from a news query as swipeable pages, each rendered as HTML in a WebView, and links
 * page changes to a share action, a listener and interstitial ads. onCreateView opens the cursor,
 * builds the pager adapter and starts GetMMediaAdsTask. That task fills the static topBanner and
 * bottomBanner strings in the background and attaches the adapter to the pager only in
 * onPostExecute, so pages are built after the banners are known. The cursor, pager, adapter, start
 * position and share provider are static fields read by the fragment, the task and the adapter.
 * Readers get the full article or only a snippet, depending on hasAccess.
 */
package com.dalnoren.gdc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.crittercism.app.Crittercism;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.dalnoren.gdc.billing.PurchaseDatabase;
import com.dalnoren.gdc.classes.MyWebView;
import com.dalnoren.gdc.database.DatabaseHelper;
import com.dalnoren.gdc.database.NewsDbAdapter;
import com.dalnoren.gdc.interfaces.OnPageSelectedListener;
import com.dalnoren.gdc.mmedia.MMediaInterstitial;
import com.dalnoren.gdc.utils.Utils;

import java.net.URI;
import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * A fragment showing news articles in a ViewPager, one article per page.
 */
public class NewsDetailFragment extends SherlockFragment {

	private static GetMMediaAdsTask mGetMMediaAds;
	private NewsDbAdapter mNewsDbAdapter;

	private static ShareActionProvider mShareActionProvider;

	/**
	 * These static fields are set in onCreateView and onCreateOptionsMenu, and are then read from
	 * the static setShareIntent and from the task's onPostExecute.
	 */
	private static Cursor mCursor;
	private static ViewPager mViewPager;
	private static NewsPagerAdapter mNewsPagerAdapter;
	private static int mPosition;
	private Button mSignupButton;

    /**
     * HTML fragments written by the ad task's background thread. They stay empty when a request
     * fails or gets no content, and then the banner paragraphs render empty.
     */
    static String topBanner = "";
    static String bottomBanner = "";
    String userAgent = "";

    /**
     * The position is the page to open first, and the query is handed to NewsDbAdapter.query to
     * pick the rows.
     */
    public static NewsDetailFragment newInstance(int position, String query) {
		final NewsDetailFragment f = new NewsDetailFragment();

		Bundle args = new Bundle();
		args.putInt("position", position);
		args.putString("query", query);
		f.setArguments(args);

		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news_detail, null);

		mNewsDbAdapter = DatabaseHelper.get(getActivity().getApplicationContext()).getNewsDbAdapter();
        Bundle args = getArguments();
        // The pager is not moved to this position until onPostExecute.
        mPosition = args.getInt("position");
        mCursor = mNewsDbAdapter.query(args.getString("query"));
        mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);

        // The adapter is created here but attached only once the ad task finishes.
        mNewsPagerAdapter = new NewsPagerAdapter(getLayoutInflater(null), mCursor, getActivity());

		// A new WebView supplies the default user agent, which is URI-encoded so it can go
		// straight into the ad query string.
		userAgent = Uri.encode(new WebView(getActivity()).getSettings().getUserAgentString());
		mGetMMediaAds = new GetMMediaAdsTask(getActivity());
		try {
			mGetMMediaAds.execute(userAgent);
		} catch (Exception e) {
			System.out.println("Exception Occured while performing asynctask");
		}

        mSignupButton = (Button) rootView.findViewById(R.id.signupButton);
        mSignupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                startActivity(new Intent(getActivity(), InAppPurchaseActivity.class));
			}
		});

        // The sign-up button is shown only to readers without a subscription or an unexpired free
        // trial.
        if (hasAccess(getActivity())) {
			mSignupButton.setVisibility(View.GONE);
		}
		else {
			String freeNewsMessage = "Gameday Central allows you to customize the breaking headlines for your favorite teams. To see the full breaking stories & photos, get inside the game by clicking the Sign Up button. Thank you.";
			Toast.makeText(getActivity(), freeNewsMessage, Toast.LENGTH_LONG).show();
			Toast.makeText(getActivity(), freeNewsMessage, Toast.LENGTH_LONG).show();
		}

		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.activity_article_detail, menu);
		
		final MenuItem item = menu.findItem(R.id.menu_share);
        // The share intent needs this provider, so setShareIntent can only run after this line has
        // stored it.
        mShareActionProvider = (ShareActionProvider) item.getActionProvider();
		
		setShareIntent(getArguments().getInt("position"));
		
		super.onCreateOptionsMenu(menu, inflater);
	}
	
	/**
	 * Helper method to create a share intent and set to ShareActionProvider.
	 * @param position This represents the ViewPager's current position.
	 */
	static void setShareIntent(int position) {

		// All column reads depend on this move. The shared text is the name and the link joined by
		// " - ".
		mCursor.moveToPosition(position);
		String text = mCursor.getString(NewsDbAdapter.NAME_INDEX) + " - " + mCursor.getString(NewsDbAdapter.LINK_INDEX);
		
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, text);
		mShareActionProvider.setShareIntent(shareIntent);
	}
	
	/**
	 * A ViewPager Adapter.
	 */
	static class NewsPagerAdapter extends PagerAdapter {
		
		/**
		 * The cursor is shared with the fragment's static mCursor, so both move the same row
		 * position.
		 */
		private LayoutInflater inflater;
		private Cursor cursor;
		private Context context;
		
		public NewsPagerAdapter(LayoutInflater inflater, Cursor cursor, Context context) {
			this.inflater = inflater;
			this.cursor = cursor;
			this.context = context;
		}
		
		@Override
		public int getCount() {
			// There is one page for each row of the cursor.
			return cursor.getCount();
		}

		@SuppressLint("SetJavaScriptEnabled") 
		@Override
		public Object instantiateItem(View collection, int position) {
			
			// A fresh layout is inflated for every page, and destroyItem later removes it from the
			// pager.
			View view = inflater.inflate(R.layout.item_news_detail, null);
			
			final MyWebView mWebView = (MyWebView) view.findViewById(R.id.webView);
			FrameLayout mContentView = (FrameLayout) view.findViewById(R.id.main_content);
			FrameLayout mCustomViewContainer = (FrameLayout) view.findViewById(R.id.fullscreen_custom_content);
			// These start out null, so each page's chrome client begins with no custom view
			// showing.
			View mCustomView = null;
			WebChromeClient.CustomViewCallback mCustomViewCallback = null;
			
			String htmlPrefix = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\"><html xmlns=\"http://www.w3.org/1999/xhtml\"><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /></head><body style=\"padding:15px;\">";
			String htmlPostfix = "</body></html>";

			
			// Every column read below depends on this move to the page's row.
			cursor.moveToPosition(position);
			
			String inputDate = cursor.getString(NewsDbAdapter.DATE_ADDED_INDEX);
			Date dateAdded = new Date();
			try {
		    	SimpleDateFormat inputDateFormat = new SimpleDateFormat(
		    			"yyyy-MM-dd HH:mm:ss", Locale.US);
		    	dateAdded = inputDateFormat.parse(inputDate);
			} catch (ParseException e) {
				Crittercism.logHandledException(e);
				Log.e("GDC - News Detail Fragment", "Illegal date format!");
				// When a stored date does not match the pattern, the page shows the current time
				// instead.
				dateAdded.setTime(System.currentTimeMillis());
			}
			long date = dateAdded.getTime();
			
			String articleContent;
			// Full access gets the whole description. Otherwise only the snippet column is shown.
			// In both cases line breaks become HTML breaks.
			if (hasAccess(context)) {
				articleContent = cursor.getString(NewsDbAdapter.DESCRIPTION_INDEX).replaceAll("\n", "<br />");
			} else {
				articleContent = cursor.getString(NewsDbAdapter.DESCRIPTION_SNIPPET_INDEX).replaceAll("\n", "<br />");
			}
			StringBuffer html = new StringBuffer();
			html.append(htmlPrefix);
			html.append("<div style=\"border:5px solid #01044E; padding:10px; background:#235AC6;\"><h2 style=\"color:#FFFFFF;\">");
			html.append(cursor.getString(NewsDbAdapter.NAME_INDEX));
			html.append("</h2>");
			html.append("<h3 style=\"color:#FFFFFF;\">BY ");
			html.append(cursor.getString(NewsDbAdapter.AUTHOR_INDEX));
			html.append("<br />");
			html.append(DateFormat.format("MMMM dd, yyyy", date).toString().toUpperCase(Locale.US));
			html.append("</h3></div><br />");
			// The banners use a different test from hasAccess: any subscription hides them, while
			// a free trial alone does not.
			if (!PurchaseDatabase.hasAnySubscription(context)) {
				html.append("<p align=\"center\">");
				html.append(topBanner);
                Log.d("GDC", "TopBanner = " + topBanner);
				html.append("</p>");
			}
			html.append("<p><span style=\"line-height:25px;width:100%\">");
			html.append(articleContent);
			html.append("</span></p>");
			if (!PurchaseDatabase.hasAnySubscription(context)) {
				html.append("<p align=\"center\">");
				html.append(bottomBanner);
                Log.d("GDC", "BottomBanner = " + bottomBanner);
				html.append("</p>");
			}
			html.append(htmlPostfix);
			String htmlString = html.toString();
			// Replaces each percent sign in the whole document, banners included, with its HTML
			// character reference, so it renders as a literal percent sign rather than being read
			// as an escape.
			htmlString = htmlString.replace("%", "&#37;");
			
			WebSettings settings = mWebView.getSettings();
			settings.setSupportZoom(false);
			// JavaScript and plugins are switched on for whatever script or embedded media the
			// article and banner HTML contain.
			settings.setJavaScriptEnabled(true);

			settings.setPluginState(WebSettings.PluginState.ON);
			
			mWebView.setWebViewClient(new MyWebViewClient());
			
			mWebView.setWebChromeClient(new MyWebChromeClient(this, mContentView, mCustomViewContainer, mCustomView, mCustomViewCallback));
			mWebView.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                	// Back first walks the WebView's own history. It is passed on to the host only
                	// when there is nothing to go back to.
                	if (keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
                		mWebView.goBack();
    					return true;
    				}
    				return false;
                }
            });
			// The page is loaded from memory with empty base and history URLs, after
			// Utils.resizeElementsInHtml has rewritten the markup.
			mWebView.loadDataWithBaseURL("", Utils.resizeElementsInHtml(htmlString), "text/html", "utf-8", "");
			
			((ViewPager) collection).addView(view, 0);
			
			// The view itself is the key object, which is why isViewFromObject compares by
			// identity.
			return view;
		}
		
		/**
		 * Catches video links that use the fixed prefix in the article HTML. Everything after the
		 * prefix is taken as the video ID, so the prefix followed by abc123 gives abc123.
		 */
		private class MyWebViewClient extends WebViewClient {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (url.contains("http://gameday-central/youtube/")) {
					String videoId = url.replace("http://gameday-central/youtube/", "");
                    if (YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(context).equals(YouTubeInitializationResult.SUCCESS)) {
					    // The arguments after the ID are a start time of 0 ms, autoplay on and
					    // lightbox mode on. The cast needs the context to be an Activity, and the
					    // fragment passes getActivity().
					    Intent intent = YouTubeStandalonePlayer.createVideoIntent((Activity) context, "YOUR_YOUTUBE_API_KEY", videoId, 0, true, true);
					    context.startActivity(intent);
                    } else {
                        // When the video service is unavailable, the store page for the video app
                        // is opened and a toast asks the user to update it.
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW)
                                .setData(Uri.parse("market://details?id=com.google.android.youtube"));
                        context.startActivity(goToMarket);
                        Toast.makeText(context, R.string.udpateYoutubeApp, Toast.LENGTH_LONG).show();
                    }
				} else {
					// Any other link gets the default handling.
					return super.shouldOverrideUrlLoading(view, url);
				}
				// Returning true stops the WebView from loading the intercepted link itself.
				return true;
			}
		}

		@Override
		public void destroyItem(View collection, int position, Object view) {
			((ViewPager) collection).removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		/**
		 * These are empty overrides. saveState returning null means no pager state is kept across
		 * recreation.
		 */
		@Override
        public void finishUpdate(View arg0) {}

        @Override
        public void restoreState(Parcelable arg0, ClassLoader arg1) {}

        @Override
        public Parcelable saveState() { return null; }

        @Override
        public void startUpdate(View arg0) {}
	}
	
	/**
	 * Runs on a background thread to fetch two banner HTML fragments over HTTP. Back on the main
	 * thread, it attaches the pager adapter.
	 */
	public static class GetMMediaAdsTask extends AsyncTask<String, Void, Boolean> {

        String url = "http://ads.mp.mydas.mobi/getAd";
        /**
         * This field is overwritten with the bottom banner's value partway through doInBackground.
         */
        String apid = "YOUR_TOP_BANNER_APID";
        String auid = "";
        String acid = "YOUR_ACID";
        String mmdid = "";
        String adResponse = "";
        String ua = "";
        private ProgressDialog pDialog;
        String id="";
        Context mContext;
        
        public GetMMediaAdsTask(Context context) {
        	mContext = context;
        }
        
        @Override
        protected void onPreExecute() {

        	// The dialog stays up until onPostExecute dismisses it.
        	pDialog = new ProgressDialog(mContext);
        	pDialog.setIndeterminate(true);
        	pDialog.setMessage("Loading...");
        	pDialog.show();
        	super.onPreExecute();
	        
        }
        
        @Override
        protected Boolean doInBackground(String... userAgent) {

        	// mmdid is null when no device ID is available, and String.format then writes the text
        	// "null" into the query.
        	mmdid = getMMDID();
        	ua = userAgent[0];
        	
        	int bannerWidth, bannerHeight;
        	DisplayMetrics metrics = new DisplayMetrics();
            ((Activity) mContext).getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Banner size is chosen from the screen width in pixels. Up to 479 gives 320x50, 480
            // to 727 gives 480x60, and 728 or more gives 728x90. For example, a width of 600 gives
            // 480x60.
            int width = metrics.widthPixels;
            if(width <= 320) {
                bannerWidth = 320;
                bannerHeight = 50;
            } else if (width > 320 && width < 480) {
            	bannerWidth = 320;
            	bannerHeight = 50;
            } else if (width >= 480 && width < 728) {
            	bannerWidth = 480;
            	bannerHeight = 60;
            } else {
            	bannerWidth = 728;
            	bannerHeight = 90;
            }
            // The top request sends no ua parameter, while the bottom request below does.
            String queryString = String.format(Locale.ENGLISH, "apid=%s&mmdid=%s&hsht=%d&hswd=%d", apid, mmdid, bannerHeight, bannerWidth);
            // This static field is written here and read on the main thread when pages are built,
            // which happens only after onPostExecute.
            topBanner = getAd(queryString);
            
            // The bottom banner always asks for a fixed 300x250 slot, whatever the screen size.
            int bottomBannerHeight = 250;
            int bottomBannerWidth = 300;
            apid = "YOUR_BOTTOM_BANNER_APID";
            queryString = String.format(Locale.ENGLISH, "apid=%s&mmdid=%s&ua=%s&hsht=%d&hswd=%d", apid, mmdid, ua, bottomBannerHeight, bottomBannerWidth);
            bottomBanner = getAd(queryString);
           
            return true;
        }
        
private String getAd(String queryString) {
        	
            // Cleared for each request, so a no-content reply does not repeat the previous ad.
            adResponse = "";
            DefaultHttpClient client = new DefaultHttpClient();
            try {
                HttpGet get = new HttpGet();

                // The URI constructor throws on characters that are illegal in a query. That
                // exception lands in the catch, and an empty string is returned.
                URI website = new URI(url + "?" + queryString);
                get.setURI(website);
                HttpResponse response = client.execute(get);
                
                
                int statusCode = response.getStatusLine().getStatusCode();
                // 204 leaves the response empty, and 200 takes the whole body as the ad HTML. Any
                // other status also returns an empty string.
                switch (statusCode) {
                    case HttpStatus.SC_NO_CONTENT:
                         break;
                    case HttpStatus.SC_OK:
                         HttpEntity entity = response.getEntity();
                         
                          if (entity != null) {
                                adResponse = EntityUtils.toString(entity);
                           }
                           break;
                }
            } catch (Exception e) {
                Log.d("GDC", "Exception Occured while getting mMedia AD");
                e.printStackTrace();
            } finally {
                // Releases the connection, including the unread body of a reply that is not OK.
                client.getConnectionManager().shutdown();
            }
            
            return adResponse;
    }

        /**
         * Returns null when there is no ANDROID_ID or a digest fails.
         */
        private String getMMDID() {
            String mmdid = null;
            String androidId = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            if (androidId != null) {
                // Builds "mmh_", the MD5 hex of the ID, "_" and then the SHA1 hex. Each byte is
                // written without padding, so 0x0A gives "a" and 0xF3 gives "f3".
                StringBuilder mm = new StringBuilder("mmh_");
                try {
                	MessageDigest md = MessageDigest.getInstance("MD5");
                	// getBytes uses the platform default charset.
                	byte[] hash = md.digest(androidId.getBytes());
                    for (int i=0; i < hash.length; i++) {
                        mm.append(Integer.toHexString(0xFF & hash[i]));
                    }
                    mm.append("_");

                    md = MessageDigest.getInstance("SHA1");
                    hash = md.digest(androidId.getBytes());
                    for (int i=0; i < hash.length; i++) {
                           mm.append(Integer.toHexString(0xFF & hash[i]));
                        }
                    mmdid = mm.toString();
                   
                } catch (Exception e) {
                	  Log.d("GDC", "Exception while retrieving mmdid");
                }
            }

            return mmdid;
        }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	
        	Log.d("GDC", "In onPostExecute");
        	
        	// The adapter is attached only now, so every page is built after both banners have
        	// been fetched.
        	mViewPager.setAdapter(mNewsPagerAdapter);
    		mViewPager.setCurrentItem(mPosition);
    		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
    			
    			// Updates the share text, forwards the position to the listener and counts the
    			// activity for interstitials. The 8th count fetches an ad, and every count above 8
    			// displays one. Counts below 8 do nothing.
    			@Override
    			public void onPageSelected(int position) {
                    // Set the ShareIntent.
                    setShareIntent(position);
                    // Notify the OnPageSelectedListener that a new page has been selected.
                    if (mOnPageSelectedListener != null) {
                        mOnPageSelectedListener.onPageSelected(position);
                    }
                    
                    MMediaInterstitial mMedia = new MMediaInterstitial(mContext);
					int activityCount = Utils.trackUserActivity(mContext);
					
					if (activityCount > 8) {
						mMedia.displayAd();
					}
					else if (activityCount == 8) {
						mMedia.fetchAd(mContext);
					}
                    
                }
			
    			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {/*NO-OP*/}
    			@Override public void onPageScrollStateChanged(int arg0) {/*NO-OP*/}
    		});
    		
    		// Guarded so that a dialog already closed is not dismissed again.
    		if (pDialog.isShowing())
    			pDialog.dismiss();
        	super.onPostExecute(result);
        }

	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this fragment instance across configuration changes instead of recreating it.
		setRetainInstance(true);
	}
	
	/**
	 * Access means an NCAA subscription, or a stored trial end time in milliseconds that is still
	 * in the future. With no stored value the default is 0, which fails that test.
	 */
	private static boolean hasAccess(Context context) {
		return PurchaseDatabase.hasNcaaSubscription(context) ||
				(PreferenceManager.getDefaultSharedPreferences(context).getLong(
						"free_trial_end_date", 0) > System.currentTimeMillis());
	}
	
	/**
	 * The {@link OnPageSelectedListener}.
	 */
	static OnPageSelectedListener mOnPageSelectedListener;
	
	/**
	 * Set the {@link OnPageSelectedListener}.
	 * @param onPageSelectedListener
	 */
	public void setOnPageSelectedListener(OnPageSelectedListener onPageSelectedListener) {
		// The listener is stored in a static field, so the pager callbacks see it even though they
		// are not tied to this instance.
		mOnPageSelectedListener = onPageSelectedListener;
	}

	public void moveToPosition(int position) {
		// Scrolls to the page with animation. mViewPager must already be set by onCreateView.
		mViewPager.setCurrentItem(position, true);
	}
	
}
