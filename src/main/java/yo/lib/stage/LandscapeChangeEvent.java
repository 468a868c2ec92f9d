package yo.lib.stage;

import rs.lib.event.Event;

import yo.lib.stage.landscape.Landscape;

/**
 * A landscape put on stage in place of another, null when there was none.
 */
public class LandscapeChangeEvent extends Event {
	public final Landscape oldLandscape;
	public final Landscape newLandscape;

	public LandscapeChangeEvent(Landscape oldLandscape, Landscape newLandscape) {
		// Every landscape change has the type "change".
		super("change");
		this.oldLandscape = oldLandscape;
		this.newLandscape = newLandscape;
	}
}
