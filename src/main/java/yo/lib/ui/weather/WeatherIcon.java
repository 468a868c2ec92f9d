package yo.lib.ui.weather;

import rs.lib.graphics.MovieClip;
import rs.lib.graphics.Texture;

import yo.lib.model.weather.model.Weather;

/**
 * A weather icon. Its frames are the indices WeatherIconPicker gives.
 */
public class WeatherIcon extends MovieClip {
	/**
	 * The index of a weather that no icon shows.
	 */
	public static final int UNSUPPORTED = -2;

	private final WeatherIconPicker myPicker = new WeatherIconPicker();

	public WeatherIcon(Texture[] frames) {
		super(frames);
	}

	/**
	 * Shows the weather's icon, by day or by night; a weather without one hides the icon.
	 */
	public void selectWeather(Weather weather, boolean night) {
		int index = myPicker.pickForDayTime(weather, night);
		setVisible(index >= 0);
		if (index >= 0) setFrame(index);
	}
}
