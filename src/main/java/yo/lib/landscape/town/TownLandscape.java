package yo.lib.landscape.town;

import yo.lib.landscape.NativeLandscape;
import yo.lib.stage.landscape.parts.garland.GarlandPart;

/**
 * The built-in landscape of the town, with a New Year garland across its street.
 */
public class TownLandscape extends NativeLandscape {
	@Override
	protected void doInit() {
		super.doInit();
		myView.add(new GarlandPart("garland_mc"));
	}
}
