package yo.lib.animals.horse.script;

import rs.lib.util.RandomUtil;

import yo.lib.animals.horse.Horse;

/**
 * The horse grazes: it browses, head down, for 3 to 10 s, then takes a few steps on the way it
 * faces, and browses again, until another script takes over.
 */
public class HorseBrowseScriptAlpha extends HorseScript {
	private boolean myIsWalking;
	private float myTime;
	private float myTargetX;

	public HorseBrowseScriptAlpha(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		browse();
	}

	private void browse() {
		myIsWalking = false;
		myHorse.headDown = true;
		myHorse.playTrack("browse", true);
		// In ms, like dt: 3 to 10 s.
		myTime = RandomUtil.randomFloat(3000, 10000);
	}

	@Override
	protected void doTick(float dt) {
		if (myIsWalking) {
			// A control point listener may run another script and cancel this one. Browsing after
			// that would undo its track.
			if (walkToward(myTargetX, dt) && isRunning()) browse();
			return;
		}
		myTime -= dt;
		if (myTime > 0) return;
		myIsWalking = true;
		myHorse.headDown = false;
		myHorse.playTrack("walk", true);
		// In body units. For example, bodyScale 0.5 gives 10 to 40.
		float step = RandomUtil.randomFloat(20, 80) * myHorse.bodyScale;
		// Direction 1 faces left, so the step goes the way the horse faces.
		myTargetX = myHorse.getX() + (myHorse.getDirection() == 1 ? -step : step);
	}
}
