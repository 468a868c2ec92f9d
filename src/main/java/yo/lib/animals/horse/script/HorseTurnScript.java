package yo.lib.animals.horse.script;

import yo.lib.animals.horse.Horse;

/**
 * The horse turns round, through the frames of its turn track, and then faces the other way.
 */
public class HorseTurnScript extends HorseScript {
	private float myTime;

	public HorseTurnScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		myHorse.headDown = false;
		myHorse.selectTrack("turn");
		myTime = 0;
	}

	@Override
	protected void doTick(float dt) {
		myTime += dt;
		float share = myTime / (8 * FRAME_MS);
		showTrackAt("turn", share);
		// The direction flips only after the last turn frame, when the picture already faces the
		// other way.
		if (share < 1) return;
		myHorse.setDirection(myHorse.getDirection() == 1 ? 2 : 1);
		// The standing picture is shown for the new direction.
		myHorse.selectTrack("stand");
		finish();
	}
}
