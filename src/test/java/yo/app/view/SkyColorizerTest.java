/*
 * Tests that SkyColorizer writes alphas and colours into a Renderer from the stage model's clouds,
 * sun elevation and visibility. Each test calls colorize to set the weather and sun on one shared
 * model, then reads the named styles back from the shared renderer. A new model and renderer are
 * built before each test, so no state carries over between tests.
 */
package yo.app.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.color.ColorConverter;
import rs.lib.color.HslColor;
import rs.lib.gui.Renderer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.model.YoStageModel;

/**
 * The colour scheme the UI takes from the sky: clouds, the sun's height and fog.
 */
@RunWith(RobolectricTestRunner.class)
public class SkyColorizerTest {
	/**
	 * Set on this model by colorize; each new colorizer reads its weather and sun from it.
	 */
	private YoStageModel myModel;
	/**
	 * Receives the styles; the tests read them back by key, such as "alpha" or "focusColor".
	 */
	private Renderer myRenderer;

	@Before
	public void setUp() {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		MomentModel momentModel = new MomentModel(new Location(new LocationManager(RuntimeEnvironment.getApplication()), "sky"), "sky");
		myModel = new YoStageModel(momentModel);
		myRenderer = new Renderer();
	}

	@Test
	public void theSunsHeightDimsTheTextFromDayThroughTwilightToNight() throws Exception {
		colorize("clear", 30, Float.NaN);
		assertEquals(1, myRenderer.getAlpha("alpha"), 0);
		assertEquals(0.45f, myRenderer.getAlpha("backgroundAlpha"), 0);
		assertEquals(0x2b6794, myRenderer.getColor("focusColor"));

		// halfway from 7 degrees to the twilight limit of -7
		colorize("clear", 0, Float.NaN);
		assertEquals(0.8f, myRenderer.getAlpha("alpha"), 1e-6);
		assertEquals(0.45f * 0.6f, myRenderer.getAlpha("backgroundAlpha"), 1e-6);

		// Clouds raise the background alpha from the clear sky's 0.45 to 0.8 while the sun stays
		// at 30°.
		colorize("partlyCloudy", 30, Float.NaN);
		assertEquals(0.8f, myRenderer.getAlpha("backgroundAlpha"), 0);

		colorize("clear", -20, Float.NaN);
		assertEquals(0.6f, myRenderer.getAlpha("alpha"), 0);
		assertEquals(0.55f, myRenderer.getAlpha("backgroundAlpha"), 0);
		assertEquals(0xeeeeee, myRenderer.getColor("color"));
		assertEquals(0x1b3853, myRenderer.getColor("focusColor"));
	}

	@Test
	public void anOvercastIsBrightUnderTheSunAndDarkAtDusk() throws Exception {
		colorize("overcast", 40, Float.NaN);
		assertEquals(1, myRenderer.getAlpha("alpha"), 0);
		assertEquals(0.6f, myRenderer.getAlpha("backgroundAlpha"), 0);
		HslColor hsl = hsl("backgroundColor");
		assertEquals(0.1f, hsl.getSaturation(), 0.01f);
		assertTrue(hsl.getLightness() <= 0.651f);

		colorize("overcast", -5, Float.NaN);
		assertEquals(0.55f, myRenderer.getAlpha("backgroundAlpha"), 0);
		assertTrue(myRenderer.getAlpha("alpha") < 1);
	}

	@Test
	public void fogDarkensTheBackground() throws Exception {
		// Clouds and sun are the same in both calls, so only the visibility differs.
		colorize("mostlyCloudy", 30, 10000);
		assertTrue(hsl("backgroundColor").getLightness() > 0.6f);
		colorize("mostlyCloudy", 30, 300);
		assertEquals(0.55f, hsl("backgroundColor").getLightness(), 0.01f);
	}

	private void colorize(String clouds, float sunElevation, float visibility) throws Exception {
		Weather weather = myModel.getWeather();
		// Both clouds and the next clouds get the same kind.
		weather.sky.clouds.setValue(clouds);
		weather.sky.cloudsNext.setValue(clouds);
		// NaN means no visibility value: readJson gets null instead of a {"value": …} object.
		weather.visibility.readJson(Float.isNaN(visibility) ? null : new JSONObject().put("value", visibility));
		myModel.getAstro().sunMoonState.sunPosition.elevation = sunElevation;
		// The assertions read the renderer right after this call, so the styles must be written
		// during startListening.
		new SkyColorizer(myRenderer, myModel).startListening();
	}

	private HslColor hsl(String style) {
		HslColor hsl = new HslColor();
		// The tests compare saturation and lightness with fractions such as 0.55.
		ColorConverter.rgbToHsl(myRenderer.getColor(style), hsl);
		return hsl;
	}
}
