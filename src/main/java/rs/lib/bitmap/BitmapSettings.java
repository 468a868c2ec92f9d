package rs.lib.bitmap;

/**
 * Bitmaps are handled by BitmapManager; Host turns it on when it starts.
 */
public class BitmapSettings {
	/**
	 * Off until set; nothing in this class changes it.
	 */
	public static boolean enabled = false;
}
