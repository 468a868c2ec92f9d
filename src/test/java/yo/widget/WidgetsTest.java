/*
 * Drives the home-screen widgets end to end under Robolectric: each test gets a fresh HostBoot
 * with the home location picked, binds widgets at a given size, then pumps until their rendered
 * texts show weather. The tests read texts through HostBoot.widgetTexts and the views through the
 * shadowed AppWidgetManager, then act on those views by clicks or by switching the unit system.
 * The unit system sits in the shared ModelProvider, so the test that changes it sets it back.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import rs.lib.unit.ModelProvider;
import yo.app.R;
import yo.host.Host;
import yo.host.HostBoot;
import yo.lib.model.weather.WeatherManager;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * The home-screen widgets, bound as a launcher binds them to Host booted from
 * the manifest, with the server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class WidgetsTest {
	/**
	 * A mark the forecast widget shows while no other day is picked; tapping a later day makes it
	 * vanish.
	 */
	private static final String NOW = "\u25CF";
	private HostBoot myBoot;

	/**
	 * The server is started once for the whole class, while each test gets its own boot.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		HostBoot.startServer();
	}

	@Before
	public void setUp() throws Exception {
		myBoot = new HostBoot();
		HostBoot.pickHome("2640729");
	}

	@After
	public void tearDown() {
		myBoot.finish();
	}

	@Test
	public void nanoWidgetShowsTheTimeAndWeatherAndItsRefreshReloads() throws Exception {
		int id = myBoot.bindWidget(NanoWidgetProvider.class, 110, 40);
		assertTrue(myBoot.pumpUntil(() -> HostBoot.widgetTexts(id).contains("°"), 15000));
		String texts = HostBoot.widgetTexts(id);
		ZonedDateTime now = ZonedDateTime.now(ZoneId.of("Europe/London"));
		// the app's 12-hour clock marks the hours before noon alone
		DateTimeFormatter clock = DateTimeFormatter.ofPattern("h:mm | a | 'Oxford'", Locale.US);
		// The minute before is also accepted, as the clock may turn between drawing and reading;
		// at 3:05 pm the pattern gives "3:05 | pm | oxford", and dropping "pm | " leaves "3:05 |
		// oxford", while 9:05 am stays "9:05 | am | oxford".
		assertTrue(texts, texts.toLowerCase().startsWith(clock.format(now).toLowerCase().replace("pm | ", ""))
				|| texts.toLowerCase().startsWith(clock.format(now.minusMinutes(1)).toLowerCase().replace("pm | ", "")));

		// the tap on refresh downloads the weather again, and the refresh icon ends bright again
		long before = downloadTime();
		view(id).findViewById(R.id.btn_refresh).performClick();
		// Runs the click's posted work before pumping, so the refresh has begun when the wait
		// starts.
		shadowOf(Looper.getMainLooper()).idle();
		// Both must hold: a newer download time in the cache, and the refresh icon fully opaque
		// again.
		assertTrue(myBoot.pumpUntil(() -> downloadTime() > before && refreshAlpha(id) == 255, 15000));
	}

	@Test
	public void forecastWidgetShowsDaysAndHoursAndADayTapSelectsIt() throws Exception {
		int id = myBoot.bindWidget(ForecastWidgetProvider.class, 320, 180);
		assertTrue(myBoot.pumpUntil(() -> HostBoot.widgetTexts(id).contains("/"), 15000));
		String texts = HostBoot.widgetTexts(id);
		assertTrue(texts, texts.startsWith("Oxford | Now | "));
		assertTrue(texts, texts.contains(NOW));

		List<View> cells = HostBoot.findViews(view(id), R.id.cell);
		cells.get(2).performClick();
		assertTrue(myBoot.pumpUntil(() -> !HostBoot.widgetTexts(id).contains(NOW), 5000));
		// The selected day is the tapped cell's index, 2.
		assertEquals(2, myBoot.host().getWidgetStore().getSelectedDay(id));
		assertTrue(HostBoot.widgetTexts(id).contains("3 am"));
	}

	@Test
	public void widgetUpdateServiceRedrawsEveryWidgetInTheNewUnits() throws Exception {
		int nano = myBoot.bindWidget(NanoWidgetProvider.class, 110, 40);
		int forecast = myBoot.bindWidget(ForecastWidgetProvider.class, 320, 180);
		assertTrue(myBoot.pumpUntil(() -> HostBoot.widgetTexts(nano).contains("°") && HostBoot.widgetTexts(forecast).contains("/"), 15000));
		int fahrenheit = nowTemperature(nano);
		assertEquals(fahrenheit, nowTemperature(forecast));
		try {
			ModelProvider.geti().setCurrentSystemId("metric");
			myBoot.pump();
			assertNotNull(myBoot.getService(WidgetUpdateService.class));
			// For example 70 gives 38 * 5 / 9 = 21.1, so 21; the one-degree slack allows the
			// widget to round from its own unrounded value.
			int celsius = Math.round((fahrenheit - 32) * 5 / 9f);
			assertTrue(Math.abs(nowTemperature(nano) - celsius) <= 1);
			assertEquals(nowTemperature(nano), nowTemperature(forecast));
		} finally {
			// Restores the unit system the other tests expect, even when an assertion fails.
			ModelProvider.geti().setCurrentSystemId("us");
		}
	}

	private static View view(int id) {
		return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
	}

	private long downloadTime() {
		// The cache key needs the provider id that a current-weather request for the home location
		// would use.
		String providerId = myBoot.host().getModel().getLocationManager().createWeatherRequest("2640729", "current").providerId;
		return WeatherManager.geti().getCache().getEntity("2640729", "current", providerId, false).getDownloadTimeAsDate().getTime();
	}

	private static int refreshAlpha(int id) {
		return ((ImageView)view(id).findViewById(R.id.iv_refresh)).getImageAlpha();
	}

	/**
	 * The first temperature the widget shows: the nano widget's, the forecast widget's "Now".
	 */
	private static int nowTemperature(int id) {
		// The first whole number before a degree sign, minus sign included.
		Matcher m = Pattern.compile("(-?\\d+)°").matcher(HostBoot.widgetTexts(id));
		assertTrue(HostBoot.widgetTexts(id), m.find());
		return Integer.parseInt(m.group(1));
	}
}
