package yo.lib.stage.landscape.parts;

import rs.lib.graphics.DisplayObject;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * A thing of the land that stays where it is, distance meters away; doUpdate colours it when it
 * is attached and when the light changes.
 */
public class StaticObjectPart extends LandscapePart {
	public StaticObjectPart(String name, float distance) {
		super(name);
		setDistance(distance);
	}

	@Override
	protected void doAttach() {
		doUpdate();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Only full and light changes recolour; other deltas leave the colours as they are.
		if (delta.all || delta.light) doUpdate();
	}

	/**
	 * This is empty here, and subclasses colour their own display objects.
	 */
	protected void doUpdate() {
	}

	/**
	 * Colours dob as a thing of the layer distance meters away.
	 */
	protected void setDistanceColorTransform(DisplayObject dob, float distance, String layer) {
		// The model fills the dob's colour transform, which takes effect once it is applied.
		stageModel.findColorTransform(dob.requestColorTransform(), distance, layer);
		dob.applyColorTransform();
	}
}
