package rs.lib;

import android.content.res.Resources;

/**
 * Screen metrics, set by the host from the display when it starts.
 */
public class AppUtils {
	public static float scale = 1;
	public static int touchSlop = 8;
	/**
	 * Pixels per dp of the display, 2 on a 320 dpi screen.
	 */
	public static float displayDensity = Resources.getSystem().getDisplayMetrics().density;
}
