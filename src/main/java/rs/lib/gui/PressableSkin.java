package rs.lib.gui;

/**
 * A skin that shows whether its control is pressed.
 */
public interface PressableSkin {
	/**
	 * True for the pressed look, false for the normal one.
	 */
	void setPressed(boolean value);
}
