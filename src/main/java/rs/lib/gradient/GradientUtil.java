package rs.lib.gradient;

import java.util.ArrayList;

import rs.lib.color.AlphaColor;

public class GradientUtil {
	/**
	 * The colour and alpha at ratio, blended linearly between the points around it, written into
	 * out (a new AlphaColor when out is null). A ratio at or below the first point gives the first
	 * point; null when ratio is beyond the last point.
	 */
	public static AlphaColor getAlphaColor(ArrayList<GradientPoint> gradient, float ratio, AlphaColor out) {
		GradientPoint last = null;
		for (int i = 0, n = gradient.size(); i < n; i++) {
			GradientPoint point = gradient.get(i);
			// Requires ascending ratios; an empty list or a ratio past the last point returns
			// null.
			if (ratio > point.ratio) {
				last = point;
				continue;
			}
			if (out == null) out = new AlphaColor();
			// A ratio at or below the first point gives that point unblended.
			if (last == null) {
				out.color = point.color;
				out.alpha = point.alpha;
				return out;
			}
			// For example ratio 100 between points at 0 and 200 takes half of each.
			float k = (ratio - last.ratio) / (point.ratio - last.ratio);
			// Here last.ratio < ratio <= point.ratio, so the divisor is never zero and k is in
			// 0..1.
			out.color = blend(last.color, point.color, k);
			out.alpha = last.alpha + (point.alpha - last.alpha) * k;
			return out;
		}
		return null;
	}

	/**
	 * Each of red, green and blue taken k of the way from c1 to c2.
	 */
	private static int blend(int c1, int c2, float k) {
		int result = 0;
		for (int shift = 0; shift <= 16; shift += 8) {
			int a = (c1 >> shift) & 0xff;
			int b = (c2 >> shift) & 0xff;
			// With k in 0..1 each result stays within 0..255, so no mask is needed.
			result |= Math.round(a + (b - a) * k) << shift;
		}
		return result;
	}
}
