/*
 * Checks, through StageTest's helpers, that the precipitation given to weather decides which of
 * the rain and snow sheets on the stage is visible. It also checks that the first Image in the sun
 * glow box shows at 11 and 13 local time, moves sideways between those hours and hides at 1.
 */
package yo.lib.stage.cover;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.graphics.Image;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.stage.StageTest;
import yo.lib.stage.cover.rain.RainSheet;
import yo.lib.stage.cover.snow.SnowSheet;

/**
 * What covers the landscape: rain, snow or neither as the weather falls, and the sun's glow by day.
 */
public class StageCoverTest extends StageTest {
	@Test
	public void rainOrSnowOrNeitherFallsAsTheWeatherSays() throws Exception {
		show("com.yowindow.seaside");
		weather(5, 270, Precipitation.RAIN);
		assertTrue(sheet(RainSheet.class).isVisible());
		assertFalse(sheet(SnowSheet.class).isVisible());
		weather(5, 270, Precipitation.SNOW);
		assertFalse(sheet(RainSheet.class).isVisible());
		assertTrue(sheet(SnowSheet.class).isVisible());
		// A null precipitation must hide both sheets, not leave the last one showing.
		weather(5, 270, null);
		assertFalse(sheet(RainSheet.class).isVisible());
		assertFalse(sheet(SnowSheet.class).isVisible());
	}

	@Test
	public void theSunGlowsOverTheLandByDay() throws Exception {
		show("com.yowindow.valley");
		weather(2, 270, null);
		atLocalHour(11);
		Image glow = find(stage.getSunGlowBox(), Image.class).get(0);
		assertTrue(glow.isVisible());
		float x = glow.getX();
		atLocalHour(13);
		// Two hours of sun must shift the glow more than 20 units along x, in either direction.
		assertTrue("moves with the sun", Math.abs(glow.getX() - x) > 20);
		atLocalHour(1);
		assertFalse(glow.isVisible());
	}

	/**
	 * Returns the first instance of the type found under the stage; with none found, get(0) on the
	 * empty list throws.
	 */
	private <T> T sheet(Class<T> type) {
		return find(stage, type).get(0);
	}
}
