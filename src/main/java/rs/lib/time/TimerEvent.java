package rs.lib.time;

/**
 * An event of a TimerQueue: run(false) when it is due, run(true) when it is removed or flushed.
 */
public abstract class TimerEvent {
	public long delay;
	public long ms;

	/**
	 * Only delay is set here; ms stays 0 until something assigns it.
	 */
	public TimerEvent(long delay) {
		this.delay = delay;
	}

	public abstract void run(boolean cancelled);
}
