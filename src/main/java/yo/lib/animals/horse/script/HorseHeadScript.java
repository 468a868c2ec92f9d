package yo.lib.animals.horse.script;

import yo.lib.animals.horse.Horse;

/**
 * The horse turns its head, through the frames of its head track: toward the viewer
 * (direction 3), or back ahead (4).
 */
public class HorseHeadScript extends HorseScript {
	public int direction = 3;
	private float myTime;

	public HorseHeadScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		myHorse.headDown = false;
		myHorse.selectTrack("head");
		myTime = 0;
	}

	@Override
	protected void doTick(float dt) {
		myTime += dt;
		// Eight frames at 30 fps take about 267 ms. The share is clamped so that it reaches
		// exactly 1 and finishes.
		float share = Math.min(1, myTime / (8 * FRAME_MS));
		// Direction 4 plays the head track backward, ending on its first frame.
		showTrackAt("head", direction == 3 ? share : 1 - share);
		if (share == 1) finish();
	}
}
