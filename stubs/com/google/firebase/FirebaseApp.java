// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id and app indexing
// keep what they are given; nothing goes over the network.
package com.google.firebase;

import android.content.Context;

/**
 * The app's Firebase instance.
 */
public class FirebaseApp {
	private static FirebaseApp ourInstance;
	private final Context myContext;

	private FirebaseApp(Context context) {
		myContext = context;
	}

	/**
	 * Makes the instance once; later calls return the same one.
	 */
	public static synchronized FirebaseApp initializeApp(Context context) {
		if (ourInstance == null) {
			ourInstance = new FirebaseApp(context.getApplicationContext());
		}
		return ourInstance;
	}
}
