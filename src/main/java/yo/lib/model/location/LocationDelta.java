package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * What changed in a Location since its last "change" event. switched: the location now stands for
 * another place (all is set too); info: its LocationInfo changed; transientLocation: isTransient()
 * changed; weather: its current or forecast weather changed, null when neither did.
 */
public class LocationDelta {
	/**
	 * Set on a switch or on a change of all the manager's data; the weather requests are renewed
	 * then.
	 */
	public boolean all = false;
	public boolean switched = false;
	public boolean info = false;
	public boolean transientLocation = false;
	/**
	 * The weather delta is made only when current or forecast weather changes.
	 */
	public LocationWeatherDelta weather;
}
