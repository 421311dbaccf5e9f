/*
 * Swaps a web page's content frame for a full-screen custom view that the WebView supplies, such
 * as playing video, and swaps it back. onShowCustomView puts the view in the container and hides
 * the content frame, and onHideCustomView undoes this and tells the WebView through the stored
 * callback. A non-null mCustomView marks that a custom view is showing and guards both methods.
 */
package com.dalnoren.gdc;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

class MyWebChromeClient extends WebChromeClient {
		
	final NewsDetailFragment.NewsPagerAdapter pagerAdapter; 
	private FrameLayout mCustomViewContainer;
	private FrameLayout mContentView;
	private View mCustomView;
	private CustomViewCallback mCustomViewCallback;
			
	public MyWebChromeClient(NewsDetailFragment.NewsPagerAdapter pagerAdapter, FrameLayout mContentView, FrameLayout mCustomViewContainer, View mCustomView, CustomViewCallback mCustomViewCallback) {
		super();
		this.pagerAdapter = pagerAdapter;
		this.mContentView = mContentView;
		this.mCustomViewContainer = mCustomViewContainer;
		this.mCustomView = mCustomView;
		this.mCustomViewCallback = mCustomViewCallback;
	}

	@Override
	public void onShowCustomView(View view,CustomViewCallback callback) {
		 // if a view already exists then immediately terminate the new one
		if (mCustomView != null) {
			// Only one custom view is shown at a time: the new one is reported hidden at once and
			// the current one stays.
			callback.onCustomViewHidden();
			return;
		}
		RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
		    ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
		mCustomViewContainer.addView(view, layoutParameters);
		mCustomView = view;
		mCustomViewCallback = callback;
		mContentView.setVisibility(View.GONE);
		mCustomViewContainer.setVisibility(View.VISIBLE);
		// Raises the container above its siblings so it draws over the page.
		mCustomViewContainer.bringToFront();
	}

	@Override
	public void onHideCustomView() {
		if (mCustomView == null)
			return;

		// Hide the custom view.
		mCustomView.setVisibility(View.GONE);
		// Remove the custom view from its container.
		mCustomViewContainer.removeView(mCustomView);
		// Cleared before the callback runs so that a later onShowCustomView is accepted.
		mCustomView = null;
		mCustomViewContainer.setVisibility(View.GONE);
		// This is the callback stored by onShowCustomView, and it is non-null here because
		// mCustomView was non-null.
		mCustomViewCallback.onCustomViewHidden();
		// Show the content view.
		mContentView.setVisibility(View.VISIBLE);
	}
		
}
