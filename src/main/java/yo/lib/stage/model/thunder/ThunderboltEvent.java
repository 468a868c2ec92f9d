package yo.lib.stage.model.thunder;

import rs.lib.event.Event;

/**
 * A step of a thunderbolt: its start, its flash or its end.
 */
public class ThunderboltEvent extends Event {
	/**
	 * The same bolt object comes with all four events of one strike, so listeners can match them.
	 */
	private final Thunderbolt myBolt;

	public ThunderboltEvent(String type, Thunderbolt bolt) {
		super(type);
		myBolt = bolt;
	}

	public Thunderbolt getBolt() {
		return myBolt;
	}
}
