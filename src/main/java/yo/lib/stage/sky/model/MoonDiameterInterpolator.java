package yo.lib.stage.sky.model;

/**
 * The moon's diameter on the sky: it looks larger near the horizon.
 */
public class MoonDiameterInterpolator extends Interpolator {
	public static final MoonDiameterInterpolator instance = new MoonDiameterInterpolator();

	private MoonDiameterInterpolator() {
		// At 5 degrees the diameter is 73, halfway between 80 and 66.
		super(new float[] {0, 10, 30}, new Object[] {80f, 66f, SkyModel.DEFAULT_MOON_DIAMETER});
	}
}
