package yo.lib.animals.horse.script;

import yo.lib.animals.horse.Horse;

/**
 * The horse walks to the target x, its head up, and the script finishes there.
 */
public class HorseWalkScript extends HorseScript {
	/**
	 * 0 until setTargetX or setTargetScreenX is called. Set it before the script starts.
	 */
	private float myTargetX;

	public HorseWalkScript(Horse horse) {
		super(horse);
	}

	public void setTargetX(float value) {
		myTargetX = value;
	}

	/**
	 * The target as the horse's screen x, which is its x.
	 */
	public void setTargetScreenX(float value) {
		myTargetX = value;
	}

	@Override
	protected void doStart() {
		myHorse.headDown = false;
		myHorse.playTrack("walk", true);
	}

	@Override
	protected void doTick(float dt) {
		// Checked again because a control point listener may have cancelled this script.
		if (walkToward(myTargetX, dt) && isRunning()) finish();
	}
}
