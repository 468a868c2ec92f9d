/*
 * Plays a random dog bark at random intervals, whatever the weather or time. update starts the
 * chain only when no event is pending, and each fired event plays its bark and schedules the next
 * on the context's timer queue.
 */
package yo.lib.sound;

import rs.lib.time.TimerEvent;
import rs.lib.sound.SoundPool;
import rs.lib.util.RandomUtil;
import rs.lib.util.Strings;

public class DogMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;

	public DogMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		if(myPendingEvent != null) {
			return;
		}
		scheduleSound();
	}
	
	private void scheduleSound() {
		// The delay is drawn up to 60 s. The sample is picked now and plays when the event fires.
		long delay = (long)(60000 * Math.random());
		String name = "dog-" + Strings.pad(RandomUtil.range(1, 10));

		final String finalName = name;
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if(isCancelled) {
					return;
				}
				startSound(finalName);
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
	
	private void startSound(String name) {
		name = "yolib/" + name;
		float pan = RandomUtil.randomFloat(-1, 1);
		// Volume is 0.1 to 0.3 times 0.4, so 0.04 to 0.12.
		float volume = (float)((0.1f + 0.2 * Math.random()) * 0.1f*4);
		SoundPool.Sound s = myPool.get(name);
		s.loops = 0;
		s.pan = pan;
		s.volume = volume;
		s.play();
	}

}
