package rs.lib.color;

/**
 * Colour helpers.
 */
public class ColorUtils {
	/**
	 * The colour a fraction t of the way from c1 to c2, channel by channel (alpha included).
	 */
	public static int interpolate(int c1, int c2, float t) {
		int result = 0;
		for (int shift = 0; shift <= 24; shift += 8) {
			int a = (c1 >>> shift) & 0xff;
			int b = (c2 >>> shift) & 0xff;
			result |= (Math.round(a + (b - a) * t) & 0xff) << shift;
		}
		return result;
	}
}
