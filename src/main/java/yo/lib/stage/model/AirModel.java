package yo.lib.stage.model;

import rs.lib.color.AlphaColor;
import rs.lib.color.ColorUtils;

import yo.lib.model.weather.model.WeatherVisibility;

/**
 * The mist of the air: how much a thing at some distance is covered, from the visibility of the
 * weather, and in what colour.
 */
public class AirModel {
	/**
	 * The colour of haze in full daylight.
	 */
	private static final int HAZE_COLOR = 0xc8d2dc;
	/**
	 * Contrast falls to 2% at the visibility distance (Koschmieder): ln(50) = 3.912.
	 */
	private static final float CONTRAST_THRESHOLD_LOG = 3.912f;

	private final YoStageModel myModel;
	private final AlphaColor myTempMist = new AlphaColor();

	public AirModel(YoStageModel model) {
		myModel = model;
	}

	/**
	 * The mist in front of a thing distance meters away: its colour and its cover, 0..1, into out.
	 */
	public AlphaColor distanceMistAlphaColor(float distance, AlphaColor out) {
		float visibility = myModel.getWeather().visibility.resolveDistance();
		// A missing or non-positive visibility counts as unlimited, so the next line never divides
		// by zero.
		if (Float.isNaN(visibility) || visibility <= 0) visibility = WeatherVisibility.UNLIMITED_DISTANCE;
		// Cover = 1 - e^(-3.912 d / V). At d = V the cover is 0.98, at d = V/2 about 0.86, and at
		// d = 0 it is 0.
		out.alpha = 1 - (float) Math.exp(-CONTRAST_THRESHOLD_LOG * distance / visibility);
		// The haze takes the ambient light's colour, so it darkens with the light.
		out.color = ColorUtils.multiply(HAZE_COLOR, myModel.light.getAmbientLightColor());
		return out;
	}

	/**
	 * The mist in front of a thing distance meters away as one ARGB colour, its alpha the cover.
	 */
	public int distanceMistCover(float distance) {
		// One scratch colour is shared by every call, so the result must not be used from two
		// threads at once.
		AlphaColor mist = distanceMistAlphaColor(distance, myTempMist);
		return ColorUtils.withAlpha(mist.color, mist.alpha);
	}
}
