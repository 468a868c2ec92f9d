/*
 * Finishes the script once the tick durations it receives add up to the delay. It listens to its
 * own TimeTicker through tickListener, which doStart, setTicker and setPlay(true) attach while the
 * script is running and playing, and which doFinish and setPlay(false) detach. Each tick passes
 * the ticker's elapsed milliseconds through Script.tick into doTick.
 */
package rs.lib.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeTicker;

/**
 * Just delays its finish
 */
public class DelayScript extends Script {
	private TimeTicker ticker;
	private EventListener tickListener = new EventListener() {public void onEvent(Event e) {tick(ticker.elapsed);}};
	private long elapsed = 0;
	private long delay;
	
	public DelayScript(){
		this(1000);
	}
	
	public DelayScript(long time){
		if(time == -1){
			throw new Error("delay is -1");
		}
		this.delay = time;
	}
	
	protected void doStart(){
		this.elapsed = 0;
		if(myIsPlay && ticker != null) ticker.tickSignal.add(tickListener);
	}
	
	protected void doFinish(){
		if(ticker != null) ticker.tickSignal.remove(tickListener);
	}
	
	public void setPlay(boolean pValue){
		if(myIsPlay == pValue) return;
		super.setPlay(pValue);
		if(pValue) {
			if(myIsRunning && ticker != null) ticker.tickSignal.add(tickListener);
		} else {
			if(ticker != null) ticker.tickSignal.remove(tickListener);
		}
	}
	
	protected void doTick(float t){
		// Example: with a delay of 1000 and ticks of 33 ms, the total is 990 after 30 ticks and
		// 1023 on the 31st, which finishes the script.
		elapsed +=t;
		if(elapsed >= this.delay) finish();
	}
	
	public void setDelay(long pDelay){
		if(myIsRunning) throw new Error("DelayScript, script is running");
		this.delay = (long)(pDelay * Log2.timeScale);
	}
	
	public void setTicker(TimeTicker value){
		ticker = value;
		if(myIsPlay && myIsRunning) ticker.tickSignal.add(tickListener);
	}
	
}
