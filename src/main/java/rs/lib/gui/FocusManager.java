package rs.lib.gui;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.ui2.DisplayUtil;

/**
 * The key focus of a stage: one control at a time has it, and the D-pad moves it to the nearest
 * focusable control in its direction.
 */
public class FocusManager {
	private Control myFocused;

	void onFocusChange(Control control, boolean focused) {
		if (!focused) {
			if (myFocused == control) myFocused = null;
			return;
		}
		Control old = myFocused;
		// Set before the old control is told, so its call back here with false does not clear the
		// new holder.
		myFocused = control;
		if (old != null && old != control) old.setFocused(false);
	}

	public Control getFocused() {
		return myFocused;
	}

	/**
	 * To the shown focusable control whose right edge is nearest to the left of the focused one;
	 * the focus stays where none is.
	 */
	public void moveFocusLeft() {
		if (myFocused == null || myFocused.stage == null) return;
		float left = globalX(myFocused);
		Control[] best = new Control[1];
		float[] bestDistance = {Float.MAX_VALUE};
		findLeft(myFocused.stage, left, best, bestDistance);
		if (best[0] != null) best[0].setFocused(true);
	}

	private void findLeft(DisplayObject object, float left, Control[] best, float[] bestDistance) {
		// A hidden object hides its whole subtree from the search.
		if (!object.isVisible()) return;
		if (object instanceof Control && object != myFocused && ((Control)object).isFocusable()) {
			// The gap from the candidate's right edge to the focused left edge. With left at 200,
			// a candidate at x 50 and 100 wide gives 50; negative gaps, from overlap or a place to
			// the right, are skipped.
			float distance = left - (globalX(object) + object.getWidth());
			// Strict less-than keeps the first one found, in child order, on a tie.
			if (distance >= 0 && distance < bestDistance[0]) {
				best[0] = (Control)object;
				bestDistance[0] = distance;
			}
		}
		if (!(object instanceof DisplayObjectContainer)) return;
		DisplayObjectContainer container = (DisplayObjectContainer)object;
		for (int i = 0; i < container.children.size(); i++) {
			findLeft(container.getChildAt(i), left, best, bestDistance);
		}
	}

	private static float globalX(DisplayObject object) {
		return DisplayUtil.localToGlobal(object, new Point2()).x;
	}
}
