package yo.lib.ui.forecastPanel;

import rs.lib.graphics.DisplayObject;
import rs.lib.gui.Container;
import rs.lib.text.FontStyle;
import rs.lib.time.Moment;

/**
 * The tile of one day of the forecast panel: its moment is the day, its skin tells whether it is
 * selected or focused; the theme gives the skins and fonts.
 */
public class DayTile extends Container {
	public boolean isToday = false;
	public boolean firstTile = false;
	public boolean lastTile = false;
	/**
	 * A day of the forecast that the edition does not show.
	 */
	public boolean limitedDay = false;
	public int focusedColor = 0xffffff;
	public FontStyle smallFontStyle;
	public FontStyle mediumFontStyle;

	private final ForecastPanel myPanel;
	private final Moment myMoment = new Moment(null);
	private DisplayObject mySelectedSkin;
	private boolean myIsSelected = false;

	public DayTile(ForecastPanel panel) {
		myPanel = panel;
		name = "DayTile";
		setInteractive(true);
		setFocusable(true);
	}

	public Moment getMoment() {
		return myMoment;
	}

	public void setSelectedSkin(DisplayObject value) {
		mySelectedSkin = value;
		invalidateSkin();
	}

	public void setSelected(boolean value) {
		if (myIsSelected == value) return;
		myIsSelected = value;
		invalidateSkin();
	}

	public boolean isPressed() {
		return myIsPressed;
	}

	/**
	 * The day's content is laid out again at the next layout.
	 */
	public void invalidateContent() {
		invalidateAll();
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		myPanel.afterTileFocused(value);
	}

	@Override
	protected DisplayObject doPickSkin() {
		if (myIsFocused && myFocusedSkin != null) return myFocusedSkin;
		if (myIsSelected && mySelectedSkin != null) return mySelectedSkin;
		return myDefaultSkin;
	}
}
