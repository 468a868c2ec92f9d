package rs.lib.gui;

import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;

/**
 * The pointer of a tooltip, toward what it tells of.
 */
public class TooltipPointer extends DisplayObjectContainer {
	/**
	 * The image is added as the pointer's only child.
	 */
	public TooltipPointer(Image image) {
		addChild(image);
	}
}
