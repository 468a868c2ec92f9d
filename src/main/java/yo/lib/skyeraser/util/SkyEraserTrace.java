package yo.lib.skyeraser.util;

/**
 * Trace logging of the sky eraser.
 */
public class SkyEraserTrace {
	/**
	 * Off unless set to true at run time.
	 */
	public static boolean enabled = false;
}
