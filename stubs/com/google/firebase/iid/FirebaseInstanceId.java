// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id and app indexing
// keep what they are given; nothing goes over the network.
package com.google.firebase.iid;

import java.util.UUID;

/**
 * The id of this install of the app, made once per process.
 */
public class FirebaseInstanceId {
	private static FirebaseInstanceId ourInstance;
	private final String myToken = UUID.randomUUID().toString();

	public static synchronized FirebaseInstanceId getInstance() {
		if (ourInstance == null) {
			ourInstance = new FirebaseInstanceId();
		}
		return ourInstance;
	}

	/**
	 * Never null here, unlike Firebase, whose token can be null until it is made.
	 */
	public String getToken() {
		return myToken;
	}
}
