package yo.lib.stage.sky.model;

/**
 * How strong the glow around the sun is: none below the horizon, strongest as it rises and sets.
 */
public class SunGlowAlphaInterpolator extends Interpolator {
	public static final SunGlowAlphaInterpolator instance = new SunGlowAlphaInterpolator();

	private SunGlowAlphaInterpolator() {
		// Peaks at 1 at 2 degrees; at 0 degrees it is 0.5.
		super(new float[] {-2, 2, 15, 40}, new Object[] {0f, 1f, 0.7f, 0.5f});
	}
}
