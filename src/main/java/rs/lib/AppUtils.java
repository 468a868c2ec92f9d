package rs.lib;

/**
 * Screen metrics, set by the host from the display when it starts.
 */
public class AppUtils {
	public static float scale = 1;
	public static int touchSlop = 8;
}
