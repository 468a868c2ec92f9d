package rs.lib.json;

import rs.lib.event.EventDispatcher;

/**
 * Options of an object, such as a landscape; onChange tells of their changes.
 */
public class Options {
	/**
	 * Listeners here hear each change of the options.
	 */
	public EventDispatcher onChange = new EventDispatcher();
}
