package yo.lib.ui.inspector;

import rs.lib.graphics.DisplayObject;
import rs.lib.gui.Control;

/**
 * A folder of the weather inspector; the theme gives its skin.
 */
public class InspectorFolder extends Control {
	/**
	 * This class neither adds the skin as a child nor sizes it itself.
	 */
	public DisplayObject skin;
}
