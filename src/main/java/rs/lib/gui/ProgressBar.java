/*
 * Draws a bar sprite over a background sprite; setProgress only invalidates, and doLayout later
 * sizes the control and stretches both sprites, the bar to the progress share of the width.
 */
package rs.lib.gui;

import rs.lib.graphics.Sprite;

/**
 * A bar over a background, filled to the progress (0 to 100) of its width.
 */
public class ProgressBar extends Control {
	private final Sprite myBackground = new Sprite();
	private final Sprite myBar = new Sprite();
	private float myProgress = 0;

	public ProgressBar() {
		addChild(myBackground);
		// Added after the background so the bar is drawn over it.
		addChild(myBar);
	}

	public void setBackgroundColor(int value) {
		myBackground.setColor(value);
	}

	public void setBackgroundAlpha(float value) {
		myBackground.setAlpha(value);
	}

	public void setBarColor(int value) {
		myBar.setColor(value);
	}

	public void setBarAlpha(float value) {
		myBar.setAlpha(value);
	}

	public void setProgress(float value) {
		if (myProgress == value) return;
		myProgress = value;
		invalidate();
	}

	public float getProgress() {
		return myProgress;
	}

	@Override
	protected void doLayout() {
		float w = Float.isNaN(explicitWidth) ? 0 : explicitWidth;
		float h = Float.isNaN(explicitHeight) ? 0 : explicitHeight;
		setSizeInternal(w, h, false);
		w = getWidth();
		h = getHeight();
		myBackground.setSize(w, h);
		// The progress is clamped to 0..100: on width 200, 40 gives 80 and 150 gives 200.
		myBar.setSize(w * Math.max(0, Math.min(100, myProgress)) / 100, h);
	}
}
