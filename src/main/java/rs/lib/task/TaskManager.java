package rs.lib.task;

import rs.lib.event.EventDispatcher;

/**
 * The tasks a stage is busy with: each one added is told by onNewTask (a NewTaskEvent) and is the
 * last task until the next.
 */
public class TaskManager {
	public final EventDispatcher onNewTask = new EventDispatcher();
	private Task myLastTask;

	public void add(Task task) {
		// Set before the dispatch, so listeners already see the task as the last one.
		myLastTask = task;
		onNewTask.dispatch(new NewTaskEvent(task));
	}

	public Task getLastTask() {
		return myLastTask;
	}
}
