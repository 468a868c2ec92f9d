/*
 * Reports which of a list of hour-stamped entries covers the current local hour of a Moment. The
 * covering entry is the last one whose hour is not past the current hour, wrapping to the final
 * entry before the first hour. checkEntry runs on moment changes, and while the moment is live it
 * also runs on a timer set to the next entry's hour. It dispatches a fresh copy of the entry on
 * changeSignal whenever the covering index changes.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Class that reports local time according to set of given range with a string that is associated with it.<br>
 * Can be paired with Moment tuned to local time zone.<br>
 */
public class LocalTimeMonitor {
	
	/**
	 * Where findIndex resumes its walk; it is kept between calls so each search starts from the
	 * previous result.
	 */
	private int searchIndex = 0;
	private Moment moment;
	private Timer timer;
	private List<LocalTimeEntry> entries;
	private int currentIndex = -1;
	private String name;
	public EventDispatcher changeSignal;
	
	public LocalTimeMonitor(){
		this(null);
	}
	
	public LocalTimeMonitor(Moment aMoment){
		if(aMoment != null){
			this.moment = aMoment;
			this.moment.changeSignal.add(momentListener);
		}
		timer = new Timer(1000);
		timer.onTick.add(timerListener);
		// Must exist before scheduleTick, which reads its size.
		entries = new ArrayList<LocalTimeEntry>();
		scheduleTick();
		changeSignal = new EventDispatcher();
	}
	
	public void stop(){
		timer.stop();
		timer.onTick.remove(timerListener);
		if(moment != null){
			moment.changeSignal.remove(momentListener);
		}
	}
	
	private EventListener momentListener = new EventListener() {
		public void onEvent(Event e) {
			checkEntry();
			scheduleTick();
		}
	};
	
	private EventListener timerListener = new EventListener() {
		public void onEvent(Event e) {
			checkEntry();
		}
	};
	
	private void checkEntry(){
		if(moment == null) return;
		if(entries.size() == 0) return;
		int index = findIndex();
		int previousIndex = currentIndex;
		currentIndex = index;
		// Re-armed on every check, even without an index change, so each timer tick schedules the
		// next boundary.
		if(moment.isLive()) scheduleTick();
		if(previousIndex == index) return;
		LocalTimeEntry eo = entries.get(index);
		LocalTimeEntry entry = new LocalTimeEntry(eo.hour, eo.name);
		changeSignal.dispatch(entry);
	}
	
	/**
	 * Moves the search index from its last position to the entry that covers the current local hour
	 */
	private int findIndex(){
		float timeHour = moment.getLocalRealHour();
		
		int len = entries.size();
		int safeLimit = 1000;
		// Example with hours 6, 12, 18, 22, hour 19 and a start at index 1: the walk steps forward
		// to 22, finds 19 below it and returns 2. At hour 3 it walks back to index 0 and returns
		// 3, the previous day's 22 entry. Both loops share safeLimit.
		do {
			if(timeHour >= entries.get(searchIndex).hour){
				do {
					if(searchIndex == len - 1) return searchIndex;
					++searchIndex;
					if(timeHour < entries.get(searchIndex).hour){
						--searchIndex;
						return searchIndex;
					}
				} while(--safeLimit != 0);
				Log2.error("Infinite loop in LocalTimeMonitor");
				return 0;
			}
			if(searchIndex == 0) {
				return len - 1;
			}
			--searchIndex;
		} while(--safeLimit != 0);
		
		Log2.error("Infinite loop in LocalTimeMonitor");
		return 0;
	}
	
	public void setEntries(List<LocalTimeEntry> aOffers){
		// Sorts the caller's list in place and keeps that same list; entries with equal hours keep
		// their given order, and findIndex picks the last of them.
		sortEntries(aOffers);
		this.entries = aOffers;
		// Reset because the old position may lie outside the new list.
		searchIndex = 0;
		if(moment == null) return;
		checkEntry();
	}
	
	public static void sortEntries(List<LocalTimeEntry> entries){
		Collections.sort(entries, new Comparator(){
    		public int compare(Object p1, Object p2){
    			return compareEntries((LocalTimeEntry)p1, (LocalTimeEntry)p2);
    		}
    	});
	}
	
	private static int compareEntries(LocalTimeEntry p1, LocalTimeEntry p2){
		return Float.compare(p1.hour, p2.hour);
	}
	
	public void setMoment(Moment aValue){
		if(aValue == null) {
			Log2.error("LocalTimeMonitor.setMoment(), moment is undefined");
			return;
		}
		if(aValue == this.moment) return;
		if(this.moment != null) this.moment.changeSignal.remove(momentListener);
		this.moment = aValue;
		this.moment.changeSignal.add(momentListener);
		checkEntry();
		scheduleTick();
	}
	
	private void scheduleTick(){
		boolean isOn = moment != null && moment.isLive() && entries.size() != 0;
		if(!isOn) {
			timer.stop();
			return;
		}
		long delay = computeDelay();
		timer.setDelay(delay);
		timer.start();
	}
	
	private long computeDelay(){
		float currentHour = moment.getLocalRealHour();
		int nextIndex = (currentIndex + 1) % this.entries.size();
		float nextHour = this.entries.get(nextIndex).hour;
		float hourDelta = nextHour - currentHour;
		// next entry is on the following day
		if(hourDelta < 0) hourDelta += 24;
		// Example: at hour 19.5 with 22 as the next entry, the delta is 2.5 h, or 9,000,000 ms; at
		// hour 23 the next entry, 6, gives -17 + 24 = 7 h.
		long delay = (long)(hourDelta * 60 * 60 * 1000);
		if(delay < 0){
			Log2.error("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=" + name);
			delay = 0;
		}
		return delay;
	}
	
	public LocalTimeEntry getCurrentEntry(){
		if(currentIndex == -1) return null;
		// Also returns null when a later, shorter list leaves a stale index, since setEntries does
		// not recompute the index without a moment or with no entries.
		if(currentIndex > entries.size() - 1) return null;
		return this.entries.get(currentIndex);
	}
	
	public String getCurrentName(){
		LocalTimeEntry iv = getCurrentEntry();
		if(iv == null) return null;
		return iv.name;
	}

}
