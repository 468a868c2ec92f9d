package rs.lib.util;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * Ticks on the thread that created it, every delay ms while running; with a repeat count it stops
 * after that many ticks.
 */
public class Timer {
	public EventDispatcher onTick = new EventDispatcher();
	public EventDispatcher timerEvent = onTick;
	public EventDispatcher dispatcher = onTick;

	private final Handler myHandler;
	private final Event myEvent = new Event("tick");
	private long myDelay;
	private int myRepeatCount;
	private int myCount = 0;
	private boolean myIsRunning = false;

	private final Runnable myTick = new Runnable() {
		@Override
		public void run() {
			long now = SystemClock.uptimeMillis();
			myDelta = now - myLastTickMs;
			myLastTickMs = now;
			myCount++;
			if (myRepeatCount != 0 && myCount >= myRepeatCount) {
				myIsRunning = false;
			} else {
				myHandler.postDelayed(myTick, myDelay);
			}
			onTick.dispatch(myEvent);
		}
	};

	public Timer(long delay) {
		this(delay, 0);
	}

	public Timer(long delay, int repeatCount) {
		myDelay = delay;
		myRepeatCount = repeatCount;
		Looper looper = Looper.myLooper();
		myHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
	}

	public void start() {
		myHandler.removeCallbacks(myTick);
		myIsRunning = true;
		myLastTickMs = SystemClock.uptimeMillis();
		myHandler.postDelayed(myTick, myDelay);
	}

	public void stop() {
		myIsRunning = false;
		myHandler.removeCallbacks(myTick);
	}

	/**
	 * Stopped, and its listeners dropped.
	 */
	public void dispose() {
		stop();
		onTick.removeAll();
	}

	public void reset() {
		myCount = 0;
	}

	public boolean isRunning() {
		return myIsRunning;
	}

	public void setDelay(long delay) {
		myDelay = delay;
	}

	public void setPlay(boolean value) {
		setRunning(value);
	}

	public void setRunning(boolean value) {
		if (value) {
			start();
		} else {
			stop();
		}
	}

	public String name;

	public void setRepeatCount(int repeatCount) {
		myRepeatCount = repeatCount;
	}

	public EventDispatcher tickEvent = onTick;
	public EventDispatcher tickEvents = onTick;

	private long myLastTickMs = -1;
	private long myDelta = 0;

	/**
	 * Ms between the last tick and the one before it, or the timer's start for the first tick.
	 */
	public long getDelta() {
		return myDelta;
	}
}
