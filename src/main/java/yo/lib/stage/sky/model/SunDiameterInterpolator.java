package yo.lib.stage.sky.model;

/**
 * The sun's diameter on the sky: it looks larger near the horizon.
 */
public class SunDiameterInterpolator extends Interpolator {
	public static final SunDiameterInterpolator instance = new SunDiameterInterpolator();

	private SunDiameterInterpolator() {
		// At 20 degrees the diameter is halfway from 66 to the default.
		super(new float[] {0, 10, 30}, new Object[] {80f, 66f, SkyModel.DEFAULT_SUN_DIAMETER});
	}
}
