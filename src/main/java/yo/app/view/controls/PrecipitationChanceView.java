/*
 * Builds a non-interactive container with two labels in an RTL-aware flow row: a localized chance
 * caption and a percentage. On each moment-model change it shows the container only when
 * precipitation data exists, Log2.disabled is false and playback is inactive, then refreshes both
 * labels. getView hands the container to the caller for placement.
 */
package yo.app.view.controls;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Button2;
import rs.lib.gui.Container;
import rs.lib.gui.LayoutContainer;
import rs.lib.gui.Renderer;
import rs.lib.gui.Widget;
import rs.lib.gui.layout.FlowLayout;
import rs.lib.locale.RsLocale;
import rs.lib.util.ObjectUtils;

import yo.app.App;
import yo.lib.model.weather.model.Precipitation;

public class PrecipitationChanceView {
	private MainScreen host;
	private Container container;
	private Button2 percentLabel;
	private Button2 chanceLabel;
	private final EventListener weatherListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateChance();
		}
	};

	public PrecipitationChanceView(MainScreen host) {
		this.host = host;
		Renderer r = host.stage.getRenderer();
		
		FlowLayout layout = new FlowLayout();
		layout.rtlAware = true;
		LayoutContainer content = new LayoutContainer(layout);
		Button2 button = new Button2();
		button.name = "yo-transparent-button";
		chanceLabel = button;
		chanceLabel.supportsRtl = true;
		chanceLabel.init();
		// The inner paddings between the two labels are removed, so only the trailing space added
		// to the caption separates them.
		chanceLabel.setEndPadding(0);
		chanceLabel.getOrCreateLabel().setFontStyle(r.fontStyles.getNormalStyle());
		content.addChild(chanceLabel);
		
		button = new Button2();
		button.supportsRtl = true;
		button.name = "yo-transparent-button";
		percentLabel = button;
		percentLabel.init();
		percentLabel.setStartPadding(0);
		percentLabel.getOrCreateLabel().setFontStyle(r.fontStyles.getNormalStyle());
		content.addChild(percentLabel);
		
		container = new Container(content);
		container.name = "precipitationChance";
		container.supportsRtl = true;
		container.setInteractive(false);
		
		host.getApp().getModel().getMomentModel().onChange.add(weatherListener);
		container.setVisible(false);
		// The first update runs here, so the container reflects the current weather before any
		// change event arrives.
		updateChance();
	}
	
	private void updateChance() {
		App app = host.getApp();
		Precipitation precipitation = app.getModel().getMomentModel().weather.sky.precipitation;
		// NaN marks missing precipitation data and hides the view.
		float p = (precipitation.have()) ? precipitation.probability : Float.NaN;
		
		boolean visible = !Float.isNaN(p) && !Log2.disabled && !app.getPlayback().isActive();
		container.setVisible(visible);
		if(!visible) return;
		String text;
		// The rain and snow modes get their own captions; any other mode gets the generic caption.
		if(ObjectUtils.equal(precipitation.mode, "rain")) {
			text = RsLocale.translate("Rain chance");
		}
		else if(ObjectUtils.equal(precipitation.mode, "snow")) {
			text = RsLocale.translate("Snow chance");
		}
		else {
			text = RsLocale.translate("Precipitation chance");
		}
		text += " ";
		chanceLabel.setLabelText(text);
		// Converts the probability to a whole percent: 0.35 gives 35% and 0.006 gives 1%.
		text = Math.round(p * 100) + "%";
		percentLabel.setLabelText(text);
		
		
	}

	public Container getView() {
		return container;
	}

}
