/*
 * Keeps TimerEvents sorted by due time and drives one Timer aimed at the earliest of them; each
 * tick removes the head, runs it with false and re-aims the timer. Due times use a queue clock
 * equal to the wall clock minus elapsedTime, the total time spent paused, so pausing delays every
 * pending event. The timer runs only while the queue is running and non-empty. Events removed
 * individually or flushed by runAll or dispose are run with true.
 */
package rs.lib.time;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class TimerQueue {
	
	private Timer timer;
	private ArrayList<TimerEvent>
	events;
	private boolean running;
	/**
	 * Set when the queue stops; the constructor also sets it, so the time before the first
	 * setRunning(true) counts as paused.
	 */
	private long lastTime = -1;
	private long elapsedTime = 0;
	
	/**
	 * Relies on the timer being armed only for the head event, so index 0 is the event that is
	 * due.
	 */
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			TimerEvent e = events.remove(0);
			e.run(false);
			scheduleNext();
		}
	};
	
	public TimerQueue() {
		running = false;
		timer = new Timer(1000);
		events = new ArrayList<TimerEvent>();
		lastTime = System.currentTimeMillis();
	}
	
	/**
	 * Pending events are run before the fields are cleared; the queue cannot be used afterward.
	 */
	public void dispose() {
		runAll();
		setRunning(false);
		timer = null;
		events = null;
	}
	
	/**
	 * Re-aims an active timer at the current head, then syncs whether the timer should run at all.
	 */
	public void refresh() {
		if((timer.isRunning()) && (events.size() != 0) && (running)) {
			scheduleNext();
		}
		updateTimer();
	}
	
	/**
	 * Resuming adds the paused span to elapsedTime, so a 3000 ms pause pushes every due time 3000
	 * ms later in wall time.
	 */
	public void setRunning(boolean b) {
		if(this.running == b) return;
		
		this.running = b;
		if(!b) {
			this.lastTime = System.currentTimeMillis();
		}
		else if(this.lastTime != -1) {
			this.elapsedTime += System.currentTimeMillis() - this.lastTime;
		}
		
		updateTimer();
	}
	
	/**
	 * The tick listener is attached only while the timer runs, so no ticks reach the queue while
	 * it is stopped or empty.
	 */
	private void updateTimer() {
		boolean shouldRun = (running && (events.size() != 0));
		if(timer.isRunning() == shouldRun) return;
		timer.setRunning(shouldRun);
		
		if(shouldRun) {
			timer.timerEvent.addListener(tickListener);
			scheduleNext();
		}
		else {
			timer.timerEvent.removeListener(tickListener);
		}
	}
	
	/**
	 * Acts only on an already running timer: it stops the timer and restarts it with the head's
	 * remaining time, clamped at 0. A head due at 5000 with the queue clock at 4200 gives 800 ms.
	 */
	private void scheduleNext() {
		TimerEvent e;
		long nextTime;
		long d;
		if(timer.isRunning() == false) return;
		
		timer.stop();
		
		if(running == false) return;
		if(events.size() == 0) return;
		
		e = events.get(0);
		nextTime = System.currentTimeMillis() - elapsedTime;
		d = Math.max(0, e.ms - nextTime);
		timer.setDelay(d);
		timer.start();
	}
	
	public void runAll() {
		int size = events.size();
		for(int i = 0; i < size; i++) {
			TimerEvent e = events.get(i);
			e.run(true);
		}
		events = new ArrayList<TimerEvent>();
		updateTimer();
	}
	
	/**
	 * Inserts before the first strictly later event, so events with equal due times keep their
	 * insertion order. If the new event becomes the head, the timer is re-aimed.
	 */
	public TimerEvent addEvent(TimerEvent event)
	{
		int len;
		long min = System.currentTimeMillis() - elapsedTime;
		event.ms = min + event.delay;
		len = events.size();
		// events are kept sorted by their due time
		int index = len;
		for(int i = 0; i < len; i++) {
			min = events.get(i).ms;
			if(event.ms < min) {
				index = i;
				break;
			}
		}
		events.add(index, event);
		updateTimer();
		if(index == 0) {
			scheduleNext();
		}
		return event;
	}
	
	/**
	 * An unknown event is only logged. A removed event is still run with true, and the timer is
	 * re-aimed if it was the head.
	 */
	public void removeEvent(TimerEvent timerEvent) {
		int index = events.indexOf(timerEvent);
		if(index == -1) {
			Log2.logError("TimerQueue.removeEvent(), event not found");
			return;
		}
		events.remove(index);
		timerEvent.run(true);
		updateTimer();
		
		if(index == 0) {
			scheduleNext();
		}
	}

}
