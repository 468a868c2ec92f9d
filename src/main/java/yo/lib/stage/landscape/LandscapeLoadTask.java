package yo.lib.stage.landscape;

import rs.lib.task.CompositeTask;

import yo.lib.stage.YoStage;

/**
 * Makes the landscape of an id for a stage and loads what it shows before it goes on stage; the
 * host then selects landscape on the stage, with the task's error if there is one.
 */
public class LandscapeLoadTask extends CompositeTask {
	/**
	 * Fixed for the task's life; the landscape made must be the one with this id.
	 */
	public final String landscapeId;
	/**
	 * The landscape made, set by the subclass while the task runs.
	 */
	public Landscape landscape;
	protected YoStage myYoStage;

	public LandscapeLoadTask(YoStage stage, String landscapeId) {
		myYoStage = stage;
		this.landscapeId = landscapeId;
	}
}
