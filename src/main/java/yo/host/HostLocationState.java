package yo.host;

import rs.lib.event.Event;
import rs.lib.time.Moment;

/**
 * A location and the moment chosen for it on the home screen.
 */
public class HostLocationState extends Event {
	public String locationId;
	public Moment moment;

	public HostLocationState(String locationId, Moment moment) {
		// Dispatched as a "change" event that carries the location and moment itself.
		super("change");
		this.locationId = locationId;
		this.moment = moment;
	}
}
