package yo.lib.effects.building.lights;

import rs.lib.util.RandomUtil;

/**
 * The colours of lit windows: offices, homes and the rooms kept lit all night.
 */
public class BlFactory {
	private static final int[] BUSINESS = {0xf2f6ff, 0xdfe9ff, 0xfff8e0};
	private static final int[] LIVING = {0xffd27a, 0xffc05a, 0xffe3a0, 0xf7b36b};
	private static final int[] DUTY = {0xc8e0ff, 0xe8f0d0};

	/**
	 * Each call draws anew, so neighbouring windows may get different colours.
	 */
	public static int randomiseBusinessWindowColor() {
		return RandomUtil.pick(BUSINESS);
	}

	public static int randomiseLivingWindowColor() {
		return RandomUtil.pick(LIVING);
	}

	public static int randomiseDutyWindowColor() {
		return RandomUtil.pick(DUTY);
	}
}
