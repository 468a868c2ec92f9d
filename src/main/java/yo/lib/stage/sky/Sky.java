/*
 * Base Box for a sky view that holds the stage and its SkyModel. It subscribes to the model's
 * onChange only while its content is visible and forwards each change to doSkyModelChange for
 * subclasses. Disposal hides the content first, which unsubscribes, and only then drops the
 * references.
 */
package yo.lib.stage.sky;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.DisplayObject;
import rs.lib.ui2.Box;

import yo.lib.stage.YoStage;
import yo.lib.stage.sky.model.SkyModel;

public class Sky extends Box {

	protected YoStage myYoStage;
	protected SkyModel myModel;

	public Sky (YoStage stage, SkyModel skyModel) {
		myYoStage = stage;
		myModel = skyModel;
	}

	@Override
	protected void doDispose () {
		super.doDispose();
		// Hiding must happen before myModel is nulled, because the unsubscribe in
		// setContentVisible reads myModel.
		setContentVisible(false);
		myYoStage = null;
		myModel = null;
	}
	
	@Override
	protected void setContentVisible (boolean visible) {
		// The guard keeps the listener from being added twice or removed when it was never added.
		if (myIsContentVisible == visible) return;
		super.setContentVisible(visible);
		if (visible) {
			myModel.onChange.add(onSkyModelChange);
		} else {
			myModel.onChange.remove(onSkyModelChange);
		}
	}

	private EventListener onSkyModelChange = new EventListener() {
		public void onEvent (Event event) {
			EventMessage e = (EventMessage)event;
			doSkyModelChange(e);
		}
	};
	
	protected void doSkyModelChange (EventMessage event) {
		
	}

	public YoStage getYoStage () {
		return myYoStage;
	}
	
	public SkyModel getModel () {
		return myModel;
	}

	protected void layoutExpandChildren () {
		DisplayObject d;
		for (int i = 0; i < children.size(); i++) {
			d = children.get(i);
			// Only Box children have setBounds; other display objects keep their own geometry.
			if (!(d instanceof Box)) continue;
			((Box)d).setBounds(0, 0, getWidth(), getHeight());
		}
	}

}
