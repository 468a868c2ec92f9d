package rs.lib.gui.layout;

import android.view.Gravity;

import rs.lib.graphics.DisplayObject;

/**
 * Places the shown children in a column, spacing (also called gap) apart, aligned across the
 * column as the gravity says (Gravity.LEFT, CENTER_HORIZONTAL or RIGHT).
 */
public class LinearLayout extends Layout {
	private float mySpacing = 0;
	private int myAlign = Gravity.LEFT;

	public void setSpacing(float value) {
		mySpacing = value;
	}

	public void setGap(float value) {
		setSpacing(value);
	}

	public void setAlign(int value) {
		myAlign = value;
	}

	@Override
	public void apply() {
		// The column is as wide as its widest shown child; hidden children take no space and are
		// not moved.
		float width = 0;
		int n = myTarget.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = myTarget.getChildAt(i);
			if (child.isVisible()) width = Math.max(width, child.getWidth());
		}
		float y = 0;
		for (int i = 0; i < n; i++) {
			DisplayObject child = myTarget.getChildAt(i);
			if (!child.isVisible()) continue;
			float x = 0;
			// Only the horizontal bits of the gravity count; vertical ones are ignored.
			int horizontal = myAlign & Gravity.HORIZONTAL_GRAVITY_MASK;
			if (horizontal == Gravity.RIGHT) x = width - child.getWidth();
			else if (horizontal == Gravity.CENTER_HORIZONTAL) x = (width - child.getWidth()) / 2;
			// Floored to whole pixels: width 25, child 10, centred, gives x 7.
			child.setX((float)Math.floor(x));
			child.setY(y);
			y += child.getHeight() + mySpacing;
		}
	}
}
