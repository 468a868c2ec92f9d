/*
 * A "launch" event whose target is the task being launched.
 */
package rs.lib.task;

public class TaskLaunchEvent extends TaskEvent {
	public TaskLaunchEvent(Task task) {
		super("launch");
		setTarget(task);
	}
}
