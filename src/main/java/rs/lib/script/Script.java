/*
 * Base lifecycle for scripts. start marks the script running, notifies onStartSignal and calls the
 * doStart hook; finish, reached directly or through cancel, clears running, calls doFinish, then
 * onFinishCallback and onFinishSignal. While the script runs with a ticker set, each ticker tick
 * calls tick, which passes time to a running subscript and then to doTick unless play is off.
 * Subclasses override the do* hooks, and runSubScript chains one child whose finish callback this
 * script owns.
 */
package rs.lib.script;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.TimeTicker;

public class Script {
	
	public static final String EVENT_FINISH = "finish";
	public FinishListener onFinishCallback;
	protected Script mySubScript;
	private FinishListener mySubScriptOnFinish;
	protected boolean myIsCancelled = false;
	protected boolean myIsRunning = false;
	protected boolean myStarted = false;
	protected boolean myIsPlay = true;
	protected TimeTicker myTicker;
	private ScriptFinishEvent myTempFinishEvent = new ScriptFinishEvent(this, EVENT_FINISH);
	private float myUin = 0;
	public EventDispatcher onStartSignal;
	public EventDispatcher onFinishSignal;
	private static float ourCounter = 0;
	
	
	private EventListener onTickerTick = new EventListener() {public void onEvent(Event e){tick(myTicker.elapsed);}};
	
	public Script(){
		myUin = ourCounter++;
		onStartSignal = new EventDispatcher();
		onFinishSignal = new EventDispatcher();
	}
	
	public void start(){
		 // Restarting a running script cancels it first, which fires its finish notifications
		 // before the new run begins.
		 if(myIsRunning) {
			 Log2.warning("Script is already running, cancelled.");
			 cancel();
		 }
		 myStarted = true;
		 myIsCancelled = false;
		 myIsRunning = true;
		 // Start listeners receive the same event object as finish listeners, and its type is
		 // EVENT_FINISH.
		 onStartSignal.dispatch(myTempFinishEvent);
		 doStart();
		 // A script that doStart has finished already ticks no more.
		 if(myTicker != null && myIsRunning) myTicker.tickSignal.add(onTickerTick);
	}
	
	public void cancel(){
		if(myIsCancelled){
			Log2.error("Script.cancel(), already cancelled, this=" + this);
			return;
		}
		// A script cancelled before it ever started still notifies its finish callback and signal,
		// without calling doCancel or doFinish.
		if(!myStarted){
			myIsCancelled = true;
			if(onFinishCallback != null) onFinishCallback.onEvent(this);
			onFinishSignal.dispatch(myTempFinishEvent);
			return;
		}
		if(!myIsRunning) return;
		myIsCancelled = true;
		if(mySubScript != null && mySubScript.isRunning()){
			mySubScript.cancel();
		}
		doCancel();
		// doCancel may already have finished the script, and a second finish call would only log
		// an error.
		if(!myIsRunning) return;
		finish();
	}
	
	protected void finish(){
		// Detached before the running check, so even a call on a stopped script leaves no tick
		// listener behind.
		if(myTicker != null) myTicker.tickSignal.remove(onTickerTick);
		if(!myIsRunning){
			Log2.error("Script.finish(), unexpected call, the script is not running");
			return;
		}	
		myIsRunning = false;
		doFinish();
		if(onFinishCallback != null) onFinishCallback.onEvent(this);
		onFinishSignal.dispatch(myTempFinishEvent);
	}
	
	public boolean isRunning(){
		return myIsRunning;
	}
	public boolean isCancelled(){
		return myIsCancelled;
	}
	
	public void tick(float t){
		if(!myIsPlay) return;
		if(mySubScript != null) mySubScript.tick(t);
		doTick(t);
	}
	
	protected void doStart(){}
	protected void doCancel(){}
	protected void doFinish(){}
	protected void doTick(float t){}
	protected void doPlay(boolean pValue){}
	
	public void setTicker(TimeTicker ticker){
		if(myIsRunning) {
			Log2.error("Script is already running, skipped, script=" + this);
			return;
		}
		if(myTicker == ticker) return;
		myTicker = ticker;
	}
	
	public void setPlay(boolean pValue){
		if(myIsPlay == pValue) return;
		myIsPlay = pValue;
		if(mySubScript != null) mySubScript.setPlay(pValue);
		doPlay(pValue);
	}
	
	public boolean isPlay(){
		return myIsPlay;
	}
	
	protected void runSubScript(Script pScript){
		runSubScript(pScript, null);
	}
	
	protected void runSubScript(Script pScript, FinishListener onFinishHandler){
		if(pScript == null) {
			Log2.error("Script.runSubScript(), script missing");
			return;
		}
		if(mySubScript != null){
			// Cancelling the old child fires handleSubScriptOnFinish, which clears
			// mySubScriptOnFinish, so the new handler has to be stored after this cancel.
			mySubScript.cancel();
			mySubScript = null;
		}
		mySubScriptOnFinish = onFinishHandler;
		mySubScript = pScript;
		mySubScript.onFinishCallback = handleSubScriptOnFinish;
		mySubScript.start();
		// A child that finishes inside start, such as a RunnableScript without a timer, has
		// already cleared mySubScript through the callback.
		if(mySubScript == null) return;
		mySubScript.setPlay(isPlay());
	}
	
	private FinishListener handleSubScriptOnFinish = new FinishListener() {
		public void onEvent(Script script) {
			// Both fields are cleared before the listener runs, so the listener can start the next
			// subscript; a cancelled child never reaches it.
			mySubScript = null;
			if(mySubScriptOnFinish != null){
				FinishListener listener = mySubScriptOnFinish;
				mySubScriptOnFinish = null;
				if(!script.isCancelled()) listener.onEvent(script);
			}
		}
	};
	
	
	public boolean isStarted(){
		return myStarted;
	}
	
	/**
	 * True from the first start onward unless the script was cancelled, including while it is
	 * still running.
	 */
	public boolean isComplete(){
		return isStarted() && !isCancelled();
	}

	/**
	 * Returns unique id of the script, taken from a counter when the script is created
	 */
	public float getUin() {
		return myUin;
	}

	public static class ScriptFinishEvent extends Event{
		public Script script;
		public ScriptFinishEvent(Script pScript, String type) {
			super(type);
			script = pScript;
		}
		
	}
	
	public interface FinishListener{
		public void onEvent(Script script);
	}
	
}
