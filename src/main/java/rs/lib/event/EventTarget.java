package rs.lib.event;

import rs.lib.thread.ThreadController2;

/**
 * An object whose events reach the listeners of onEvent on the thread of a given controller.
 */
public class EventTarget {
	public EventDispatcher onEvent = new EventDispatcher();

	public void dispatchEvent(Event event) {
		dispatchEvent(event, null);
	}

	public void dispatchEvent(final Event event, ThreadController2 controller) {
		// The same Event object reaches the listeners later, when a controller is given.
		event.setTarget(this);
		// With no controller, listeners run at once on the calling thread.
		if (controller == null) {
			onEvent.dispatch(event);
			return;
		}
		controller.post(new Runnable() {
			@Override
			public void run() {
				onEvent.dispatch(event);
			}
		});
	}
}
