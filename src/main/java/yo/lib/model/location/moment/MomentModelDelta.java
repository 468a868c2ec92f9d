package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * What changed in a MomentModel since its last "change" event; location is the location's own
 * delta when the location changed.
 */
public class MomentModelDelta {
	/**
	 * A new delta has every flag false and location null, so it reports no change.
	 */
	public boolean all = false;
	public LocationDelta location;
	public boolean astro = false;
	public boolean day = false;
	public boolean weather = false;
	public boolean moment = false;
}
