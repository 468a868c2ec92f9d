package rs.lib.time;

import rs.lib.event.Event;

/**
 * A named range of the local day that starts at hour.
 */
public class LocalTimeEntry extends Event {
	public float hour;
	public String name;

	public LocalTimeEntry(float hour, String name) {
		// The entry is itself a "change" event that carries its hour and name.
		super("change");
		this.hour = hour;
		this.name = name;
	}
}
