package rs.lib.task;

import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;

/**
 * Runs a job once, later, on the thread that made the task; scheduling it again before it has run
 * changes nothing.
 */
public class DeferredTask {
	private final Runnable myJob;
	private final String myName;
	private final ThreadController2 myThreadController;
	private boolean myIsScheduled = false;

	private final Runnable myRun = new Runnable() {
		@Override
		public void run() {
			if (!myIsScheduled) return;
			myIsScheduled = false;
			myJob.run();
		}
	};

	public DeferredTask(Runnable job, String name) {
		myJob = job;
		myName = name;
		myThreadController = ImageCache.getController();
	}

	public void schedule() {
		if (myIsScheduled) return;
		myIsScheduled = true;
		myThreadController.post(myRun);
	}

	public void cancel() {
		myIsScheduled = false;
	}

	@Override
	public String toString() {
		return myName;
	}
}
