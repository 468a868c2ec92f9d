// Stand-in for the alarm-clock library the app embeds (com.android.deskclock), called by its
// shipped short names. It keeps what the app tells it; there are no alarms here.
package com.android.deskclock.b;

/**
 * The library's alarm store.
 */
public class c {
	/**
	 * The authority of the content provider that holds the alarms.
	 */
	public static String authority;

	/**
	 * Sets the authority of the alarms' content provider.
	 */
	public static void a(String providerAuthority) {
		authority = providerAuthority;
	}
}
