package yo.lib.stage.model;

import rs.lib.color.ColorUtils;

/**
 * The light of the scene, from the sun's elevation and the clouds.
 */
public class LightModel {
	/**
	 * Sun elevations, in degrees, and the ambient light colour at each; in between the colour is
	 * blended.
	 */
	private static final float[] ELEVATIONS = new float[] {-18, -6, 0, 6, 20};
	private static final int[] COLORS = new int[] {0x303850, 0x6a6c90, 0xd09478, 0xf2dcc4, 0xffffff};
	/**
	 * The light under a full overcast, at the same elevation, is this much of the clear sky's.
	 */
	private static final float OVERCAST_BRIGHTNESS = 0.75f;

	private final YoStageModel myModel;

	public LightModel(YoStageModel model) {
		myModel = model;
	}

	/**
	 * The colour that lights the landscape, RGB.
	 */
	public int getAmbientLightColor() {
		return getLightColor(myModel.getWeather().sky.getOvercastTransitionPhase());
	}

	/**
	 * The colour of the light that falls on the overcast sheet from above: the sun's light at its
	 * elevation, which no cloud dims.
	 */
	public int getOvercastSheetLightColor() {
		// Phase 0 gives the clear-sky colour, whatever the overcast is.
		return getLightColor(0);
	}

	/**
	 * The light with the overcast's phase, 0 clear to 1 full.
	 */
	private int getLightColor(float phase) {
		float elevation = myModel.getAstro().sunMoonState.sunPosition.elevation;
		// The last colour stays for elevations above 20 degrees, where the loop finds no band.
		int color = COLORS[COLORS.length - 1];
		// At or below -18 degrees the darkest colour is used, without blending.
		if (elevation <= ELEVATIONS[0]) {
			color = COLORS[0];
		} else {
			for (int i = 1; i < ELEVATIONS.length; i++) {
				if (elevation > ELEVATIONS[i]) continue;
				// k is the place inside the band. For example, at 3 degrees, between 0 and 6, k =
				// 0.5.
				float k = (elevation - ELEVATIONS[i - 1]) / (ELEVATIONS[i] - ELEVATIONS[i - 1]);
				color = ColorUtils.interpolate(COLORS[i - 1], COLORS[i], k);
				break;
			}
		}
		// Under clouds the light dims and loses its colour toward grey.
		float luminance = ColorUtils.getLuminance(color);
		// The grey is 75% of the colour's luminance. For example, a luminance of 1 gives 191.
		int gray = Math.round(luminance * OVERCAST_BRIGHTNESS * 255);
		int overcast = (gray << 16) | (gray << 8) | gray;
		// The mask keeps only the RGB bits of the blend.
		return ColorUtils.interpolate(color, overcast, phase) & 0xffffff;
	}

	/**
	 * Too dark to see by for a person: the sun is more than 6 degrees below the horizon, as for
	 * the human dark time of the day.
	 */
	public boolean isDarkForHuman() {
		// The test is strict, so at exactly -6 degrees it is not yet dark.
		return myModel.getAstro().sunMoonState.sunPosition.elevation < -6;
	}

	/**
	 * How bright the ambient light is, 0 black to 1 white; lamps and lit windows show below some
	 * level of it.
	 */
	public float findAmbientLightLuminance() {
		return ColorUtils.getLuminance(getAmbientLightColor());
	}
}
