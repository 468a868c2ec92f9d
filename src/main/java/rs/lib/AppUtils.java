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

	/**
	 * Reached through reflection because android.os.SystemProperties is hidden from the SDK. Any
	 * failure gives null, which isMiui reads as not MIUI.
	 */
	private static String getSystemProperty(String name) {
		try {
			return (String)Class.forName("android.os.SystemProperties").getMethod("get", String.class).invoke(null, name);
		}
		catch (Exception e) {
			return null;
		}
	}

	/**
	 * Quality of the scene's textures and effects, 0 the lowest; nothing in this app raises it, so
	 * it stays 0.
	 */
	public static int qualityLevel;

	/**
	 * Dots per inch of the display, 160 on a medium density screen.
	 */
	public static int density = Resources.getSystem().getDisplayMetrics().densityDpi;

	/**
	 * Scale of each density index against the medium density (index 1): ldpi, mdpi, hdpi, xhdpi,
	 * xxhdpi, xxxhdpi.
	 */
	private static final float[] DPI_SCALES = new float[] {0.75f, 1, 1.5f, 2, 3, 4};

	/**
	 * The scale of assets made for the density index dpi, 2 for xhdpi (3).
	 */
	public static float getScale(int dpi) {
		// dpi is a density index 0..5 here, not dots per inch; any other value throws
		// ArrayIndexOutOfBoundsException.
		return DPI_SCALES[dpi];
	}

	public static int getDisplayWidth() {
		// The system's metrics, readable before AndroidHost.init(), unlike getScreenWidth().
		return Resources.getSystem().getDisplayMetrics().widthPixels;
	}

	public static int getDisplayHeight() {
		return Resources.getSystem().getDisplayMetrics().heightPixels;
	}

	/**
	 * A build whose screens are shown in portrait only.
	 */
	public static boolean portraitOnly = false;

	/**
	 * The shorter side of the display in pixels, 1080 on a 1080x1920 screen.
	 */
	public static int getDisplaySize() {
		return Math.min(getDisplayWidth(), getDisplayHeight());
	}

	/**
	 * A phone rather than a tablet: the phone layout is the one this app has.
	 */
	public static boolean isPhone = true;

	/**
	 * The main screen's info flow is shown whatever the user's option.
	 */
	public static boolean alwaysShowInfoFlow = false;

	/**
	 * The main screen starts no guide or offer, only the search for a home where there is none.
	 */
	public static boolean suppressGuides = false;

	/**
	 * The landscape organizer shows no photo, camera and file buttons.
	 */
	public static boolean hideButtons = false;

	/**
	 * Every landscape is unlocked without the full version.
	 */
	public static boolean unlockAll = false;

	/**
	 * Dots per inch of the display, set by the app when it starts.
	 */
	public static int dpi = density;
	/**
	 * Names of the density buckets; dpiIndex is the display's.
	 */
	public static final String[] dpiIds = {"ldpi", "mdpi", "hdpi", "xhdpi", "xxhdpi", "xxxhdpi"};
	/**
	 * 0, ldpi, until the host sets it.
	 */
	public static int dpiIndex;
	/**
	 * A television, where the app shows no notification and no promotions.
	 */
	public static boolean isTv = false;

	public static int getScreenWidth() {
		// Needs AndroidHost.init() first; before it geti() is null and this throws
		// NullPointerException.
		return AndroidHost.geti().getContext().getResources().getDisplayMetrics().widthPixels;
	}

	public static int getScreenHeight() {
		return AndroidHost.geti().getContext().getResources().getDisplayMetrics().heightPixels;
	}

	/**
	 * Pixels per unit of the controls' sizes, the display's density.
	 */
	public static float uiScale = displayDensity;

	/**
	 * The length of a drag, in pixels, that scrolls the main screen's time by its step of hours:
	 * the shorter side of the display.
	 */
	public static float scrollRange = getDisplaySize();

	/**
	 * The screen's size class; the host's phone defaults: a small, not compact screen, touched
	 * rather than driven by keys.
	 */
	public static boolean isTablet = false;
	/**
	 * Defaults for a phone until the host sets them.
	 */
	public static boolean isLargeScreen = false;
	public static boolean isSmallScreen = true;
	public static boolean isCompactScreen = false;
	public static boolean isCompact = false;
	public static boolean compactMode = false;
	public static boolean isKeyNavigation = false;

	/**
	 * The device tells no tilt, so the scene has no parallax.
	 */
	public static boolean parallaxUnsupported = false;

	/**
	 * Panels over the scene are drawn less see-through.
	 */
	public static boolean opaqueUi = false;
}
