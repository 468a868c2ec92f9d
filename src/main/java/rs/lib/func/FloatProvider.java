package rs.lib.func;

/**
 * Gives a float when asked, such as the pan of a sound from where its source is now.
 */
public interface FloatProvider {
	/**
	 * Called each time the value is needed, so it can follow changes.
	 */
	float run();
}
