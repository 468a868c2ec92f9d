package rs.lib.task;

/**
 * Makes a task when it is needed; see TaskWrapper(ThreadController2, TaskBuilder).
 */
public interface TaskBuilder {
	/**
	 * Called on each start of the wrapper, on its controller's thread.
	 */
	Task build();
}
