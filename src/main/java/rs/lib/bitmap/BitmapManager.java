package rs.lib.bitmap;

import android.content.Context;

/**
 * The process's one bitmap manager, made once with the application context.
 */
public class BitmapManager {
	private static BitmapManager ourInstance;
	private final Context myContext;

	private BitmapManager(Context context) {
		myContext = context;
	}

	public static BitmapManager instantiate(Context context) {
		// Each call replaces the previous instance. The application context is held rather than
		// the one passed in.
		ourInstance = new BitmapManager(context.getApplicationContext());
		return ourInstance;
	}

	/**
	 * null until instantiate() is called.
	 */
	public static BitmapManager geti() {
		return ourInstance;
	}
}
