package yo.lib.stage.sky.model;

import yo.lib.stage.model.YoStageModelDelta;

/**
 * What changed in the sky model since its last change event.
 */
public class SkyModelDelta {
	public boolean all = false;
	public boolean size = false;
	public boolean location = false;
	public boolean mist = false;
	/**
	 * The stage model's change behind this one, null when there was none.
	 */
	public YoStageModelDelta stageDelta;
}
