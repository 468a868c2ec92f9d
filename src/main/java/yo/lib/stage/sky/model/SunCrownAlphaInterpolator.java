package yo.lib.stage.sky.model;

/**
 * How strong the sun's crown is: faint at the horizon, full high in the sky.
 */
public class SunCrownAlphaInterpolator extends Interpolator {
	public static final SunCrownAlphaInterpolator instance = new SunCrownAlphaInterpolator();

	private SunCrownAlphaInterpolator() {
		// At 0 degrees: 0.3 + 0.4 × 2 / 7 ≈ 0.41.
		super(new float[] {-2, 5, 20}, new Object[] {0.3f, 0.7f, 1f});
	}
}
