package yo.lib.ui.weather;

import rs.lib.graphics.MovieClip;
import rs.lib.graphics.Texture;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;

/**
 * A weather icon. Its frames are the indices WeatherIconPicker gives; frameIndex is the one
 * shown. It keeps the chance of precipitation of its weather, NaN where none is given.
 */
public class WeatherIcon extends MovieClip {
	/**
	 * The index of a weather that no icon shows.
	 */
	public static final int UNSUPPORTED = -2;

	/**
	 * -1 until a weather is selected, or when it has no id; UNSUPPORTED for an unknown id.
	 */
	public int frameIndex = -1;

	private final WeatherIconPicker myPicker = new WeatherIconPicker();
	private float myPrecipitationChance = Float.NaN;

	public WeatherIcon(Texture[] frames) {
		super(frames);
	}

	/**
	 * With the frames of the clip.
	 */
	public WeatherIcon(MovieClip clip) {
		// The icon uses the clip's frames.
		this(clip.getFrames());
	}

	/**
	 * How much the weather of the frame matters where icons overlap: clear sky least, then more
	 * clouds, rain, snow, hail and thunderstorm most; -1 for no frame.
	 */
	public static int getImportanceIndex(int frameIndex) {
		// Frame 5, the partly cloudy night icon, gives 2; -1 and UNSUPPORTED give -1.
		return WeatherIconPicker.findIdIndex(frameIndex);
	}

	/**
	 * Shows the weather's icon, by day or by night; a weather without one hides the icon.
	 */
	public void selectWeather(Weather weather, boolean night) {
		int index = myPicker.pickForDayTime(weather, night);
		// Kept even when negative, so callers can tell no icon from an unknown one.
		frameIndex = index;
		Precipitation precipitation = weather.sky.precipitation;
		// NaN unless precipitation is given.
		myPrecipitationChance = precipitation.have() ? precipitation.probability : Float.NaN;
		setVisible(index >= 0);
		if (index >= 0) setFrame(index);
	}

	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}

	public void setPrecipitationChance(float value) {
		myPrecipitationChance = value;
	}
}
