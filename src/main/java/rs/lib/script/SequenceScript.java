/*
 * Runs queued scripts one after another, each after its own delay, and finishes when the queue is
 * empty. runNext removes the head entry and either starts it at once or waits on a one-shot Timer.
 * The child's finish signal calls runNext again, while a cancelled child cancels the whole
 * sequence. Entries are consumed as they run, so a restart continues with whatever remains.
 */
package rs.lib.script;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class SequenceScript extends Script {

	private ArrayList<QueueEntry> queue;
	private Timer timer;
	private Script currentScript;
	
	public SequenceScript(){
		queue = new ArrayList<QueueEntry> ();
	}
	
	protected void doStart() {
		runNext();
	}

	protected void doFinish() {
		if(timer != null){
			timer.stop();
			timer.onTick.remove(timerFinishListener);
			timer = null;
		}
	}

	protected void doCancel() {
		if(currentScript == null) return;
		Script script = currentScript;
		// Detaching first keeps the child's finish event from reaching subScriptFinishListener and
		// re-entering cancel or runNext.
		currentScript.onFinishSignal.remove(subScriptFinishListener);
		currentScript = null;
		script.cancel();
	}
	
	protected void doPlay(boolean pValue){
		if(timer != null)
			timer.setPlay(pValue);
		if(currentScript != null)
			currentScript.setPlay(pValue);
	}
	
	private EventListener subScriptFinishListener = new EventListener() {
		public void onEvent(Event event) {
			ScriptFinishEvent fe = (ScriptFinishEvent) event;
			if(fe.script.isCancelled()){
				if(currentScript != null) {
					currentScript.onFinishSignal.remove(subScriptFinishListener);
					currentScript = null;
				}
				cancel();
				return;
			}
			// Stops advancing once this sequence is no longer running.
			if(!myIsRunning) return;
			runNext();
		}
	};

	public void add(Script pScript) {
		add(pScript, 0);
	}

	public void add(Script pScript, long pDelay) {
		QueueEntry entry = new QueueEntry(pScript, pDelay);
		queue.add(entry);
	}

	private EventListener timerFinishListener = new EventListener() {
		public void onEvent(Event e) {
			timer.onTick.remove(timerFinishListener);
			startCurrent();
		}
	};
	
	private void runNext(){
		if(queue.size() == 0){
			finish();
			return;
		}
		QueueEntry q = queue.remove(0);
		currentScript = q.script;
		long delay = q.delay;
		if(delay == 0){
			startCurrent();
			return;
		} else {
			if(timer == null) timer = new Timer(1000, 1);
			timer.onTick.add(timerFinishListener);
			timer.setDelay(delay);
			timer.reset();
			timer.start();
		}
	}
	
	private void startCurrent(){
		currentScript.setPlay(isPlay());
		// Subscribed before start, so a child that finishes inside start is still followed by the
		// next entry.
		currentScript.onFinishSignal.add(subScriptFinishListener);
		currentScript.start();
	}
	
	public int size(){
		return queue.size();
	}
	
	private static class QueueEntry{
		public Script script;
		public long delay;
		public QueueEntry(Script pScript, long pDelay){
			script = pScript;
			delay = pDelay;
		}
	}
	
}
