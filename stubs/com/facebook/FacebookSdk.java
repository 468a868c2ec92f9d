// Stand-in for the Facebook SDK (com.facebook): it keeps what it is given; nothing goes over the
// network.
package com.facebook;

import android.content.Context;

/**
 * Keeps the application context it is initialised with.
 */
public class FacebookSdk {
	private static Context ourContext;

	public static synchronized void sdkInitialize(Context context) {
		ourContext = context.getApplicationContext();
	}
}
