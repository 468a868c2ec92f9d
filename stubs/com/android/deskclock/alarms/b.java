// Stand-in for the alarm-clock library the app embeds (com.android.deskclock), called by its
// shipped short names. It keeps what the app tells it; there are no alarms here.
package com.android.deskclock.alarms;

/**
 * The library's alarm screens.
 */
public class b {
	/**
	 * The activity an alarm opens when the user taps it.
	 */
	public static Class<?> activityClass;

	/**
	 * Sets the activity an alarm opens.
	 */
	public static void a(Class<?> activity) {
		activityClass = activity;
	}
}
