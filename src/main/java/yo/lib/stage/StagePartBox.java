package yo.lib.stage;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.ui2.Box;

import yo.lib.stage.model.YoStageModel;

/**
 * A layer of the stage over its landscape, such as the sun's glow or falling snow: it hears the
 * stage model's changes while its content is visible.
 */
public class StagePartBox extends Box {
	protected YoStage myYoStage;

	private final EventListener onStageChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The message's data is a YoStageModelDelta.
			doStageChange((EventMessage) event);
		}
	};

	public StagePartBox(YoStage stage) {
		myYoStage = stage;
	}

	public YoStageModel getModel() {
		return myYoStage.getModel();
	}

	@Override
	protected void setContentVisible(boolean visible) {
		// The guard stops the listener from being added twice, or removed when it was never added.
		if (myIsContentVisible == visible) return;
		super.setContentVisible(visible);
		if (visible) {
			// Changes made while the box is hidden are not heard, so a subclass must update when
			// it is shown again.
			getModel().onChange.add(onStageChange);
		} else {
			getModel().onChange.remove(onStageChange);
		}
	}

	/**
	 * A change of the stage model, its data a YoStageModelDelta.
	 */
	protected void doStageChange(EventMessage event) {
	}
}
