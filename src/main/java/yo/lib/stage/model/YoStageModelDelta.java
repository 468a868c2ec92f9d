package yo.lib.stage.model;

import yo.lib.model.location.moment.MomentModelDelta;

/**
 * What changed in the stage model since its last change event.
 */
public class YoStageModelDelta {
	/**
	 * Set when the whole moment model changed; the light, air, weather and day flags are then set
	 * too.
	 */
	public boolean all = false;
	/**
	 * The light of the scene: the sun went up or down, or the clouds changed.
	 */
	public boolean light = false;
	/**
	 * Also makes the thunder follow the weather before the event goes out.
	 */
	public boolean weather = false;
	/**
	 * The mist of the air, with its colour.
	 */
	public boolean air = false;
	/**
	 * The local day of the moment changed.
	 */
	public boolean day = false;
	public boolean animatePhotoLandscapes = false;
	/**
	 * The scene's surprises were turned on or off.
	 */
	public boolean fun = false;
	/**
	 * The change of the moment model behind this one, null when it did not change.
	 */
	public MomentModelDelta momentModelDelta;
}
