package yo.lib.stage.landscape;

import rs.lib.event.Event;

/**
 * An event from a landscape to its host, such as "openAlarmClock".
 */
public class LandscapeHostEvent extends Event {
	public LandscapeHostEvent(String type) {
		// The type alone names the event; it carries no other data.
		super(type);
	}
}
