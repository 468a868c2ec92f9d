// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id and app indexing
// keep what they are given; nothing goes over the network.
package com.google.firebase.appindexing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the actions that are going on: start() adds one, end() takes it away.
 */
public class FirebaseUserActions {
	private static FirebaseUserActions ourInstance;

	public final List<Action> started = Collections.synchronizedList(new ArrayList<Action>());

	public static synchronized FirebaseUserActions getInstance() {
		if (ourInstance == null) {
			ourInstance = new FirebaseUserActions();
		}
		return ourInstance;
	}

	/**
	 * Firebase's start and end return a Task; these return nothing.
	 */
	public void start(Action action) {
		started.add(action);
	}

	public void end(Action action) {
		started.remove(action);
	}
}
