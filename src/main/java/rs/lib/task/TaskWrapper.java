package rs.lib.task;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.thread.ThreadController2;

/**
 * Runs another task, which may live on another thread, and finishes with it, taking its error.
 */
public class TaskWrapper extends Task {
	private Task myTask;

	private EventListener onTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myTask.onFinishSignal.remove(this);
			// The finish may come on the inner task's thread; it is applied on this wrapper's own
			// thread.
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					// A wrapper cancelled meanwhile ignores the finish.
					if (!myIsRunning) return;
					// Cancellation goes before an error, and an error before success.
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
		if (myBuilder != null) {
			startBuilt();
			return;
		}
		myTask.onFinishSignal.add(onTaskFinish);
		// An inner task already finished is answered at once; a running one is just listened to.
		if (!myTask.isStarted()) {
			myTask.start();
		}
		else if (myTask.isFinished()) {
			// Null event: the listener reads only the inner task's state.
			onTaskFinish.onEvent(null);
		}
	}

	@Override
	protected void doCancel() {
		if (myBuilder != null) {
			cancelBuilt();
			return;
		}
		myTask.onFinishSignal.remove(onTaskFinish);
		if (myTask.isRunning()) {
			myTask.cancel();
		}
	}

	private ThreadController2 myBuildController;
	private TaskBuilder myBuilder;

	/**
	 * The task is made by builder when this one starts, and made, started and cancelled on the
	 * thread of controller.
	 */
	public TaskWrapper(ThreadController2 controller, TaskBuilder builder) {
		myBuildController = controller;
		myBuilder = builder;
	}

	private void startBuilt() {
		myBuildController.runOnThread(new Runnable() {
			@Override
			public void run() {
				// Cancelled before the build came to run.
				if (isCancelled()) return;
				myTask = myBuilder.build();
				myTask.onFinishSignal.add(onTaskFinish);
				myTask.start();
			}
		});
	}

	private void cancelBuilt() {
		myBuildController.runOnThread(new Runnable() {
			@Override
			public void run() {
				// Null when cancelled before any build ran.
				if (myTask == null) return;
				myTask.onFinishSignal.remove(onTaskFinish);
				if (myTask.isRunning()) {
					myTask.cancel();
				}
			}
		});
	}
}
