/*
 * Shows six lines of weather text and keeps them current. doInit makes one text field per line,
 * taking fonts from the public fields and the wind font and colour from two overridable hooks.
 * While on stage, the moment model's changes refresh the texts from its weather. doLayout stacks
 * the lines under a dpi-scaled padding and sizes the control and its skin around them.
 */
package yo.lib.ui.inspector.classic;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.DisplayObject;
import rs.lib.gui.Control;
import rs.lib.locale.RsLocale;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.ui2.DisplayUtil;

import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;

/**
 * The weather details of the moment shown; the theme gives its skin, fonts and colour: the
 * temperature, the sky, and in the small font the feeling, the wind, the humidity and the pressure,
 * one under the other on the skin.
 */
public class ClassicInspector extends Control {
	public DisplayObject skin;
	public FontStyle fontStyle;
	public FontStyle smallFontStyle;
	public FontStyle temperatureFontStyle;
	private final MomentModel myMomentModel;
	private TextField[] myLines;

	private EventListener onMomentModelChange = new EventListener() {
		public void onEvent(Event e) {
			MomentModelDelta delta = (MomentModelDelta)((EventMessage)e).data;
			// Only a change of the whole model or of its weather rewrites the lines; other changes
			// are ignored.
			if (delta.all || delta.weather) update();
		}
	};

	public ClassicInspector(MomentModel momentModel) {
		myMomentModel = momentModel;
	}

	/**
	 * The font of the wind's line.
	 */
	protected FontStyle getWindFontStyle() {
		return smallFontStyle;
	}

	/**
	 * The colour of the texts, white unless the theme gives one.
	 */
	protected int getFontColor() {
		return 0xffffff;
	}

	@Override
	protected void doInit() {
		// Added before the texts, so the skin lies under them.
		if (skin != null) addChild(skin);
		// One style per line, in the same order as update's texts; update fills myLines by
		// position, so both arrays must keep the same length and order.
		FontStyle[] styles = {temperatureFontStyle, fontStyle, smallFontStyle, getWindFontStyle(), smallFontStyle, smallFontStyle};
		myLines = new TextField[styles.length];
		for (int i = 0; i < styles.length; i++) {
			myLines[i] = new TextField(styles[i]);
			myLines[i].setColor(getFontColor());
			addChild(myLines[i]);
		}
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		myMomentModel.onChange.add(onMomentModelChange);
		// The lines are filled on arrival, since changes made while off stage were not heard;
		// doInit must already have made myLines.
		update();
	}

	@Override
	protected void doStageRemoved() {
		myMomentModel.onChange.remove(onMomentModelChange);
		super.doStageRemoved();
	}

	private void update() {
		Weather weather = myMomentModel.weather;
		String[] texts = {
			WeatherUtil.formatTemperature(weather, false),
			WeatherUtil.formatDescription(weather),
			WeatherUtil.formatFeelsLike(weather),
			RsLocale.translate("Wind") + " " + WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather),
			WeatherUtil.formatHumidity(weather),
			RsLocale.translate("Pressure") + " " + WeatherUtil.formatPressureValue(weather)
		};
		for (int i = 0; i < texts.length; i++) {
			// trim drops the spaces left at an end of a joined line when one of its parts is
			// empty.
			myLines[i].setText(texts[i].trim());
		}
		invalidate();
	}

	@Override
	protected void doLayout() {
		if (stage == null) return;
		// For example, a dpiScale of 2 gives a padding of 24.
		float padding = 12 * stage.getRenderer().dpiScale;
		float width = 0;
		float y = padding;
		for (TextField line : myLines) {
			line.setX(padding);
			line.setY(y);
			y += line.getTextHeight();
			width = Math.max(width, line.getTextWidth());
		}
		setSizeInternal(width + 2 * padding, y + padding, false);
		if (skin != null) DisplayUtil.setSize(skin, getWidth(), getHeight());
	}
}
