package rs.lib.gui;

/**
 * Something shown in a selected or a normal state.
 */
public interface Selectable {
	/**
	 * True for the selected state, false for the normal one.
	 */
	void setSelected(boolean value);
}
