package rs.lib.task;

/**
 * A background task for database work.
 */
public abstract class DatabaseTask extends BackgroundTask {
}
