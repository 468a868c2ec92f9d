package yo.lib.animals.horse.script;

import yo.lib.animals.horse.Horse;

/**
 * The horse stands still for delay ms, its head turned as headDirection says (3 toward the
 * viewer, 4 ahead).
 */
public class HorseStandIdleScript extends HorseScript {
	public int headDirection = 4;
	public long delay = 3000;
	private float myTime;

	public HorseStandIdleScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		myHorse.headDown = false;
		if (headDirection == 3) myHorse.selectTrack("head");
		else myHorse.selectTrack("stand");
		myTime = 0;
	}

	@Override
	protected void doTick(float dt) {
		myTime += dt;
		// The share is not clamped here. showTrackAt holds the last frame, so the head stays
		// turned after about 267 ms.
		if (headDirection == 3) showTrackAt("head", myTime / (8 * FRAME_MS));
		// delay is in ms, like dt.
		if (myTime >= delay) finish();
	}
}
