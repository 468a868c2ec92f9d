/*
 * Holds one selected index, -1 for none, and dispatches onChange only when it actually changes.
 */
package rs.lib.gui;

import rs.lib.event.EventDispatcher;

public class SelectionModel {
	public EventDispatcher onChange = new EventDispatcher();
	private int index = -1;
	
	public void setIndex(int value) {
		if (index == value) return;
		index = value;
		onChange.dispatch(null);
	}
	
	public int getIndex() {
		return index;
	}
}
