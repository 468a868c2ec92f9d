/*
 * Formats one parsed current-weather node in the metric and US unit systems, switched through the
 * shared ModelProvider. It checks that missing or expired values come out as a question mark, that
 * special words such as calm get their own text, and how rain rates and wind angles map to words.
 */
package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.locale.RsLocale;
import rs.lib.unit.ModelProvider;

import yo.lib.model.weather.model.Weather;

@RunWith(RobolectricTestRunner.class)
public class WeatherUtilTest {
	/**
	 * Metric readings, as the metric asserts show: -3.6 rounds to "-4°", wind 10 and 15 times 3.6
	 * give 36-54 km/h, 800 gives 0.8 km and 0.81 gives 81%. The pressure shown is the sea value
	 * 1013.25, not 1003.2.
	 */
	private static final String CURRENT = "{temperature: {value: -3.6}, feelsLike: {value: -8}, dewPoint: {value: -6},"
		+ " humidity: {value: 0.81}, pressure: {value: 1003.2, sea: {value: 1013.25}},"
		+ " wind: {speed: {value: 10}, gusts: {value: 15}, direction: {value: 200}},"
		+ " visibility: {value: 800}, sky: {description: {value: 'Light snow'}}}";

	@Before
	public void setUp() {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		// The English strings supply labels such as "Humidity", "Feels like" and "Visibility".
		RsLocale.loadLocale("lang/en.js", "en");
		RsLocale.setLocale("en");
	}

	@After
	public void tearDown() {
		// ModelProvider is a single shared instance, so the US system chosen in a test would
		// otherwise carry into the next one.
		ModelProvider.geti().setCurrentSystemId("metric");
	}

	@Test
	public void weatherIsFormattedInTheChosenUnitSystem() throws Exception {
		Weather weather = new Weather();
		weather.reflectJson(new JSONObject(CURRENT));
		weather.apply();

		ModelProvider.geti().setCurrentSystemId("metric");
		assertEquals("-4°", WeatherUtil.formatTemperature(weather, false));
		assertEquals("-4°C", WeatherUtil.formatTemperature(weather, true));
		assertEquals("36-54 km/h", WeatherUtil.formatWindSpeed(weather));
		assertEquals("1013 mb", WeatherUtil.formatPressureValue(weather));
		assertEquals("Visibility 0.8 km", WeatherUtil.formatVisibility(weather));
		assertEquals("Humidity 81%", WeatherUtil.formatHumidity(weather));
		assertEquals("Feels like -8°", WeatherUtil.formatFeelsLike(weather));
		assertEquals("Light snow", WeatherUtil.formatDescription(weather));

		ModelProvider.geti().setCurrentSystemId("us");
		// -3.6 °C × 9/5 + 32 = 25.5 °F, shown as 26. The 36 and 54 km/h are 22.4 and 33.6 mph,
		// shown as 22-34, and a dew point of -6 °C is 21.2 °F, shown as 21.
		assertEquals("26°", WeatherUtil.formatTemperature(weather, false));
		assertEquals("26°F", WeatherUtil.formatTemperature(weather, true));
		assertEquals("22-34 mph", WeatherUtil.formatWindSpeed(weather));
		assertEquals("29.92 inHg", WeatherUtil.formatPressureValue(weather));
		assertEquals("Dew point 21°", WeatherUtil.formatDewPoint(weather));
	}

	@Test
	public void missingValuesShowAQuestionMarkAndRatesMapToIntensity() throws Exception {
		Weather weather = new Weather();
		// Words in place of numbers: 'n/a' leaves the temperature unknown, while 'calm' is a
		// reading of its own; humidity is absent altogether.
		weather.reflectJson(new JSONObject("{temperature: {value: 'n/a'}, wind: {speed: {value: 'calm'}}}"));
		weather.apply();
		assertEquals("?", WeatherUtil.formatTemperature(weather, false));
		assertEquals("Calm", WeatherUtil.formatWindSpeed(weather));
		assertEquals("Humidity ?", WeatherUtil.formatHumidity(weather));

		// Once expired, even the calm wind shows as "?".
		weather.setExpired(true);
		assertEquals("?", WeatherUtil.formatWindSpeed(weather));

		// Zero and negative rates give no intensity. The light/regular boundary lies above 1 and
		// at most 4, and the regular/heavy one above 4 and at most 4.5.
		assertNull(WeatherUtil.mapRainRateToIntensity(0f));
		assertNull(WeatherUtil.mapRainRateToIntensity(-1f));
		assertEquals("light", WeatherUtil.mapRainRateToIntensity(1f));
		assertEquals("regular", WeatherUtil.mapRainRateToIntensity(4f));
		assertEquals("heavy", WeatherUtil.mapRainRateToIntensity(4.5f));
		// Angles go to the nearest compass point: 350 is 10° off north.
		assertEquals("E", WeatherUtil.formatWindDirection(90f, true, false));
		assertEquals("N", WeatherUtil.formatWindDirection(350f, true, false));
	}
}
