/*
 * Plays a goat bleat at random intervals of up to two minutes whenever the sun is at or above the
 * horizon. update starts or cancels the timer chain only when that daylight state flips. The
 * caller sets volumeFactor and pan, and each sound reads them when it plays.
 */
package yo.lib.sound;

import rs.lib.time.TimerEvent;
import rs.lib.sound.SoundPool;

public class SheepFlockSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	public float volumeFactor = 1;
	public float pan = 0;
	private boolean myIsRunning = false;

	public SheepFlockSoundController(UniversalSoundContext context) {
		super(context);

	}

	public void update() {
		// A NaN elevation compares false, so it counts as not running.
		boolean isRunning = mySoundContext.sunElevation >= 0;
		if(myIsRunning == isRunning) {
			return;
		}
		if(myPendingEvent != null) {
			mySoundContext.timerQueue.removeEvent(myPendingEvent);
		}
		myIsRunning = isRunning;
		if(myIsRunning == false) {
			return;
		}
		scheduleSound();
	}
	
	private void scheduleSound() {
		long delay = (long)(2*60000 * Math.random());
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if(isCancelled) {
					return;
				}
				startSound("goat");
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}

	private void startSound(String name) {
		name = "yolib/" + name;
		SoundPool.Sound s = myPool.get(name);
		// The base volume of 0.05 to 0.1 is multiplied by volumeFactor and clamped to 0..1. For
		// example, volumeFactor 4 gives 0.2 to 0.4.
		float volume = (float)((0.05f+0.05f*Math.random()) * volumeFactor);
		s.volume = Math.min(1, Math.max(0, volume));
		s.pan = pan;
		s.play();
	}


}
