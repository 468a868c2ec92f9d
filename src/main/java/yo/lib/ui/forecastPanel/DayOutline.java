package yo.lib.ui.forecastPanel;

import rs.lib.graphics.Field;

/**
 * The outline of the forecast panel's focused day: a rectangle of its colour over the selected
 * tile.
 */
public class DayOutline extends Field {
	private final ForecastPanel myPanel;

	public DayOutline(ForecastPanel panel) {
		myPanel = panel;
	}

	/**
	 * Follows the selected tile, and hides where none is.
	 */
	public void update() {
		DayTile tile = myPanel.getSelectedTile();
		setVisible(tile != null);
		if (tile == null) return;
		// Only x and size follow the tile; y stays as set.
		setX(tile.getX());
		setSize(tile.getWidth(), tile.getHeight());
	}
}
