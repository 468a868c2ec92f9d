/*
 * Reads weather nodes into a Weather and checks what each field holds after apply(). A full
 * current node is read first. A sparse node then replaces it, with numbers as text, special words
 * as flags, and absent or unknown values left unset with an error. A null node follows. Two
 * forecast intervals are then blended into a copy of the first at given fractions, leaving the
 * first unchanged.
 */
package yo.lib.model.weather.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.time.DateUtils;

import yo.lib.model.yodata.YoNumber;

@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
	/**
	 * A full current node: every field present, visibility given as a word, thunderstorm given but
	 * false.
	 */
	private static final String CURRENT = "{"
			+ "\"provider\":{\"id\":\"metar\"},\"link\":{\"url\":\"https://example.org/EGLL\"},"
			+ "\"updateTime\":{\"value\":\"2024-03-01T05:50:00Z\"},"
			+ "\"temperature\":{\"value\":7.5},\"feelsLike\":{\"value\":4.9},\"dewPoint\":{\"value\":3.1},"
			+ "\"humidity\":{\"value\":0.74},"
			+ "\"pressure\":{\"value\":1003.2,\"sea\":{\"value\":1015.6},\"trend\":{\"value\":-1.4}},"
			+ "\"wind\":{\"speed\":{\"value\":5.1},\"gusts\":{\"value\":9.3},\"direction\":{\"value\":240}},"
			+ "\"visibility\":{\"value\":\"unlimited\"},"
			+ "\"sky\":{\"clouds\":{\"value\":\"mostlyCloudy\"},"
			+ "\"precipitation\":{\"mode\":\"rain\",\"intensity\":\"light\",\"probability\":{\"value\":0.8},"
			+ "\"snow\":{\"level\":{\"value\":0}}},"
			+ "\"thunderstorm\":{\"value\":false},\"description\":{\"value\":\"Light rain\"}}}";

	@Before
	public void setUp() {
		AndroidHost.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void currentNodeIsReadAndMissingValuesStayUnset() throws Exception {
		Weather w = new Weather();
		w.reflectJson(new JSONObject(CURRENT));
		w.apply();
		assertTrue(w.have);
		assertEquals(7.5f, w.temperature.getValue(), 0);
		// With feelsLike given, safeValue is the given 4.9.
		assertEquals(4.9f, w.feelsLikeTemperature.safeValue, 0.001);
		assertEquals(3.1f, w.dewPoint.value, 0.001);
		assertEquals(0.74f, w.humidity.value, 0.001);
		assertEquals(1015.6f, w.pressure.valueSea, 0.001);
		assertEquals(-1.4f, w.pressure.trend, 0.001);
		assertEquals(9.3f, w.wind.gustsSpeed.value, 0.001);
		assertEquals(240f, w.wind.direction.value, 0);
		assertNull(w.wind.error);
		// "unlimited" sets a flag on the raw value rather than a number, and resolveDistance then
		// gives the class's UNLIMITED_DISTANCE.
		assertTrue(w.visibility.raw.isUnlimited());
		assertEquals(WeatherVisibility.UNLIMITED_DISTANCE, w.visibility.resolveDistance(), 0);
		assertEquals("mostlyCloudy", w.sky.clouds.getValue());
		Precipitation p = w.sky.precipitation;
		assertTrue(p.have() && p.isRain());
		assertEquals("light", p.intensity);
		assertEquals(0.8f, p.probability, 0.001);
		assertEquals(0f, p.snow.level, 0);
		// A false thunderstorm is provided but not present, so have() is false while isProvided()
		// is true.
		assertTrue(w.sky.thunderstorm.isProvided());
		assertFalse(w.sky.thunderstorm.have());
		assertEquals("Light rain", w.sky.description.getValue());
		assertEquals("2024-03-01T05:50:00Z", DateUtils.toIsoString(w.updateTime.value));

		// The next node replaces everything: numbers may come as text, special words set flags,
		// and whatever is absent or unknown is left unset with an error.
		w.reflectJson(new JSONObject("{\"temperature\":{\"value\":\"-3.5\"},"
				+ "\"wind\":{\"speed\":{\"value\":\"calm\"},\"direction\":{\"value\":\"variable\"}},"
				+ "\"visibility\":{\"value\":\"800\"},\"sky\":{\"clouds\":{\"value\":\"cloudy\"}}}"));
		w.apply();
		// The text "-3.5" is parsed as the number.
		assertEquals(-3.5f, w.temperature.value, 0);
		// The dew point is absent from this node, so the value left from the first node is cleared
		// to NaN with the MISSING error.
		assertTrue(Float.isNaN(w.dewPoint.value));
		assertEquals(YoNumber.MISSING, w.dewPoint.error);
		assertFalse(w.feelsLikeTemperature.isProvided());
		// With no feelsLike, safeValue falls back to the temperature, -3.5.
		assertEquals(-3.5f, w.feelsLikeTemperature.safeValue, 0);
		assertTrue(Float.isNaN(w.pressure.valueSea));
		// "calm" sets the calm flag with a speed of 0, and "variable" sets a flag on a direction
		// that still counts as provided.
		assertTrue(w.wind.speed.calm);
		assertEquals(0f, w.wind.speed.value, 0);
		assertTrue(w.wind.direction.variable && w.wind.direction.isProvided());
		assertFalse(w.wind.gustsSpeed.isProvided());
		assertEquals(800f, w.visibility.raw.getDistance(), 0);
		// "cloudy" is not a clouds value the reader knows, so it is left null with INVALID rather
		// than MISSING.
		assertNull(w.sky.clouds.getValue());
		assertEquals(YoNumber.INVALID, w.sky.clouds.error);
		assertFalse(w.sky.precipitation.isProvided() || w.sky.thunderstorm.isProvided());
		assertNull(w.updateTime.value);

		// A null node clears everything: have is false and values carry MISSING.
		w.reflectJson(null);
		assertFalse(w.have);
		assertEquals(YoNumber.MISSING, w.temperature.error);
	}

	@Test
	public void forecastIntervalIsReadAndBlendedIntoTheNext() throws Exception {
		Weather a = new Weather();
		a.reflectJson(new JSONObject("{\"start\":\"2024-03-01T06:00:00Z\",\"temperature\":{\"value\":6},"
				+ "\"wind\":{\"speed\":{\"value\":4},\"direction\":{\"value\":350}},"
				+ "\"sky\":{\"clouds\":{\"value\":\"overcast\"},"
				+ "\"precipitation\":{\"mode\":\"snow\",\"amount\":{\"value\":\"2.5\"}}}}"));
		Precipitation p = a.sky.precipitation;
		// The amount "2.5", given as text, becomes the rate.
		assertEquals(2.5f, p.rate, 0);
		// The intensity is left for the forecast reader to derive from the rate.
		assertNull(p.intensity);
		a.apply();
		// For this snow interval with only an amount, apply() fills in "unknown".
		assertEquals("unknown", p.intensity);
		assertTrue(p.isSnow());

		Weather b = new Weather();
		b.reflectJson(new JSONObject("{\"temperature\":{\"value\":10},\"humidity\":{\"value\":0.5},"
				+ "\"wind\":{\"speed\":{\"value\":8},\"direction\":{\"value\":10}},"
				+ "\"sky\":{\"clouds\":{\"value\":\"fair\"},\"precipitation\":{\"mode\":\"no\"}}}"));
		// Mode "no" is provided but means no precipitation, so have() is false.
		assertTrue(b.sky.precipitation.isProvided());
		assertFalse(b.sky.precipitation.have());

		Weather m = new Weather();
		// m starts as a copy of a; the checks on a's temperature and clouds phase below show that
		// blending m leaves a alone.
		m.setContent(a);
		m.temperature.interpolate(b.temperature, 0.25f);
		m.wind.speed.interpolate(b.wind.speed, 0.5f);
		m.wind.direction.interpolate(b.wind.direction, 0.5f);
		m.humidity.interpolate(b.humidity, 0.5f);
		m.sky.cloudsNext.setString(b.sky.clouds);
		m.sky.setCloudsTransitionPhase(0.25f);
		// 6 + (10 − 6) × 0.25 = 7, and wind speed halfway from 4 to 8 is 6. Direction halfway from
		// 350 to 10 goes the short way through north, giving 0 rather than 180. Humidity is absent
		// from a, so blending with b's 0.5 leaves it unprovided.
		assertEquals(7f, m.temperature.value, 0);
		assertEquals(6f, m.wind.speed.value, 0);
		assertEquals(0f, m.wind.direction.value, 0.001);
		assertFalse(m.humidity.isProvided());
		// Going from overcast to fair at phase 0.25 leaves the overcast share at 1 − 0.25 = 0.75.
		assertEquals(0.75f, m.sky.getOvercastTransitionPhase(), 0);
		assertEquals(6f, a.temperature.value, 0);
		assertEquals(0f, a.sky.getCloudsTransitionPhase(), 0);
	}
}
