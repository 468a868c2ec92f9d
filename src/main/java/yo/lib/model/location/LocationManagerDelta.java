package yo.lib.model.location;

/**
 * What changed in the LocationManager since its last "change" event: everything, the home
 * location (home id, geo location, IP location), the selection, or the recents list.
 */
public class LocationManagerDelta {
	/**
	 * The location passes this flag to update(), which then marks all changed and renews the
	 * weather.
	 */
	public boolean all = false;
	public boolean home = false;
	public boolean selection = false;
	public boolean recents = false;
}
