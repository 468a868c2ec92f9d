package yo.lib.ui.forecastPanel;

import rs.lib.graphics.DisplayObject;
import rs.lib.gui.SkinnedControl;

/**
 * The line between two day tiles, drawn in the selected skin next to the selected day.
 */
public class DayTileSeparator extends SkinnedControl {
	public DisplayObject selectedSkin;
	public boolean selected = false;

	public DayTileSeparator() {
		// No skin at first; the theme sets it later.
		super(null);
	}

	@Override
	protected DisplayObject doPickSkin() {
		// A missing selected skin falls back to the default one.
		return selected && selectedSkin != null ? selectedSkin : myDefaultSkin;
	}
}
