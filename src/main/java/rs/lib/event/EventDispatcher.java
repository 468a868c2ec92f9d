package rs.lib.event;

import java.util.ArrayList;

/**
 * A list of listeners; dispatch walks a snapshot, so a listener may remove itself or others while
 * it runs.
 */
public class EventDispatcher {
	private ArrayList<EventListener> myListeners = new ArrayList<EventListener>();

	public synchronized void add(EventListener listener) {
		if (!myListeners.contains(listener)) {
			myListeners.add(listener);
		}
	}

	public synchronized void remove(EventListener listener) {
		myListeners.remove(listener);
	}

	public void addListener(EventListener listener) {
		add(listener);
	}

	public void removeListener(EventListener listener) {
		remove(listener);
	}

	public void dispatch(Event event) {
		EventListener[] listeners;
		synchronized (this) {
			listeners = myListeners.toArray(new EventListener[myListeners.size()]);
		}
		for (EventListener listener : listeners) {
			listener.onEvent(event);
		}
	}

	public void dispatchEvent(Event event) {
		dispatch(event);
	}

	public synchronized void removeAll() {
		myListeners.clear();
	}
}
