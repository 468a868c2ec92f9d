/*
 * Plays farm animal sounds, horse for role 0 and cow for role 1, on its own timer queue and sound
 * pool rather than the shared context. start begins a chain in which each fired event plays its
 * sound and schedules the next. setPlay pauses or resumes both the queue and the pool, and dispose
 * releases them.
 */
package yo.lib.sound;

import rs.lib.Log2;
import rs.lib.time.TimerQueue;
import rs.lib.time.TimerEvent;
import rs.lib.func.FloatProvider;
import rs.lib.sound.SoundController;
import rs.lib.sound.SoundPool;
import rs.lib.util.RandomUtil;

public class HorseSoundController {
	public static final String NEIGH_LONG = "horse_neigh_long";
	public static final String[] SNORT = new String[]{"horse_snort-01", "horse_snort-02", "horse_snort-03"};
	public static final String[] NEIGH = new String[]{"horse_neigh-01", "horse_neigh-02"};
	public static final String[] MOO = new String[]{"moo-01", "moo-02", "moo-03", "moo-04"};
	public static final String[] SHEEP = new String[]{"sheep1"};
	private TimerQueue myTimerQueue;
	private float mySoundDelay;
	private TimerEvent myPendingEvent;
	private SoundPool myPool;
	/**
	 * Optional pan source. Without it sounds play centered, and any value it returns is clamped to
	 * -1..1.
	 */
	public FloatProvider providePan = null;
	private int myRole = 0;
	

	
	public HorseSoundController(SoundController soundManager, int role) {
		this.myRole = role;
		myTimerQueue = new TimerQueue();
		myPool = new SoundPool(soundManager);
		
	}
	
	public void dispose() {
		// A null pool marks an earlier dispose, so a second call only logs.
		if(myPool == null) {
			Log2.e("HorseSoundController disposed for the second time");
			return;
		}
		myTimerQueue.dispose();
		myPool.dispose();
		myPool = null;
	}
	
	public void start() {
		mySoundDelay = 150000;
		if(Float.isNaN(mySoundDelay)) {
			return;
		}
		scheduleSound();
	}
	
	private void scheduleSound() {
		// The delay is drawn up to twice mySoundDelay, so up to 300 s after start.
		long delay = (long)(Math.random()*mySoundDelay*2);
		
		String name;
		if(myRole == 0) {
			double p = (float)Math.random();
			// For horses, 5% of picks are the long neigh, 15% a short neigh and 80% a snort.
			if(p < 0.05) {
				name = "horse_neigh_long";
			}
			else if(p < 0.2) {
				name = RandomUtil.pick(NEIGH);
				
			}
			else {
				name = RandomUtil.pick(SNORT);
			}
		}
		else {
			if(myRole == 1) {
				name = RandomUtil.pick(MOO);
			}
			else {
				name = null;
			}
		}
		
		// Removing any pending event first keeps only one event queued, so calling start again
		// restarts the chain instead of adding a second one.
		if(myPendingEvent != null) {
			myTimerQueue.removeEvent(myPendingEvent);
		}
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
		myTimerQueue.addEvent(myPendingEvent);
	}
	
	public void startSound(String name) {
		name = "yolib/" + name;
		float pan;
		if(providePan != null) {
			pan = providePan.run();
		}
		else {
			pan = 0;
		}
		SoundPool.Sound s = this.myPool.get(name);
		s.loops = 0;
		s.pan = Math.min(1, Math.max(-1, pan));
		// Volume is fixed at 0.2.
		s.volume = Math.min(1, Math.max(0, 0.2f));
		s.play();
	}
	public void setPlay(boolean b) {
		myTimerQueue.setRunning(b);
		myPool.setPlay(b);
	}

}
