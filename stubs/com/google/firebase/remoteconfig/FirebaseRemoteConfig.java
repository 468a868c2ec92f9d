// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id, app indexing and
// remote config keep what they are given; nothing goes over the network.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

/**
 * The values the app is configured with from the server. No server is asked here, so a key has
 * the default set for it (setDefaults; the app sets none), else Firebase's default for its type.
 */
public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig ourInstance;
	private final Map<String, Object> myDefaults = new HashMap<String, Object>();

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (ourInstance == null) {
			ourInstance = new FirebaseRemoteConfig();
		}
		return ourInstance;
	}

	public synchronized void setDefaults(Map<String, Object> defaults) {
		myDefaults.clear();
		myDefaults.putAll(defaults);
	}

	public synchronized boolean getBoolean(String key) {
		Object value = myDefaults.get(key);
		return value == null ? false : Boolean.parseBoolean(value.toString());
	}

	public synchronized long getLong(String key) {
		Object value = myDefaults.get(key);
		// A value that is not a number throws here; Firebase gives 0.
		return value == null ? 0 : Long.parseLong(value.toString());
	}
}
