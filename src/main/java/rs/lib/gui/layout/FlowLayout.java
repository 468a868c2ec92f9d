package rs.lib.gui.layout;

import rs.lib.graphics.DisplayObject;
import rs.lib.locale.RsLocale;

/**
 * Places the shown children in a row, gap apart, leftwards from the row's right end in a
 * right-to-left locale when rtlAware; across the row they align as setAlign says: 0 top,
 * 1 middle, 2 bottom.
 */
public class FlowLayout extends Layout {
	public boolean rtlAware = false;
	private float myGap = 0;
	private int myAlign = 1;

	public void setGap(float value) {
		myGap = value;
	}

	public void setAlign(int value) {
		myAlign = value;
	}

	@Override
	public void apply() {
		// Starts at minus the gap, so n shown children add only n-1 gaps: widths 10 and 20 with
		// gap 5 give 35.
		float width = -myGap;
		float height = 0;
		int n = myTarget.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = myTarget.getChildAt(i);
			if (!child.isVisible()) continue;
			width += child.getWidth() + myGap;
			height = Math.max(height, child.getHeight());
		}
		boolean rtl = rtlAware && RsLocale.rtl;
		float x = 0;
		for (int i = 0; i < n; i++) {
			DisplayObject child = myTarget.getChildAt(i);
			if (!child.isVisible()) continue;
			child.setX(rtl ? width - x - child.getWidth() : x);
			// Align 0, 1 or 2 takes none, half or all of the spare height: height 20, child 10,
			// align 1 gives y 5.
			child.setY((float)Math.floor((height - child.getHeight()) * myAlign / 2));
			x += child.getWidth() + myGap;
		}
	}
}
