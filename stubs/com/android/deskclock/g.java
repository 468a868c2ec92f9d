// Stand-in for the alarm-clock library the app embeds (com.android.deskclock), called by its
// shipped short names. It keeps what the app tells it; there are no alarms here.
package com.android.deskclock;

/**
 * The library's log switches.
 */
public class g {
	/**
	 * Debug logging of the library.
	 */
	public static boolean a = false;
}
