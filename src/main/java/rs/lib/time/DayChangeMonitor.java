/*
 * Dispatches dayChangeSignal when the local day number of a Moment changes. checkDay runs on each
 * moment change and on a timer that, while the moment is live, is re-armed to fire just past the
 * next day boundary; stop detaches both sources.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

public class DayChangeMonitor {

	private Moment moment;
	private Timer timer;
	public EventDispatcher dayChangeSignal = new EventDispatcher();
	private int lastDay;
	
	public DayChangeMonitor(Moment moment){
		this.moment = moment;
		this.moment.changeSignal.add(momentListener);
		timer = new Timer(1000);
		timer.onTick.add(timerListener);
		checkDay();
	}
	
	public void stop(){
		moment.changeSignal.remove(momentListener);
		timer.onTick.remove(timerListener);
		timer.stop();
	}
	
	private EventListener momentListener = new EventListener() {
		public void onEvent(Event e) {
			checkDay();
		}
	};
	
	private EventListener timerListener = new EventListener() {
		public void onEvent(Event e) {
			checkDay();
		}
	};
	
	private void checkDay(){
		Date date = moment.getLocalNow();
		scheduleTimer(date);
		int dayNumber = DateUtils.toDayNumber(date);
		// lastDay starts at 0, so the constructor's first check usually dispatches, but no
		// listener can be attached by that point.
		if(lastDay == dayNumber) return;
		lastDay = dayNumber;
		dayChangeSignal.dispatch(null);
	}

	private void scheduleTimer(Date now) {
		timer.stop();
		if(!moment.isLive()) return;
		long delay = msUntilNextDay(now);
		timer.setDelay(delay);
		timer.start();
	}
	
	private long msUntilNextDay(Date date){
		long ms = DateUtils.getLocalMillis(date);
		// Example: when ms is 10 hours below the current time, the delay is 14 hours plus one
		// second.
		return ms + 86400000L + 1000L - date.getTime();
	}
	
}
