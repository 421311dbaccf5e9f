/*
 * Creates one database helper and one analytics tracker when the process starts, and lets any
 * Context fetch them by name through getSystemService. The static lookup tries the caller's
 * context first, then the application context, and throws if neither returns a tracker.
 * onTerminate closes the helper and stops the analytics session.
 */
package com.dalnoren.gdc;

import android.app.Application;
import android.content.Context;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.millennialmedia.android.MMSDK;
import com.dalnoren.gdc.database.DatabaseHelper;

public class GDCApp extends Application {
	private DatabaseHelper mDbHelper;
	private GoogleAnalyticsTracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();

        // Built on the application context so the helper is not tied to any single activity's
        // lifetime.
        mDbHelper = new DatabaseHelper(getApplicationContext());
        mDbHelper.initialize();

        mTracker = GoogleAnalyticsTracker.getInstance();
        // The analytics library takes its dispatch period in seconds, so queued hits are sent
        // every 20 seconds.
        mTracker.startNewSession("UA-00000000-0", 20, this);
	    mTracker.setSampleRate(100);

	    MMSDK.initialize(this);
    }

    @Override
	public void onTerminate() {
		mDbHelper.close();
		mTracker.stopSession();
		
		super.onTerminate();
	}

    /**
     * An activity's own getSystemService does not pass unknown names to this class, so the lookup
     * retries on the application context, which reaches the override below.
     */
    public static GoogleAnalyticsTracker getGoogleAnalyticsTracker(Context context) {
        GoogleAnalyticsTracker tracker = (GoogleAnalyticsTracker) context.getSystemService("google_analytics_service");

        if (tracker == null) {
            tracker = (GoogleAnalyticsTracker) context.getApplicationContext().getSystemService("google_analytics_service");
        }

        if (tracker == null) {
            throw new IllegalStateException("GoogleAnalyticsTracker not available");
        }

        return tracker;
    }
    
    @Override
    public Object getSystemService(String name) {
        // Custom names are checked first and anything else goes to the platform, so normal system
        // services still resolve.
        if (DatabaseHelper.DATABASE_HELPER_SERVICE.equals(name)) {
            return mDbHelper;
        } else if ("google_analytics_service".equals(name)) {
            return mTracker;
        } else {
            return super.getSystemService(name);
        }
    }
}
