/*
 * Combines pond sounds. Each update first forwards to a frog controller and a duck controller that
 * share the same context. It then runs its own chain of goose and crane calls during daylight
 * outside winter and naked seasons. That chain restarts only when the delay factor derived from
 * sun elevation changes, and each fired event plays one call and schedules the next.
 */
package yo.lib.sound;

import rs.lib.time.TimerEvent;
import rs.lib.sound.SoundPool;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Strings;

public class PondSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;
	private SoundPool mySoundPool;
	private FrogMultiSoundController myFrogController;
	private DuckMultiSoundController myDuckController;

	public PondSoundController(UniversalSoundContext context) {
		super(context);
		// Registering this pool with the context lets the context's setPlay and dispose reach it.
		mySoundPool = new SoundPool(context.soundManager);
		mySoundContext.add(mySoundPool);
		myFrogController = new FrogMultiSoundController(context);
		myDuckController = new DuckMultiSoundController(context);
	}

	public void update() {
		myFrogController.update();
		myDuckController.update();
		UniversalSoundContext sc = this.mySoundContext;
		float factor = Float.NaN;
		if(!sc.isWinterOrNaked()) {
			if(!Double.isNaN(sc.sunElevation) && sc.sunElevation > 0) {
				// The factor is 50 times the mapped 10..1 range, so delays reach up to 500 s near
				// the horizon and 50 s at elevation 8.
				factor = 50*MathUtil.map((float)sc.sunElevation, 0, 8, 10, 1);
			}
		}
		if(myDelayFactor == factor) {
			return;
		}
		myDelayFactor = factor;
		if(myPendingEvent != null) {
			mySoundContext.timerQueue.removeEvent(myPendingEvent);
		}
		if(Float.isNaN(factor)) {
			return;
		}
		scheduleSound();
	}
	
	private void scheduleSound() {
		long delay = (long)(myDelayFactor * 1000 * Math.random());
		String name = null;
		double t = (float)Math.random();
		// Random values below 0.3 pick a goose call, and all others pick the crane.
		if(t < 0.3) {
			name = "goose-" + Strings.pad(RandomUtil.range(1, 3));
		}
		else if(t < 0.3) {
			name = "heron-" + Strings.pad(RandomUtil.range(1, 3));
		}
		else if(t < 1) {
			name = "crane";
		}
		
		final String path = "yolib/" + name;
		
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if(isCancelled) {
					return;
				}
				float pan = RandomUtil.randomFloat(-1, 1);
				// Volume is 0.01 to 0.06 times 4, so 0.04 to 0.24. The call plays through the
				// inherited pool, not mySoundPool.
				float volume = (float)((0.01 + 0.05 * Math.random()) * 4);
				SoundPool.Sound s = myPool.get(path);
				s.pan = pan;
				s.volume = volume;
				s.play();
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
	

}
