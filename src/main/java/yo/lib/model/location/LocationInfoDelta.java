package yo.lib.model.location;

/**
 * What changed in a LocationInfo since the last apply().
 */
public class LocationInfoDelta {
	public boolean all = false;
	/**
	 * With all, this makes the location renew its weather requests.
	 */
	public boolean stationInfo = false;
	public boolean server = false;
}
