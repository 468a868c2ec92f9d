package yo.lib.ui.crumbBar;

import rs.lib.graphics.Texture;
import rs.lib.gui.Control;

/**
 * A row of crumbs, one for each page of a pager, the selected one apart; the theme gives their
 * pictures.
 */
public class CrumbBar extends Control {
	private Texture myCrumbTexture;
	private Texture mySelectedCrumbTexture;

	public void setCrumbTexture(Texture value) {
		myCrumbTexture = value;
		// Either texture change marks the bar for redrawing.
		invalidate();
	}

	public void setSelectedCrumbTexture(Texture value) {
		mySelectedCrumbTexture = value;
		invalidate();
	}
}
