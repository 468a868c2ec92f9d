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
		// All four bytes, alpha included; >>> keeps the top byte unsigned.
		for (int shift = 0; shift <= 24; shift += 8) {
			int a = (c1 >>> shift) & 0xff;
			int b = (c2 >>> shift) & 0xff;
			// t is expected in 0..1; the mask keeps each result in its own byte.
			result |= (Math.round(a + (b - a) * t) & 0xff) << shift;
		}
		return result;
	}

	public static int mix(int c1, int c2, float t) {
		return interpolate(c1, c2, t);
	}

	/**
	 * The RGB colour seen when color is covered by over at the given alpha, 0..1.
	 */
	public static int overlay(int color, float alpha, int over) {
		// The alpha bytes are dropped before and after blending.
		return interpolate(color & 0xffffff, over & 0xffffff, alpha) & 0xffffff;
	}

	/**
	 * The RGB colour with the alpha, 0..1, as its top byte.
	 */
	public static int withAlpha(int color, float alpha) {
		// Alpha 1 gives 0xff000000, so alpha above about 0.5 makes the int negative.
		return (Math.round(alpha * 255) << 24) | (color & 0xffffff);
	}

	/**
	 * The RGB colour of color lit by light, channel by channel.
	 */
	public static int multiply(int color, int light) {
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int c = (color >> shift) & 0xff;
			int l = (light >> shift) & 0xff;
			// Integer division rounds down; 128 lit by 128 gives 64.
			result |= (c * l / 255) << shift;
		}
		return result;
	}

	/**
	 * Relative luminance of an RGB colour, 0..1, with the Rec. 709 weights.
	 */
	public static float getLuminance(int color) {
		float r = ((color >> 16) & 0xff) / 255f;
		float g = ((color >> 8) & 0xff) / 255f;
		float b = (color & 0xff) / 255f;
		// The weights sum to 1, so white gives 1; channels are not linearised first.
		return 0.2126f * r + 0.7152f * g + 0.0722f * b;
	}
}
