package yo.lib.stage.landscape;

import yo.lib.stage.sky.SkyPart;

/**
 * The landscape of the sky alone: the sky down to the manifest's horizon, over a land with no
 * picture. The stage keeps one, which stands for "Sky" and for the stage's empty state.
 */
public class SkyLandscape extends Landscape {
	@Override
	protected void doInit() {
		// The sky part goes in before the land part, and both hang on the root part.
		mySkyPart = new SkyPart("sky");
		myRootPart.add(mySkyPart);
		myLandPart = new LandPart("land");
		myRootPart.add(myLandPart);
	}
}
