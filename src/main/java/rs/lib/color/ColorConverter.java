/*
 * Converts between packed 0xRRGGBB ints and HslColor by writing its package fields directly, with
 * hue in degrees and the other two values in 0..1. rgbToHsl fills the caller's object, and
 * hslToRgb clamps the values before building each channel through hueToChannel.
 */
package rs.lib.color;

/**
 * RGB (0xRRGGBB) to HSL and back.
 */
public class ColorConverter {
	/**
	 * Writes the colour into out and returns it; for example 0xff0000 gives hue 0, saturation 1,
	 * lightness 0.5.
	 */
	public static HslColor rgbToHsl(int rgb, HslColor out) {
		float r = ((rgb >> 16) & 0xff) / 255f;
		float g = ((rgb >> 8) & 0xff) / 255f;
		float b = (rgb & 0xff) / 255f;
		float max = Math.max(r, Math.max(g, b));
		float min = Math.min(r, Math.min(g, b));
		float d = max - min;
		float l = (max + min) / 2;
		float h = 0;
		float s = 0;
		if (d != 0) {
			// Above half lightness the divisor is the distance of max and min from 1 instead of
			// from 0.
			s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
			if (max == r) {
				// Adding 6 keeps the hue of a red-max colour from going negative; 0xff00ff gives
				// (0-1)/1+6 = 5, which is 300°.
				h = (g - b) / d + (g < b ? 6 : 0);
			} else if (max == g) {
				h = (b - r) / d + 2;
			} else {
				h = (r - g) / d + 4;
			}
			h *= 60;
		}
		out.myHue = h;
		out.mySaturation = s;
		out.myLightness = l;
		return out;
	}

	/**
	 * Saturation and lightness outside 0..1 are taken as the nearest end.
	 */
	public static int hslToRgb(HslColor hsl) {
		float s = Math.max(0, Math.min(1, hsl.mySaturation));
		float l = Math.max(0, Math.min(1, hsl.myLightness));
		// Hue is not clamped; hueToChannel wraps its input by one turn only.
		float h = hsl.myHue / 360f;
		float r = l;
		float g = l;
		float b = l;
		if (s != 0) {
			float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
			float p = 2 * l - q;
			r = hueToChannel(p, q, h + 1 / 3f);
			g = hueToChannel(p, q, h);
			b = hueToChannel(p, q, h - 1 / 3f);
		}
		return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8) | Math.round(b * 255);
	}

	private static float hueToChannel(float p, float q, float t) {
		if (t < 0) t += 1;
		if (t > 1) t -= 1;
		if (t < 1 / 6f) return p + (q - p) * 6 * t;
		if (t < 1 / 2f) return q;
		if (t < 2 / 3f) return p + (q - p) * (2 / 3f - t) * 6;
		return p;
	}
}
