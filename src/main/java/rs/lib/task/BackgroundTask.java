package rs.lib.task;

import rs.lib.Log2;

/**
 * Runs doRun() on a thread of its own, then finishes on the thread that created the task.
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
				}
				// Finishes even when doRun throws, and only if the task still runs, not when
				// cancelled meanwhile.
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
