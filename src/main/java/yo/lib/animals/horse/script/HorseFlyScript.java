package yo.lib.animals.horse.script;

import yo.lib.animals.horse.Horse;

/**
 * The horse takes off with a flap of its wings, each flap lifting it again, and glides back down
 * to the ground it left, where the script finishes.
 */
public class HorseFlyScript extends HorseScript {
	/**
	 * Upward speed of a flap and the pull down, in body units a second and a second squared.
	 */
	private static final float FLAP_SPEED = 150;
	private static final float GRAVITY = 120;
	public int headDirection = 4;
	/**
	 * Stays 0 unless setGroundY is called before the script starts.
	 */
	private float myGroundY;
	private float mySpeedY;

	public HorseFlyScript(Horse horse) {
		super(horse);
	}

	public void setGroundY(float value) {
		myGroundY = value;
	}

	public void wingsFlap() {
		// y grows downward, so a flap gives an upward, negative speed: -150 at bodyScale 1.
		mySpeedY = -FLAP_SPEED * myHorse.bodyScale;
	}

	@Override
	protected void doStart() {
		myHorse.headDown = false;
		myHorse.playTrack("fly", true);
		wingsFlap();
	}

	@Override
	protected void doTick(float dt) {
		// dt comes in ms, and the speeds are per second.
		float dtSec = dt / 1000;
		mySpeedY += GRAVITY * myHorse.bodyScale * dtSec;
		float y = myHorse.getY() + mySpeedY * dtSec;
		// The horse lands only while falling. At the start the speed is negative, so a start at or
		// below the ground does not finish at once.
		if (y >= myGroundY && mySpeedY > 0) {
			myHorse.setY(myGroundY);
			myHorse.selectTrack("stand");
			finish();
			return;
		}
		myHorse.setY(y);
	}
}
