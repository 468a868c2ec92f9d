package rs.lib.color;

/**
 * An RGB colour with a separate alpha, 0..1.
 */
public class AlphaColor {
	/**
	 * RGB only; the alpha is held in the field below.
	 */
	public int color;
	public float alpha;

	/**
	 * Colour 0 and alpha 0.
	 */
	public AlphaColor() {
	}

	public AlphaColor(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}
}
