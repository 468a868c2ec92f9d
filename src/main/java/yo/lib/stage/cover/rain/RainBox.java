/*
 * The sheet is made on the first showing and then kept. Each showing and each weather change runs
 * update, which reads the precipitation and wind anew, shows or hides the sheet, and sets its
 * density and wind. Playing is passed straight to the sheet.
 */
package yo.lib.stage.cover.rain;

import rs.lib.event.EventMessage;

import yo.lib.model.YoStyles;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.StagePartBox;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * Falling rain over the stage, as the weather's precipitation and wind say, through one sheet made
 * when the box is first shown.
 */
public class RainBox extends StagePartBox {
	private RainSheet mySheet;

	public RainBox(YoStage stage) {
		super(stage);
	}

	@Override
	protected void doDispose() {
		if (mySheet != null) mySheet.dispose();
		mySheet = null;
	}

	@Override
	protected void doStageChange(EventMessage event) {
		YoStageModelDelta delta = (YoStageModelDelta) event.data;
		if (delta.all || delta.weather) update();
	}

	@Override
	protected void doLayout() {
		mySheet.setSize((int) getWidth(), (int) getHeight());
		mySheet.setX(getWidth() / 2);
		mySheet.setY(getHeight() / 2);
	}

	@Override
	protected void doContentVisible(boolean visible) {
		if (mySheet == null) {
			if (!visible) return;
			// Its texture comes from the stage's shared rain atlas. The sheet starts hidden so
			// that nothing shows until update has decided whether it rains.
			mySheet = new RainSheet(myYoStage.getTextures().rainTextureTask.getTexture());
			mySheet.setVisible(false);
			addChild(mySheet);
		}
		// Hiding the box disables the sheet but keeps it for the next showing.
		mySheet.setEnabled(visible);
		if (visible) update();
	}

	@Override
	protected void doContentPlay(boolean value) {
		if (mySheet != null) mySheet.setPlay(value);
	}

	private void update() {
		Precipitation precipitation = getModel().getWeather().sky.precipitation;
		boolean visible = precipitation.isRain();
		mySheet.setVisible(visible);
		if (!visible) return;
		// An intensity with no entry in RAIN_DENSITIES falls back to the "regular" density.
		Float density = YoStyles.RAIN_DENSITIES.get(precipitation.intensity);
		mySheet.setDensity(density == null ? YoStyles.RAIN_DENSITIES.get("regular") : density);
		float wind = getModel().getWindSpeed2d();
		// A NaN wind speed is drawn as still air, 0 m/s.
		mySheet.setWindSpeedMs(Float.isNaN(wind) ? 0 : wind);
	}
}
