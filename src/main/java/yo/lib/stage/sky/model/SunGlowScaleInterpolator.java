package yo.lib.stage.sky.model;

/**
 * How wide the glow around the sun is: widest low in the sky.
 */
public class SunGlowScaleInterpolator extends Interpolator {
	public static final SunGlowScaleInterpolator instance = new SunGlowScaleInterpolator();

	private SunGlowScaleInterpolator() {
		// At 5 degrees the scale is 1.15; below 0 degrees it stays 1.3.
		super(new float[] {0, 10, 40}, new Object[] {1.3f, 1f, 0.7f});
	}
}
