/*
 * Drives a Timer whose interval is the given milliseconds times Log2.timeScale (33 by default),
 * calling the onTimer hook on each timer tick for subclasses to override. The timer runs while the
 * script is both running and playing: updateTimer applies that rule after start and on each
 * setPlay change, and finish stops the timer and drops the listener.
 */
package rs.lib.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class TimerScript extends Script {
	protected Timer timer;
	protected long interval;
	
	public TimerScript(){
		this(33);
	}
	
	public TimerScript(long p_interval){
		timer = new Timer((long)(p_interval * Log2.timeScale));
	}
	
	public void start(){
		super.start();
		updateTimer();
		timer.onTick.add(timerListener);
	}
	
	protected void finish(){
		if(!myIsRunning){
			Log2.error("TimerScript.finish(), unexpected call, the script instanceof not running");
			return;
		}
		timer.stop();
		timer.onTick.remove(timerListener);
		super.finish();
	}
	
	private EventListener timerListener = new EventListener() { public void onEvent(Event e) {onTimer(e);}};
	protected void onTimer(Event e){	}

	/**
	 * Starts/stops timer according to script state
	 */
	private void updateTimer(){
		boolean isOn = myIsPlay && myIsRunning;
		if(isOn){
			timer.start();
		} else {
			timer.stop();
		}
	}

	public void setPlay(boolean pValue){
		if(myIsPlay == pValue) return;
		super.setPlay(pValue);
		updateTimer();
	}

	/**
	 * @return timer used by this script
	 */
	public Timer getTimer() {
		return timer;
	}

}
