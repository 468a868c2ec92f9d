package rs.lib.gui;

import java.util.HashMap;

import rs.lib.event.EventDispatcher;

/**
 * The style context of controls: colours and alphas by style name, and a signal for every drawn
 * frame.
 */
public class Stage {
	public EventDispatcher frameEvent = new EventDispatcher();
	protected final HashMap<String, Object> myStyle = new HashMap<String, Object>();

	/**
	 * -1 when the style has no colour of that name.
	 */
	public int getColor(String name) {
		Object value = myStyle.get(name);
		// A value of another type counts as absent. A stored colour of -1 gives the same result as
		// no colour.
		return value instanceof Integer ? (Integer) value : -1;
	}

	/**
	 * NaN when the style has no alpha of that name.
	 */
	public float getAlpha(String name) {
		Object value = myStyle.get(name);
		return value instanceof Float ? (Float) value : Float.NaN;
	}
}
