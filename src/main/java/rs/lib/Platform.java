package rs.lib;

/**
 * What the device is driven by.
 */
public class Platform {
	/**
	 * Only touches drive it, no keys move a focus; the host's phone default.
	 */
	public static boolean touchOnly = true;
}
