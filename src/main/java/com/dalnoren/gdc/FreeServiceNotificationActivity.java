package com.dalnoren.gdc;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;

public class FreeServiceNotificationActivity extends SherlockFragmentActivity {
	
	private GoogleAnalyticsTracker tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.freeServiceNotification);

		tracker = GDCApp.getGoogleAnalyticsTracker(this);
		
		Button okButton = (Button) findViewById(R.id.okButton);		
		okButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		// A missing extra defaults to 1; a value other than 1, 2 or 3 loads no page, leaving the
		// WebView empty.
		int messageType = getIntent().getIntExtra("upsell_message_type", 1);
		
		WebView webView = (WebView) findViewById(R.id.webView);

		class MyWebViewClient extends WebViewClient {
		    @Override
		    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		    	// Returning true tells the WebView the navigation is handled, and finish() removes
		    	// this notice so Back from the purchase screen does not return to it. Other URLs
		    	// go to the default handling.
		    	if (url.equals("gdc://in_app_purchase_activity")) {
		    		Intent intent = new Intent(FreeServiceNotificationActivity.this, InAppPurchaseActivity.class);
		    		startActivity(intent);	
      	 	    	finish();
		    		
		    		return true;
		    	}

		    	return super.shouldOverrideUrlLoading(view, url);
		    }
		}	
		webView.setWebViewClient(new MyWebViewClient());
		if (messageType == 1) {
			webView.loadUrl("file:///android_asset/free_service_messages/message1.html");
		} else if (messageType == 2) {
			webView.loadUrl("file:///android_asset/free_service_messages/message2.html");	
		} else if (messageType == 3) {
			webView.loadUrl("file:///android_asset/free_service_messages/message3.html");				
		} 

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		    case android.R.id.home:
				Intent intent = new Intent(this, MainActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				tracker.trackEvent("Clicks", "Clicked", "Home button", 1);
     			break;

		    default:
		    	return super.onOptionsItemSelected(item);
    	}

		return true;
	}
}
