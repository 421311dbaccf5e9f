/*
 * Fetches an RSS or Atom feed from a URL with ROME's HttpURLFeedFetcher and returns it as a
 * SyndFeed. Any failure is printed and turned into a null result, not thrown.
 */
package com.dalnoren.gdc.feedreader;

import com.google.code.rome.android.repackaged.com.sun.syndication.feed.synd.SyndFeed;
import com.google.code.rome.android.repackaged.com.sun.syndication.fetcher.FeedFetcher;
import com.google.code.rome.android.repackaged.com.sun.syndication.fetcher.FetcherException;
import com.google.code.rome.android.repackaged.com.sun.syndication.fetcher.impl.HttpURLFeedFetcher;
import com.google.code.rome.android.repackaged.com.sun.syndication.io.FeedException;

import java.io.IOException;
import java.net.URL;

public class RssAtomFeedRetriever {
		
	public SyndFeed getMostRecentNews(String url) {
		SyndFeed feed = null;
		try
		{
			feed = retrieveFeed(url);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return feed;
	}
	
	private SyndFeed retrieveFeed(String url) throws IOException, FeedException, FetcherException {
		FeedFetcher feedFetcher = new HttpURLFeedFetcher();
		// The user agent is set to the current time in milliseconds, so each request sends a
		// different agent string.
		feedFetcher.setUserAgent(String.valueOf(System.currentTimeMillis()));

		SyndFeed feed = null;
		try
		{
			// A malformed URL throws here and is caught like a fetch error, so callers get null.
			feed = feedFetcher.retrieveFeed(new URL(url));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		return feed;
	}
}
