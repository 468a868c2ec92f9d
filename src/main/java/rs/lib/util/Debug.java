package rs.lib.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import rs.lib.AndroidHost;

/**
 * Switches for debug builds, memory figures for error reports, and opening a link.
 */
public class Debug {
	/**
	 * A debug build: widgets and the notification take weather from the cache only.
	 */
	public static boolean enabled = false;
	/**
	 * Weather and location downloads are scheduled as jobs (JobsController).
	 */
	public static boolean jobsEnabled = true;
	/**
	 * Widgets take weather from the cache instead of updating it themselves.
	 */
	public static boolean useWeatherCache = false;

	/**
	 * Bytes the VM may still allocate: its limit less what it uses now.
	 */
	public static double getAvailableMemory() {
		Runtime runtime = Runtime.getRuntime();
		// totalMemory less freeMemory is the heap in use. With a max of 256 MB, a total of 100 MB
		// and 40 MB free, 196 MB remain.
		return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
	}

	public static double getAvailableMemoryMb() {
		return getAvailableMemory() / (1024 * 1024);
	}

	/**
	 * Shows the page in the browser, in a new task.
	 */
	public static void openUrl(String url) {
		Context context = AndroidHost.getInstance().getContext();
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Needed when the context is not an Activity, or startActivity throws.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
