package rs.lib;

import android.content.Context;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;

import rs.lib.event.EventDispatcher;
import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeFormat;

/**
 * The library's hold on the Android application: its context and the main thread's controller.
 */
public class AndroidHost {
	/**
	 * The single instance; null until init(), so getInstance(), geti() and get() all return null
	 * before it.
	 */
	private static AndroidHost ourInstance;

	public ThreadController2 mainThreadController;
	public ThreadController2 threadController;
	private Context myContext;

	public static AndroidHost init(Context context) {
		// Keeps the application context rather than the caller's, so the host holds no Activity
		// alive. Each init() replaces the instance.
		ourInstance = new AndroidHost(context.getApplicationContext());
		return ourInstance;
	}

	public static AndroidHost getInstance() {
		return ourInstance;
	}

	public static AndroidHost geti() {
		return ourInstance;
	}

	public static AndroidHost get() {
		return ourInstance;
	}

	private AndroidHost(Context context) {
		myContext = context;
		mainThreadController = ImageCache.getMainController();
		// threadController starts as the main controller too.
		threadController = mainThreadController;
	}

	public Context getContext() {
		return myContext;
	}

	public boolean isConnected() {
		ConnectivityManager manager = (ConnectivityManager)myContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo() gives null with no active network, which reads as not connected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public AssetManager getAssets() {
		return myContext.getAssets();
	}

	/**
	 * The analytics tracker; the host sets it when it starts.
	 */
	public Tracker tracker;

	/**
	 * The time format of the device's settings, 12 or 24 hours.
	 */
	public TimeFormat getTimeFormat() {
		return DateUtils.getTimeFormat(myContext);
	}

	/**
	 * The main thread's controller, the same as mainThreadController.
	 */
	public ThreadController2 mainThread = ImageCache.getMainController();

	/**
	 * Dispatched when the system clock or time zone is changed, and when the device's time format
	 * (12 or 24 hours) is, which the system tells the same way.
	 */
	public EventDispatcher onTimeChange = new EventDispatcher();
	/**
	 * The same change, told to the main screen's controls on their GL thread, where the main
	 * screen hands it on.
	 */
	public EventDispatcher onTimeFormatChange = new EventDispatcher();

	/**
	 * The main thread's controller, the thread of the app's windows.
	 */
	public ThreadController2 uiThread = mainThread;

	/**
	 * Weather from personal weather stations can be had.
	 */
	public boolean isPwsAvailable() {
		// Always true.
		return true;
	}

	/**
	 * Firebase analytics; the host sets it when it starts.
	 */
	public FirebaseAnalytics firebaseAnalytics;
}
