package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * Runs another task, which may live on another thread, and finishes with it, taking its error.
 */
public class TaskWrapper extends Task {
	private Task myTask;

	private EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myTask.onFinishSignal.remove(this);
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					if (!myIsRunning) return;
					if (myTask.isCancelled()) {
						cancel();
					} else if (myTask.getError() != null) {
						errorFinish(myTask.getError());
					} else {
						done();
					}
				}
			});
		}
	};

	public TaskWrapper(Task task) {
		myTask = task;
	}

	public Task getTask() {
		return myTask;
	}

	@Override
	protected void doStart() {
		myTask.onFinishSignal.add(onTaskFinish);
		if (!myTask.isStarted()) {
			myTask.start();
		}
		else if (myTask.isFinished()) {
			onTaskFinish.onEvent(null);
		}
	}

	@Override
	protected void doCancel() {
		myTask.onFinishSignal.remove(onTaskFinish);
		if (myTask.isRunning()) {
			myTask.cancel();
		}
	}
}
