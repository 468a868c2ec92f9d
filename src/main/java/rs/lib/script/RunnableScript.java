/*
 * Runs its runnable when started and then finishes; with no timer set, all of this happens inside
 * start.
 */
package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Runs a runnable and finishes.
 */
public class RunnableScript extends Script{
	public Runnable runnable;
	private Timer timer;
	private EventListener timerListener = new EventListener() {public void onEvent(Event event) {runAndFinish();}};
	public RunnableScript(Runnable r){
		runnable = r;
	}
	
	protected void doStart(){
		if(timer == null) {
			runAndFinish();
			return;
		}
		timer.reset();
		timer.start();
	}
	
	private void runAndFinish(){
		if(runnable != null) runnable.run();
		// A runnable that cancels this script has already finished it through cancel, so calling
		// finish again is skipped.
		if(myIsCancelled) return;
		finish();
	}
	
}
