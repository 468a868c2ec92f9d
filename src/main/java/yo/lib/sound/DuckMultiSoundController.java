/*
 * Plays random duck calls, paced by rain and temperature, outside winter and naked seasons. update
 * copies rain intensity and temperature from the shared context into its public fields and derives
 * a delay factor. It restarts the timer chain only when that factor changes, and each fired event
 * plays one call and schedules the next.
 */
package yo.lib.sound;

import rs.lib.time.TimerEvent;
import rs.lib.sound.SoundPool;
import rs.lib.util.RandomUtil;
import rs.lib.util.Strings;

public class DuckMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	public float sunElevation;
	public String seasonId;
	public boolean isSunRising;
	public String rainIntensity;
	public float tem;
	public float windSpeed;
	private float myDelayFactor = Float.NaN;

	public DuckMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		float factor = Float.NaN;
		rainIntensity = mySoundContext.rainIntensity;
		tem = mySoundContext.tem;
		boolean isSoundNeeded = !mySoundContext.isWinterOrNaked();
		if(isSoundNeeded) {
			if(rainIntensity == null) {
				// No rain gives delays up to 10 s and light rain up to 20 s. Any other intensity
				// leaves the factor NaN, which silences the ducks.
				factor = 10;
			}
			else if("light".equals(rainIntensity)){
				factor = 20;
			}
			if(tem < 0) {
				factor = Float.NaN;
			}
		}
		// NaN never equals NaN, so a silent state falls through to remove any pending event and
		// stop.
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
		long delay;
		double p = Math.random();
		if (p < 0.01) {
			// One call in a hundred waits up to four times longer, for example up to 40 s when
			// there is no rain.
			delay = (long)(4 * myDelayFactor * 1000 * Math.random());
		}
		else {
			delay = (long)(myDelayFactor * 1000 * Math.random());
		}
		
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if(isCancelled) {
					return;
				}
				int n = RandomUtil.range(1, 8);
				startSound(n);
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
	
	
	private void startSound(int n) {
		String name = "duck-" + Strings.pad(n);
		name = "yolib/" + name;
		int loops = 0;
		// Only samples 4 to 7 may repeat.
		if(n >= 4 && n <= 7) {
			loops = RandomUtil.range(1, 5) - 1;
		}
		float pan = RandomUtil.randomFloat(-1, 1);
		float u = (float)Math.random();
		// The fourth power skews volume low: u = 0.5 gives v = 0.0625 and a volume of (0.2 +
		// 0.0625) * 2 = 0.525.
		float v = u*u*u*u;
		float volume = (0.2f + 1 * v) * 0.5f*4;
		SoundPool.Sound s = myPool.get(name);
		s.loops = loops;
		s.pan = pan;
		s.volume = volume;
		s.play();
	}

}
