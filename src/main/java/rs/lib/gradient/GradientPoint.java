package rs.lib.gradient;

/**
 * A colour stop of a gradient: its colour, its alpha (0..1) and its place, ratio, from 0 at the
 * top to 255 at the bottom.
 */
public class GradientPoint {
	public int color;
	/**
	 * The points of a gradient list are expected in ascending ratio, since lookup stops at the
	 * first one at or above.
	 */
	public float ratio;
	public float alpha;

	public GradientPoint(int color, float ratio) {
		// Fully opaque.
		this(color, ratio, 1);
	}

	public GradientPoint(int color, float ratio, float alpha) {
		this.color = color;
		this.ratio = ratio;
		this.alpha = alpha;
	}

	@Override
	public String toString() {
		return "color=0x" + Integer.toHexString(color) + ", ratio=" + ratio + ", alpha=" + alpha;
	}
}
