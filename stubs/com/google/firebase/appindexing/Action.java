// Stand-in for Firebase (com.google.firebase): the app, analytics, instance id and app indexing
// keep what they are given; nothing goes over the network.
package com.google.firebase.appindexing;

/**
 * A user action on a piece of the app's content: its type, the content's name and its URL.
 */
public class Action {
	public final String type;
	public final String name;
	public final String url;

	public Action(String type, String name, String url) {
		this.type = type;
		this.name = name;
		this.url = url;
	}
}
