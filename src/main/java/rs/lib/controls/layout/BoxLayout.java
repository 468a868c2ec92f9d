/*
 * Lays out the target's visible children along one axis in two passes. The first pass finds the
 * largest cross size; the second places each child along the axis and centres it across. Hidden
 * children are skipped in both passes and take no room.
 */
package rs.lib.controls.layout;

import rs.lib.graphics.DisplayObject;
import rs.lib.ui2.LayoutManager;

/**
 * Places the shown children one after another, spacing apart: in a row for orientation 2, in a
 * column otherwise, each centred across the line.
 */
public class BoxLayout extends LayoutManager {
	private static final int HORIZONTAL = 2;

	/**
	 * Any value other than HORIZONTAL, including this default of 1, gives a column.
	 */
	private int myOrientation = 1;
	private float mySpacing = 0;

	public void setOrientation(int value) {
		myOrientation = value;
	}

	public void setSpacing(float value) {
		mySpacing = value;
	}

	@Override
	public void apply() {
		boolean row = myOrientation == HORIZONTAL;
		float across = 0;
		int n = myTarget.children.size();
		for (int i = 0; i < n; i++) {
			DisplayObject child = myTarget.getChildAt(i);
			if (!child.isVisible()) continue;
			across = Math.max(across, row ? child.getHeight() : child.getWidth());
		}
		float position = 0;
		for (int i = 0; i < n; i++) {
			DisplayObject child = myTarget.getChildAt(i);
			if (!child.isVisible()) continue;
			if (row) {
				child.setX(position);
				// Centred in the row's height; with across 40 and a child height of 10, y is 15.
				child.setY((across - child.getHeight()) / 2);
				position += child.getWidth() + mySpacing;
			} else {
				child.setY(position);
				child.setX((across - child.getWidth()) / 2);
				position += child.getHeight() + mySpacing;
			}
		}
	}
}
