// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id and app indexing
// keep what they are given; nothing goes over the network.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the events it is given, in order, and the user properties.
 */
public class FirebaseAnalytics {
	private static FirebaseAnalytics ourInstance;

	public static class LoggedEvent {
		public final String name;
		public final Bundle params;

		LoggedEvent(String name, Bundle params) {
			this.name = name;
			this.params = params;
		}
	}

	public final List<LoggedEvent> events = Collections.synchronizedList(new ArrayList<LoggedEvent>());
	public final Map<String, String> userProperties = Collections.synchronizedMap(new HashMap<String, String>());

	public static synchronized FirebaseAnalytics getInstance(Context context) {
		if (ourInstance == null) {
			ourInstance = new FirebaseAnalytics();
		}
		return ourInstance;
	}

	public void logEvent(String name, Bundle params) {
		events.add(new LoggedEvent(name, params == null ? null : new Bundle(params)));
	}

	public void setUserProperty(String name, String value) {
		userProperties.put(name, value);
	}
}
