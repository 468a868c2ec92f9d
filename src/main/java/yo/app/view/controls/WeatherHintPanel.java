package yo.app.view.controls;

import rs.lib.gui.Container;

/**
 * The info flow's place for a hint on the weather, under the live button; nothing gives it a hint
 * here, so it stays hidden.
 */
public class WeatherHintPanel extends Container {
	/**
	 * The screen is taken but not kept; the panel only sets its name and starts hidden.
	 */
	public WeatherHintPanel(MainScreen screen) {
		name = "weatherHint";
		// Stays hidden until code outside this class makes it visible.
		setVisible(false);
	}
}
