package yo.lib.town.street;

import rs.lib.Range;
import rs.lib.util.RandomUtil;

import yo.lib.stage.model.YoStageModelDelta;

/**
 * Brings things onto a street: at start as many as the subclass wants seen at once, placed on the
 * screen, then one at a time after a delay drawn from myDelayRange (ms of the stage clock), coming
 * in from the edge, whenever the subclass says it can. The street ticks it.
 */
public abstract class AbstractStreetSpawnController {
	protected StreetLife myHost;
	/**
	 * Subclasses may replace this in their constructor, before start draws the first delay.
	 */
	protected Range myDelayRange = new Range(10000, 60000);
	private float myDelayMs;

	public AbstractStreetSpawnController(StreetLife host) {
		myHost = host;
	}

	public void start() {
		doStart();
		// Saturation only while spawning is allowed; otherwise the street starts empty and fills
		// one at a time.
		if (doCanSpawn()) {
			int n = doProvideSaturateCount();
			for (int i = 0; i < n; i++) {
				doSpawn(false);
			}
		}
		// The first delay runs from start, after any saturation.
		myDelayMs = RandomUtil.randomInRange(myDelayRange);
	}

	public void dispose() {
		doDispose();
	}

	public void tick(float dt) {
		myDelayMs -= dt;
		if (myDelayMs > 0) return;
		// A new delay is drawn even when the spawn is refused, so the check repeats only once per
		// delay.
		myDelayMs = RandomUtil.randomInRange(myDelayRange);
		if (doCanSpawn()) doSpawn(true);
	}

	public void stageModelChange(YoStageModelDelta delta) {
		doStageModelChange(delta);
	}

	protected void doStart() {
	}

	protected void doDispose() {
	}

	protected abstract boolean doCanSpawn();

	/**
	 * How many to place on the street at start.
	 */
	protected abstract int doProvideSaturateCount();

	/**
	 * One more: coming in from the edge after the start (true), or placed on the screen.
	 */
	protected abstract void doSpawn(boolean follow);

	protected void doStageModelChange(YoStageModelDelta delta) {
	}
}
