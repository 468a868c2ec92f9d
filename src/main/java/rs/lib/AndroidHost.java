package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;

import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;

/**
 * The library's hold on the Android application: its context and the main thread's controller.
 */
public class AndroidHost {
	private static AndroidHost ourInstance;

	public ThreadController2 mainThreadController;
	private Context myContext;

	public static AndroidHost init(Context context) {
		ourInstance = new AndroidHost(context.getApplicationContext());
		return ourInstance;
	}

	public static AndroidHost getInstance() {
		return ourInstance;
	}

	private AndroidHost(Context context) {
		myContext = context;
		mainThreadController = ImageCache.getMainController();
	}

	public Context getContext() {
		return myContext;
	}

	public AssetManager getAssets() {
		return myContext.getAssets();
	}
}
