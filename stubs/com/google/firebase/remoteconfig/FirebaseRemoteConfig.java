// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id, app indexing and
// remote config keep what they are given; nothing goes over the network.
package com.google.firebase.remoteconfig;

/**
 * The values the app is configured with from the server. No server is asked here and the app sets
 * no defaults, so a key has Firebase's default for its type.
 */
public class FirebaseRemoteConfig {
	private static FirebaseRemoteConfig ourInstance;

	public static synchronized FirebaseRemoteConfig getInstance() {
		if (ourInstance == null) {
			ourInstance = new FirebaseRemoteConfig();
		}
		return ourInstance;
	}

	public boolean getBoolean(String key) {
		return false;
	}
}
