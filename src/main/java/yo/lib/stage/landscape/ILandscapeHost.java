package yo.lib.stage.landscape;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.ClassicSky;

/**
 * What shows a landscape: the stage model it shows, and the sky that its sky part borrows.
 */
public interface ILandscapeHost {
	YoStageModel getStageModel();

	/**
	 * YoStage makes one sky and hands that same sky to every landscape.
	 */
	ClassicSky getClassicSky();
}
