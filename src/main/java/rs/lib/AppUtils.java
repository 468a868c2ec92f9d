package rs.lib;

import android.content.res.Resources;
import android.text.TextUtils;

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

	/**
	 * Xiaomi's MIUI system, which names its version in the system property ro.miui.ui.version.name.
	 */
	public static boolean isMiui = !TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.name"));

	private static String getSystemProperty(String name) {
		try {
			return (String)Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * The display's density, set by the app when it starts.
	 */
	public static float density = displayDensity;
	public static int dpi;
	/**
	 * Names of the density buckets; dpiIndex is the display's.
	 */
	public static final String[] dpiIds = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
	public static int dpiIndex;
	/**
	 * A television, where the app shows no notification and no promotions.
	 */
	public static boolean isTv = false;

	public static int getScreenWidth() {
		return AndroidHost.geti().getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return AndroidHost.geti().getContext().getResources().getDisplayMetrics().heightPixels;
	}
}
