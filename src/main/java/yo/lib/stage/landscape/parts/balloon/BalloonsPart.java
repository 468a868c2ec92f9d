package yo.lib.stage.landscape.parts.balloon;

import rs.lib.Range;

import yo.lib.stage.landscape.LandscapePart;

/**
 * The sky over the land where hot-air balloons fly, zRange meters away from the viewer.
 */
public class BalloonsPart extends LandscapePart {
	public Range zRange;

	public BalloonsPart(String name) {
		super(name);
	}
}
