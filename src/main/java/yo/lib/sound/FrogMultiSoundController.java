/*
 * Plays random frog croaks paced by sun elevation, rain and temperature, and stays silent in
 * winter and naked seasons. update builds a delay factor starting from 10. A change of factor
 * cancels the pending event and starts a new timer chain, in which each fired event plays its
 * croak and schedules the next.
 */
package yo.lib.sound;

import rs.lib.time.TimerEvent;
import rs.lib.sound.SoundPool;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Strings;

public class FrogMultiSoundController extends MultiSoundController {
	private TimerEvent myPendingEvent;
	private float myDelayFactor = Float.NaN;

	public FrogMultiSoundController(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		UniversalSoundContext sc = this.mySoundContext;
		float factor = Float.NaN;
		boolean isSoundNeeded = !sc.isWinterOrNaked();
		if(isSoundNeeded) {
			float factor2 = 10;
			
			// While the sun is not rising, elevations near the horizon shrink the factor toward
			// 0.1, so croaks come fastest there. At elevation 0 the second mapping gives 0.1,
			// making the factor 1 and delays up to 1 s. At elevation -1 the first mapping gives 1,
			// so the factor stays 10.
			if(!Double.isNaN(sc.sunElevation) && !sc.isSunRising) {
				if(sc.sunElevation < 0) {
					factor2*= MathUtil.map((float)sc.sunElevation, -1, 0, 1, 0.1f);
				}
				else if(sc.sunElevation < 1) {
					factor2*= MathUtil.map((float)sc.sunElevation, 0, 1, 0.1f, 1);
				}
				
			}
			if(sc.rainIntensity != null) {
				if("light".equals(sc.rainIntensity)) {
					factor2*= 2;
				}
				else {
					// Rain heavier than light silences the frogs, and so does a temperature below
					// zero.
					factor2 = Float.NaN;
				}
			}
			if(sc.tem < 0) {
				factor2 = Float.NaN;
			}
			factor = factor2;
		}
		// A NaN factor never equals the stored one, so it falls through to cancel and return.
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
		if (p < 0.03) {
			// 3% of delays stretch to up to four times the factor in seconds.
			delay = (long)(4 * myDelayFactor * 1000 * Math.random());
		}
		else {
			delay = (long)(myDelayFactor * 1000 * Math.random());
		}
		
		final String n = "frog-" + Strings.pad(RandomUtil.range(1, 12));
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if(isCancelled) {
					return;
				}
				startSound(n);
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
	
	
	private void startSound(String name) {
		name = "yolib/" + name;
		SoundPool.Sound s = myPool.get(name);
		s.loops = 0;
		s.pan = RandomUtil.randomFloat(-1, 1);
		float u = (float)Math.random();
		// Volume is (0.2 + u^4) * 0.8, which ranges from 0.16 to 0.96 and clusters near the low
		// end.
		s.volume = (0.2f + 1 * u*u*u*u) * 0.2f*4;
		s.play();
	}

}
