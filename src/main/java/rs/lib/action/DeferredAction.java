package rs.lib.action;

import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;

/**
 * Runs a Runnable once, later, on the thread that created the action, however many times it was
 * invalidated before; apply() runs a pending run at once. Used to batch changes into one
 * validation. The creating thread needs a Looper.
 */
public class DeferredAction {
	private Runnable myRunnable;
	private final String myName;
	private final ThreadController2 myThreadController;
	private boolean myIsInvalid = false;

	private final Runnable myRun = new Runnable() {
		@Override
		public void run() {
			runIfInvalid();
		}
	};

	public DeferredAction(Runnable runnable, String name) {
		myRunnable = runnable;
		myName = name;
		// Bound to the controller of the thread that creates it; every posted run happens there.
		myThreadController = ImageCache.getController();
	}

	/**
	 * Schedules the run; may be called from any thread.
	 */
	public void invalidate() {
		synchronized (this) {
			// One post while a run is pending. After dispose() nothing is posted.
			if (myIsInvalid || myRunnable == null) return;
			myIsInvalid = true;
		}
		// Posted outside the lock.
		myThreadController.post(myRun);
	}

	public void schedule() {
		invalidate();
	}

	/**
	 * Runs now, on the calling thread, if a run is pending.
	 */
	public void apply() {
		runIfInvalid();
	}

	/**
	 * Drops a pending run.
	 */
	public synchronized void cancel() {
		// The posted run stays queued. It finds nothing pending and does nothing.
		myIsInvalid = false;
	}

	public synchronized void dispose() {
		myIsInvalid = false;
		// myIsInvalid is cleared together with the runnable, so a pending run always has a
		// runnable.
		myRunnable = null;
	}

	private void runIfInvalid() {
		Runnable runnable;
		synchronized (this) {
			if (!myIsInvalid) return;
			// Cleared first, so an invalidate() made by the run schedules a new one.
			myIsInvalid = false;
			runnable = myRunnable;
		}
		// Runs outside the lock, so the runnable may call invalidate() or cancel().
		runnable.run();
	}

	@Override
	public String toString() {
		return "DeferredAction " + myName;
	}
}
