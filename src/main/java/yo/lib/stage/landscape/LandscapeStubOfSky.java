package yo.lib.stage.landscape;

import rs.lib.graphics.DisplayStub;

/**
 * Stands for the sky behind a landscape's content while the content is not fully there, in the
 * colour of the sky at the horizon.
 */
public class LandscapeStubOfSky extends DisplayStub {
	public LandscapeStubOfSky(Landscape landscape) {
		// The colour is set once here and does not follow later changes of the sky.
		setColor(landscape.getStageModel().getSkyModel().findGradientColorForRatio(255));
	}
}
