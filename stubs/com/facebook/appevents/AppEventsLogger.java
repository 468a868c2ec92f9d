// Stand-in for the Facebook SDK (com.facebook): it keeps what it is given; nothing goes over the
// network.
package com.facebook.appevents;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Keeps the app events it is given: an activation is kept as "fb_mobile_activate_app".
 */
public class AppEventsLogger {
	public static final List<String> events = Collections.synchronizedList(new ArrayList<String>());

	public static void activateApp(Application application) {
		events.add("fb_mobile_activate_app");
	}
}
