package rs.lib.gui.layout;

import rs.lib.graphics.DisplayObject;
import rs.lib.locale.RsLocale;
import rs.lib.ui2.LayoutManager;

/**
 * Places the children one after another, gap apart: in a row when horizontal (leftwards from x 0
 * in a right-to-left locale), else in a column. Hidden children keep their place, as a scroller
 * hides the tiles out of view.
 */
public class TileLayout extends LayoutManager {
	public boolean horizontal = false;
	private float myGap = 0;

	public void setGap(float value) {
		myGap = value;
	}

	@Override
	public void apply() {
		// Only rows are mirrored; columns go down in either locale.
		boolean rtl = horizontal && RsLocale.rtl;
		float position = 0;
		int n = myTarget.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = myTarget.getChildAt(i);
			if (horizontal) {
				// In right-to-left, x grows negative: the first child, width 10, sits at -10; the
				// next, width 20 with gap 5, sits at -35.
				child.setX(rtl ? -position - child.getWidth() : position);
				child.setY(0);
				position += child.getWidth() + myGap;
			} else {
				child.setX(0);
				child.setY(position);
				position += child.getHeight() + myGap;
			}
		}
	}
}
