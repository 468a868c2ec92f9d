package yo.lib.stage.sky.star;

import rs.lib.event.EventMessage;

import yo.lib.stage.sky.Sky;
import yo.lib.stage.sky.SkyPartBox;

/**
 * The stars: shown from nautical dusk (the sun 6 degrees below the horizon) to dawn, when the sky
 * is not overcast.
 */
public class StarBox extends SkyPartBox {
	private static final float STAR_SUN_ELEVATION = -6;

	public StarBox(Sky sky) {
		super(sky);
		name = "StarBox";
	}

	@Override
	protected void doSkyChange(EventMessage event) {
		// Laid out again on every sky change, so visibility follows the sun and the clouds.
		invalidate();
	}

	@Override
	protected void doLayout() {
		boolean night = getSkyModel().getSunScreenElevation() < STAR_SUN_ELEVATION;
		// Overcast hides the stars even at night.
		setVisible(night && !getSkyModel().isCoveredWithClouds());
	}
}
