package rs.lib.task;

import rs.lib.Log2;
import rs.lib.RsError;

/**
 * Runs doRun() on a thread of its own, then finishes on the thread that created the task; a
 * runtime exception from doRun() is kept as the task's error.
 */
public abstract class BackgroundTask extends Task {
	protected abstract void doRun();

	@Override
	protected void doStart() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					doRun();
				}
				catch (RuntimeException e) {
					Log2.error(e);
					myError = new RsError(e);
				}
				myThreadController.post(new Runnable() {
					@Override
					public void run() {
						if (myIsRunning) {
							done();
						}
					}
				});
			}
		}, getName()).start();
	}
}
