// Stand-in for Google Analytics (com.google.android.gms.analytics): trackers keep the hits they
// are sent; nothing goes over the network.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * The one analytics instance of the app; it makes the trackers.
 */
public class GoogleAnalytics {
	private static GoogleAnalytics ourInstance;

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new GoogleAnalytics();
		}
		return ourInstance;
	}

	public Tracker newTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
