// Stand-in for Google Analytics (com.google.android.gms.analytics): trackers keep the hits they
// are sent; nothing goes over the network.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps every hit sent to it, in order, in hits.
 */
public class Tracker {
	public final List<Map<String, String>> hits = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final String myTrackingId;

	Tracker(String trackingId) {
		myTrackingId = trackingId;
	}

	/**
	 * Keeps a copy of the hit, with the tracking id under "&tid".
	 */
	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", myTrackingId);
		hits.add(hit);
	}
}
