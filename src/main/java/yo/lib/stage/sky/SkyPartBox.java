/*
 * Base class for boxes that make up the sky. Like Sky, it listens to the sky model's onChange only
 * while its content is visible and forwards changes to doSkyChange. The sky model and stage model
 * are read through the owning Sky on every call.
 */
package yo.lib.stage.sky;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.DisplayObject;
import rs.lib.ui2.Box;

import yo.lib.stage.model.YoStageModel;
import yo.lib.stage.sky.model.SkyModel;

public class SkyPartBox extends Box {
	protected Sky mySky;

	public SkyPartBox (Sky sky) {
		mySky = sky;
	}
	
	@Override
	protected void setContentVisible (boolean visible) {
		// The guard prevents a double subscribe or an unsubscribe that was never matched.
		if (myIsContentVisible == visible) return;
		super.setContentVisible(visible);
		if (visible) {
			getSkyModel().onChange.add(onSkyModelChange);
		} else {
			getSkyModel().onChange.remove(onSkyModelChange);
		}
	}

	private EventListener onSkyModelChange = new EventListener() {
		public void onEvent (Event event) {
			EventMessage e = (EventMessage) event;
			doSkyChange(e);
		}
	};

	protected void doSkyChange (EventMessage event) {
	}
	
	public SkyModel getSkyModel () {
		// This resolves through the Sky each time, so it returns null once the Sky is disposed and
		// has cleared its model.
		return mySky.getModel();
	}

	public YoStageModel getStageModel () {
		return getSkyModel().stageModel;
	}
	
	protected void layoutExpandChildren () {
		DisplayObject d;
		for (int i = 0; i < children.size(); i++) {
			d = children.get(i);
			if (!(d instanceof Box)) continue;
			((Box)d).setBounds(0, 0, getWidth(), getHeight());
		}
	}

}
