package rs.lib.animation;

import rs.lib.color.ColorUtils;

/**
 * Blends two colours, given as Integers, for a Tween.
 */
public class ColorEvaluator {
	public Object evaluate(float fraction, Object startValue, Object endValue) {
		// Both values must be Integers; others throw ClassCastException.
		return ColorUtils.interpolate((Integer) startValue, (Integer) endValue, fraction);
	}
}
