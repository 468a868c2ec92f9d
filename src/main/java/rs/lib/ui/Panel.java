package rs.lib.ui;

import rs.lib.gui.Container;

/**
 * Another name of rs.lib.gui.Container, around a layout box.
 */
public class Panel extends Container {
	/**
	 * Whether a pointer over it shows as over a button; a touch screen shows no pointer.
	 */
	public boolean buttonMode = false;

	public Panel(LayoutBox content) {
		// The layout box becomes the container's content.
		super(content);
	}
}
