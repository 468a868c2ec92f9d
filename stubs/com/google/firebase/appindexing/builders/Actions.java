// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id and app indexing
// keep what they are given; nothing goes over the network.
package com.google.firebase.appindexing.builders;

import com.google.firebase.appindexing.Action;

public class Actions {
	/**
	 * The action of viewing the named content at the URL.
	 */
	public static Action newView(String name, String url) {
		return new Action("ViewAction", name, url);
	}
}
