package rs.lib.util;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

/**
 * Screen facts of the device.
 */
public class DeviceUtils {
	/**
	 * {width, height} of the screen in pixels, in the current orientation.
	 */
	public static int[] getScreenSize(Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		// These two swap when the device turns.
		return new int[] {metrics.widthPixels, metrics.heightPixels};
	}

	/**
	 * A smallest screen side of 600 dp or more.
	 */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/**
	 * The width of one of eight forecast items across the smallest screen side, in dp.
	 */
	public static float getItemWidthDp(Context context) {
		Configuration configuration = context.getResources().getConfiguration();
		// smallestScreenWidthDp does not change with orientation. A 360 dp phone gives 45 dp per
		// item.
		return configuration.smallestScreenWidthDp / 8f;
	}
}
