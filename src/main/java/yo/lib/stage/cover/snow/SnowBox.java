/*
 * Shows falling snow or hail on the stage through one SnowSheet child. The sheet is created the
 * first time content becomes visible and starts hidden. A full or weather change re-reads the sky
 * precipitation and pushes visibility, density, mode, wind speed and tint into the sheet. A
 * light-only change just re-tints it. Layout centres the sheet in the box, and play and visibility
 * changes are forwarded to it.
 */
package yo.lib.stage.cover.snow;

import rs.lib.Log2;
import rs.lib.color.ColorTransformUtil;
import rs.lib.event.EventMessage;
import rs.lib.util.ObjectUtils;

import yo.lib.model.YoStyles;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.StagePartBox;
import yo.lib.stage.YoStage;
import yo.lib.stage.model.YoStageModelDelta;

public class SnowBox extends StagePartBox {
	private SnowSheet mySheet;
	/**
	 * Scratch array that findColorTransform fills on each reflectLight. Only its first three
	 * entries are copied, so the sheet's fourth colour component keeps its own value.
	 */
	private float[] airSnowColor = ColorTransformUtil.create();

	public SnowBox(YoStage stage) {
		super(stage);
	}

	@Override
	protected void doDispose() {
		// The isDisposed check avoids disposing the sheet twice. Clearing the field makes a later
		// doContentVisible(true) build a fresh sheet.
		if (this.mySheet != null) {
			if (!this.mySheet.isDisposed()) {
				this.mySheet.dispose();
			}
			this.mySheet = null;
		}
	}

	@Override
	protected void doStageChange(EventMessage event) {
		YoStageModelDelta delta = (YoStageModelDelta) event.data;
		// update() ends with reflectLight(), so a combined weather and light change is handled
		// here, and the return skips a second re-tint.
		if (delta.all || delta.weather) {
			update();
			return;
		}
		if (delta.light) {
			reflectLight();
			return;
		}
	}

	@Override
	protected void doLayout() {
		// setSize turns the box size into the sheet's diagonal length, and the sheet is placed at
		// the box centre.
		mySheet.setSize((int)getWidth(), (int)getHeight());
		mySheet.setX(getWidth()/2);
		mySheet.setY(getHeight()/2);
	}

	@Override
	protected void doContentVisible(boolean isVisible) {
		if (!isVisible) {
			mySheet.setEnabled(false);
			return;
		}
		// The sheet is built only on the first visible call. It stays hidden until update() checks
		// the precipitation.
		if (mySheet == null) {
			mySheet = new SnowSheet(myYoStage.getTextures().snowTextureTask.getTexture());
			mySheet.setVisible(false);
			mySheet.setEnabled(isContentVisible());
			mySheet.setPlay(myIsContentPlay);
			addChild(mySheet);
		}

		// update() runs before enabling because setEnabled(true) schedules the vertex rebuild,
		// which reads the density and size already set.
		update();
		mySheet.setEnabled(true);
	}

	@Override
	protected void doContentPlay(boolean value) {
		mySheet.setPlay(value);
	}

	private void update() {
		Precipitation precipitation = getModel().momentModel.weather.sky.precipitation;
		// Only snow or hail shows the sheet. Any other precipitation hides it and skips the
		// remaining settings.
		boolean visible = precipitation.isSnow() || precipitation.isHail();
		mySheet.setVisible(visible);
		if (!visible) return;

		String intensity = precipitation.intensity;
		// A missing intensity and the value "unknown" both fall back to "regular".
		if (intensity == null) {
			Log2.log("Snow intensity is missing");
			intensity = "regular";
		}
		if (ObjectUtils.equal(intensity, "unknown")) {
			intensity = "regular";
		}
		Float fvalue = YoStyles.SNOW_DENSITIES.get(intensity);
		// An intensity with no entry in SNOW_DENSITIES stops the update with an exception.
		if (fvalue == null) {
            throw new RuntimeException("Unexpected intensiy, intensity=" + intensity);
		}
		float value = fvalue.floatValue();
		// A NaN density is replaced with 0.5.
		if (Float.isNaN(value)) {
            Log2.log("SnowBox.update(), invalid intensity. intensity = \"" + intensity + "\"");
            value = 0.5f;
        }
        mySheet.setDensity(value);

		mySheet.setMode(precipitation.mode);

		value = findSnowWindSpeed();
		mySheet.setWindSpeedMs(value);

		reflectLight();
	}

	private void reflectLight() {
		getModel().findColorTransform(airSnowColor, 0, "air_snow");
		float[] colorVector = mySheet.getColorVector();
		colorVector[0] = airSnowColor[0];
		colorVector[1] = airSnowColor[1];
		colorVector[2] = airSnowColor[2];
	}

	/**
	 * A NaN 2D wind speed becomes 5, which setWindSpeedMs takes as metres per second.
	 */
	private float findSnowWindSpeed() {
		float result = getModel().getWindSpeed2d();
		if (Float.isNaN(result)) {
            Log2.log("SnowView.findSnowWindSpeed(), wind speed is unknown.");
            result = 5.0f;
        }
        return result;
	}
}
