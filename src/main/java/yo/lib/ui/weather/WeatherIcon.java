package yo.lib.ui.weather;

/**
 * A weather icon. Its frames are the indices WeatherIconPicker gives.
 */
public class WeatherIcon {
	/**
	 * The index of a weather that no icon shows.
	 */
	public static final int UNSUPPORTED = -2;
}
