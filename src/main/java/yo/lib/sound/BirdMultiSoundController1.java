/*
 * Plays randomly chosen bird tweets at random intervals while the sun is above the horizon, rain
 * is at most light, the temperature is not below zero, the wind is at most 12 and the season is
 * neither winter nor naked. update turns the shared context into a delay factor, where NaN means
 * silence. scheduleSound keeps one timer event on the context's queue at a time, and each event
 * plays a tweet and then schedules the next.
 */
package yo.lib.sound;

import rs.lib.time.TimerEvent;
import rs.lib.sound.SoundPool;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;
import rs.lib.util.Strings;

import yo.lib.model.location.climate.SeasonMap;

public class BirdMultiSoundController1 extends MultiSoundController {
	private static final float BIRD_TWEET_VOLUME_FACTOR = 0.2f;
	private static final int TRR_INDEX = 5;
	private static final int CUCKOO_INDEX = 15;
	private static final int[] FREQUENT = new int[]{1, 2, 3, 4, 6, 7, 8, 9, 10, 11, 12, 13, 14};
	private TimerEvent myPendingEvent;
	/**
	 * The last factor update computed, NaN while silent. scheduleSound multiplies its random delay
	 * by this value.
	 */
	private float myDelayFactor = Float.NaN;

	public BirdMultiSoundController1(UniversalSoundContext context) {
		super(context);
	}

	public void update() {
		UniversalSoundContext sc = this.mySoundContext;
		float factor = Float.NaN;
		if(!Double.isNaN(sc.sunElevation) && sc.sunElevation > 0) {
			factor = 1*MathUtil.map((float)sc.sunElevation, 0, 8, 10, 1);
		}
		if(sc.rainIntensity != null) {
			if("light".equals(sc.rainIntensity)) {
				// Light rain doubles the factor, so the gaps between tweets grow. A NaN factor
				// stays NaN.
				factor *= 2;
			}
			else {
				factor = Float.NaN;
			}
		}
		if(sc.tem < 0) {
			factor = Float.NaN;
		}
		if(sc.windSpeed > 12) {
			factor = Float.NaN;
		}
		boolean isWinterOrNaked = sc.seasonId == SeasonMap.SEASON_WINTER || sc.seasonId == SeasonMap.SEASON_NAKED;
		if(!Float.isNaN(factor) && isWinterOrNaked) {
			factor = Float.NaN;
		}
		// NaN never equals NaN, so a silent state never returns here. It falls through, removes
		// any pending event and stops below.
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
		double r = Math.random();
		if (r < 0.01f) {
			delay = (long)(20000*Math.random());
		}
		else {
			// The delay is in ms, up to 5000 times the factor: factor 10 near the horizon gives up
			// to 50 s and factor 1 up to 5 s. One call in a hundred instead draws up to 20 s,
			// whatever the factor.
			delay = (long)(5000*Math.random()*myDelayFactor);
		}
		
		int index = TRR_INDEX;
		double t = Math.random();
		// 98% of picks come from FREQUENT. The other 2% split 70/30 between cuckoo and TRR, which
		// is about 1.4% and 0.6% overall.
		if(t < 0.98) {
			int n = RandomUtil.range(0, FREQUENT.length - 1);
			index = FREQUENT[n];
		}
		else {
			t = Math.random();
			if(t < 0.7) {
				index = CUCKOO_INDEX;
			}
		}

		String name = "multi_tweet-" + Strings.pad(index);
		int loops = 0;
		// TRR never loops. Other samples repeat in 30% of picks, and in 2% of picks the higher
		// range replaces the lower one.
		if(index != TRR_INDEX) {
			t = (float)Math.random();
			if(t < 0.3f) {
				loops = RandomUtil.range(2, 5) - 1;
				if(t < 0.02f) {
					loops = RandomUtil.range(5, 8) - 1;
				}
			}
		}
		
		final String finalName = name;
		final int finalLoops = loops;
		myPendingEvent = new TimerEvent(delay) {
			@Override
			public void run(boolean isCancelled) {
				myPendingEvent = null;
				if(isCancelled) {
					return;
				}
				startSound(finalName, finalLoops);
				scheduleSound();
			}
		};
		mySoundContext.timerQueue.addEvent(myPendingEvent);
	}
	
	private void startSound(String name, int loops) {
		name = "yolib/" + name;
		float pan = RandomUtil.randomFloat(-1, 1);
		// The base of 0.1 to 0.6 is multiplied by 0.8, giving 0.08 to 0.48.
		float volume = (float)((0.1f + 0.5*Math.random())*BIRD_TWEET_VOLUME_FACTOR*4);
		SoundPool.Sound s = myPool.get(name);
		s.loops = loops;
		s.pan = pan;
		s.volume = volume;
		s.play();
	}

}
