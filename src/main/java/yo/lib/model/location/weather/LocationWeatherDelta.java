package yo.lib.model.location.weather;

/**
 * What changed in a LocationWeather; all when the location switched to another place.
 */
public class LocationWeatherDelta {
	/**
	 * current and forecast name the part that changed. all covers both.
	 */
	public boolean all = false;
	public boolean current = false;
	public boolean forecast = false;
}
