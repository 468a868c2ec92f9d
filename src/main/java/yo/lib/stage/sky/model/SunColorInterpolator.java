package yo.lib.stage.sky.model;

/**
 * The sun's colour: red at the horizon, yellow low in the sky, white high up.
 */
public class SunColorInterpolator extends Interpolator {
	public static final SunColorInterpolator instance = new SunColorInterpolator();

	private SunColorInterpolator() {
		// Integer values are blended as RGB; at 0 degrees the colour is halfway between the first
		// two.
		super(new float[] {-2, 2, 10, 30}, new Object[] {0xff6020, 0xff9a50, 0xffe0a0, 0xfff8ec});
	}
}
