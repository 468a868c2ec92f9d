/*
 * Turns a roughly 30-per-second Timer into a shared tick source. Each timer tick stores the
 * wall-clock milliseconds since the previous tick in elapsed and then dispatches tickSignal, so
 * listeners read elapsed during the dispatch. setPlay switches the timer and its listener on or
 * off and passes the state to the lazily created TimerQueue. Nothing ticks until setPlay(true) is
 * called.
 */
package rs.lib.time;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Simplifier for timer, can be shared by several entities<br>
 */
public class TimeTicker{
	
	public EventDispatcher tickSignal;
	public long elapsed;
	private TimerQueue clock;
	private Timer timer;
	private boolean playing;
	private long lastTime;
	private long accumulated;
	
	public TimeTicker(){
		tickSignal = new EventDispatcher();
		playing = false;
		lastTime = -1;
		accumulated = 0;
		// At timeScale 1 the interval is 1000/30 = 33.3, which the cast turns into 33 ms.
		timer = new Timer((long)((1000 / 30f) / Log2.timeScale));
	}
	
	public void dispose(){
		if(timer != null){
			timer.stop();
			timer = null;
		}
		if(clock != null){
			clock.dispose();
			clock = null;
		}
	}
	
	public void setPlay(boolean pValue){
		if(playing == pValue) return;
		playing = pValue;
		long currentTime = System.currentTimeMillis();
		timer.setPlay(pValue);
		if(pValue){
			if(!Float.isNaN(lastTime)){
				accumulated += currentTime - lastTime;
			}
			timer.onTick.add(timerListener);
		} else {
			timer.onTick.remove(timerListener);
		}
		// Restarting the measurement here keeps the first tick after a resume from counting the
		// paused time.
		lastTime = currentTime;
		if(clock != null){
			clock.setRunning(pValue);
		}
	}
	
	private EventListener timerListener = new EventListener() {
		public void onEvent(Event e) {
			elapsed = 0;
			long currentTime = System.currentTimeMillis();
			if(lastTime != -1){
				elapsed = currentTime - lastTime;
			}
			lastTime = currentTime;
			tickSignal.dispatch(null);
		}
	};
	
	public TimerQueue getClock(){
		if(clock == null){
			clock = new TimerQueue();
			clock.setRunning(playing);
		}
		return clock;
	}
	
	/**
	 * @return last time timer works
	 */
	public long getLastTime(){
		return lastTime;
	}


}
