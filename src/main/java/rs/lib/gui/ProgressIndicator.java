package rs.lib.gui;

/**
 * Another name of ProgressBar; its colour is the bar's.
 */
public class ProgressIndicator extends ProgressBar {
	@Override
	public void setColor(int value) {
		setBarColor(value);
	}

	/**
	 * The part done, 0 to 1.
	 */
	public void setValue(float value) {
		// 0.4 becomes 40; the bar clamps values outside 0..1.
		setProgress(value * 100);
	}

	public void setPercent(float value) {
		setProgress(value);
	}
}
