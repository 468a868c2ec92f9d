package yo.lib.ui.forecastPanel;

import java.util.Date;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.TouchEvent;
import rs.lib.gui.Container;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.ui2.TapDetector;

import yo.lib.YoStageContext;
import yo.lib.model.location.Location;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIcon;

/**
 * The tile of one day of the forecast panel: its moment is the day, shown as the day's name
 * ("Today" on today's tile), the afternoon's weather icon and the day's highest and lowest
 * temperatures, after the separator from the tile before; its skin tells whether it is selected or
 * focused, the theme gives the skins and fonts. A tap on it shows its day, today's going back to
 * live time.
 */
public class DayTile extends Container {
	private static final long HOUR_MS = 3600000L;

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
	private TextField myNameText;
	private TextField myTemperatureText;
	private WeatherIcon myIcon;
	private final DayTileSeparator mySeparator = new DayTileSeparator();
	private final TapDetector myTapDetector = new TapDetector();

	/**
	 * A tap moves the panel's moment, not the tile's own; the panel is told only after that moment
	 * has changed.
	 */
	private final TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent event) {
			Moment moment = myPanel.getMoment();
			// Today's tile goes back to live time rather than to a fixed day.
			if (isToday) {
				moment.goLive();
			} else {
				moment.setLocalDay(myMoment.getLocalTimeMs());
				moment.notifyChange();
			}
			myPanel.onTileTap(DayTile.this);
		}
	};

	public DayTile(ForecastPanel panel) {
		myPanel = panel;
		name = "DayTile";
		setInteractive(true);
		setFocusable(true);
		myTapDetector.attach(this, onTap);
	}

	@Override
	protected void doInit() {
		// Children are made here rather than in the constructor, so the font styles set on the
		// public fields after construction are the ones used.
		addChild(mySeparator);
		myNameText = new TextField(smallFontStyle);
		addChild(myNameText);
		myIcon = new WeatherIcon(YoStageContext.getInstance().assets.get("weather_icons"));
		addChild(myIcon);
		myTemperatureText = new TextField(mediumFontStyle);
		addChild(myTemperatureText);
	}

	public Moment getMoment() {
		return myMoment;
	}

	public void setSelectedSkin(DisplayObject value) {
		mySelectedSkin = value;
		invalidateSkin();
	}

	public void setSelected(boolean value) {
		// An unchanged selection costs no skin update.
		if (myIsSelected == value) return;
		myIsSelected = value;
		// The separator is a child of this tile at x 0, so it takes the selected look along with
		// the tile.
		mySeparator.selected = value;
		mySeparator.invalidateSkin();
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
		// Focus wins over selection, selection over the default skin; a missing skin falls through
		// to the next.
		if (myIsFocused && myFocusedSkin != null) return myFocusedSkin;
		if (myIsSelected && mySelectedSkin != null) return mySelectedSkin;
		return myDefaultSkin;
	}

	@Override
	protected void doContentLayout() {
		// There is nothing to lay out before doInit has made the texts.
		if (myNameText == null) return;
		// Content is rebuilt only after invalidateAll, as from invalidateContent, not on every
		// layout.
		if (myIsAllInvalid) updateContent();
		float w = getWidth();
		float h = getHeight();
		mySeparator.setVisible(!firstTile);
		// One device pixel or more: density 2.75 gives 2, density 0.5 gives 1.
		mySeparator.setSize((float)Math.max(1, Math.floor(stage.getRenderer().density)), h);
		myNameText.setX((float)Math.floor((w - myNameText.getTextWidth()) / 2));
		myNameText.setY(0);
		// The icon fills the height left between the two texts and may shrink but is never
		// enlarged: h 100, texts 20 and 30 high, icon 64 give 50/64, about 0.78.
		float scale = Math.min(1, (h - myNameText.getTextHeight() - myTemperatureText.getTextHeight()) / myIcon.getHeight());
		myIcon.setScaleX(scale);
		myIcon.setScaleY(scale);
		myIcon.setX((float)Math.floor((w - myIcon.getWidth() * scale) / 2));
		myIcon.setY(myNameText.getTextHeight());
		myTemperatureText.setX((float)Math.floor((w - myTemperatureText.getTextWidth()) / 2));
		myTemperatureText.setY(h - myTemperatureText.getTextHeight());
	}

	private void updateContent() {
		Location location = myPanel.getLocation();
		float timeZone = myMoment.getTimeZone();
		long dayStart = DateUtils.getLocalMillis(myMoment.getLocalTime());
		String name = isToday ? RsLocale.translate("Today") : DateNames.getShortWeekdayNames().get(new Date(dayStart).getDay());
		myNameText.setText(name);
		ForecastWeather forecast = location.weather.forecast;
		// The icon shows the weather at 13:00 local time of the day.
		Weather weather = forecast.findWeatherForGmt(toGmt(dayStart, 13, timeZone));
		myIcon.setVisible(weather != null);
		if (weather != null) myIcon.selectWeather(weather, false);
		myTemperatureText.setText(formatTemperatureRange(forecast, dayStart, timeZone));
	}

	/**
	 * The highest and lowest forecast temperatures of the local day that starts at localDayStart,
	 * "max/min", or "?" where the forecast has none.
	 */
	public static String formatTemperatureRange(ForecastWeather forecast, long localDayStart, float timeZone) {
		// NaN means no reading yet; max and min are always set together, so min is a number
		// whenever max is.
		float max = Float.NaN;
		float min = Float.NaN;
		// One sample per local hour; hours without a forecast are skipped.
		for (int hour = 0; hour < 24; hour++) {
			float t = forecast.findTemperatureForGmt(toGmt(localDayStart, hour, timeZone));
			if (Float.isNaN(t)) continue;
			if (Float.isNaN(max) || t > max) max = t;
			if (Float.isNaN(min) || t < min) min = t;
		}
		if (Float.isNaN(max)) return "?";
		return WeatherUtil.formatTemperature(max, false, true) + "/" + WeatherUtil.formatTemperature(min, false, true);
	}

	private static Date toGmt(long localDayStart, int hour, float timeZone) {
		// Local time to GMT by subtracting the zone's offset in hours: zone 5.5 and hour 13 give
		// 07:30 GMT.
		return new Date(localDayStart + hour * HOUR_MS - (long)(timeZone * HOUR_MS));
	}
}
