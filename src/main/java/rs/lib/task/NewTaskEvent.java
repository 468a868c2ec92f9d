/*
 * Type "newTask", carrying the task that TaskManager.add announces.
 */
package rs.lib.task;

import rs.lib.event.Event;

public class NewTaskEvent extends Event {
	public Task task;

	public NewTaskEvent(Task task) {
		super("newTask");
		this.task = task;
	}
}
