/*
 * Delays the wrapped task's start with a one-tick Timer. A cancel stops the timer and then passes
 * on to TaskWrapper's cancel.
 */
package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.Timer;

/**
 * Starts another task a delay after its own start, and finishes with it.
 */
public class DelayTask extends TaskWrapper {
	private final Timer myTimer;

	private final EventListener onTimer = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myTimer.onTick.remove(this);
			// A tick that arrives after a cancel leaves the wrapped task unstarted.
			if (!myIsRunning) return;
			// TaskWrapper's doStart, which this class overrides, is what starts the wrapped task.
			DelayTask.super.doStart();
		}
	};

	public DelayTask(long delayMs, Task task) {
		super(task);
		myTimer = new Timer(delayMs, 1);
	}

	@Override
	protected void doStart() {
		myTimer.onTick.add(onTimer);
		myTimer.start();
	}

	@Override
	protected void doCancel() {
		myTimer.stop();
		myTimer.onTick.remove(onTimer);
		super.doCancel();
	}
}
