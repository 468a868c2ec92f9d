package yo.lib.model.location.moment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.weather.WeatherTestServer.waitFor;
import static yo.lib.model.weather.WeatherTestServer.waitForCacheSave;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.astro.RiseSetTime;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import standin.server.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.WeatherTestServer;

@RunWith(RobolectricTestRunner.class)
public class MomentModelTest {
	/**
	 * Honolulu: GMT-10 all year round.
	 */
	private static final String HONOLULU = "5856195";
	/**
	 * One hour in milliseconds.
	 */
	private static final long HOUR = 3600 * 1000L;

	private StandInServer myServer;
	private Location myLocation;

	@Before
	public void setUp() throws Exception {
		myServer = WeatherTestServer.start();
		WeatherTestServer.newWeatherManager();
		LocationManager manager = new LocationManager(RuntimeEnvironment.getApplication());
		final ServerLocationInfoLoadTask load = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(HONOLULU), manager);
		load.start();
		// Waits until the server record is loaded, so the location built below has its info and
		// time zone.
		waitFor(() -> load.isSuccess());
		myLocation = new Location(manager, "honolulu");
		myLocation.setId(HONOLULU);
	}

	@After
	public void tearDown() throws Exception {
		myLocation.dispose();
		shadowOf(Looper.getMainLooper()).idle();
		waitForCacheSave();
		WeatherTestServer.stop(myServer);
	}

	@Test
	public void theModelShowsTheWeatherOfTheChosenTime() throws Exception {
		final CurrentWeather current = myLocation.weather.current;
		final ForecastWeather forecast = myLocation.weather.forecast;
		myLocation.weather.reload(false);
		// reload(false) asks for both current weather and forecast, and the model is built only
		// after both are present.
		waitFor(() -> current.have() && forecast.have());
		MomentModel mm = new MomentModel(myLocation, "test");
		final List<MomentModelDelta> deltas = new ArrayList<MomentModelDelta>();
		mm.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				deltas.add((MomentModelDelta)((EventMessage)event).data);
			}
		});
		// The first delta is a full one and is delivered when the looper idles.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(deltas.get(0).all);
		assertEquals(-10, mm.moment.getTimeZone(), 0);
		assertEquals("current", mm.weather.getSource());
		float now = current.weather.temperature.value;
		assertEquals(now, mm.weather.temperature.value, 0);
		assertEquals(current.weather.sky.clouds.getValue(), mm.weather.sky.clouds.getValue());
		// Night here matches the sun being below the horizon.
		assertEquals(mm.isNight(), mm.astro.sunMoonState.sunState.elevation < 0);

		long gmtNow = DateUtils.getNow().getTime();
		// An hour ahead the model still shows the current weather unchanged, and the delta flags
		// both weather and moment.
		go(mm, gmtNow + HOUR);
		assertTrue("weather changes are told", deltas.get(deltas.size() - 1).weather);
		assertTrue(deltas.get(deltas.size() - 1).moment);
		assertEquals("the current weather holds near now", "current", mm.weather.getSource());
		assertEquals(now, mm.weather.temperature.value, 0);

		// At 2.5 hours the temperature is the midpoint between the current value and the forecast
		// point covering that time; for example, a current 20 and a forecast 24 give 22.
		Date blend = new Date(gmtNow + 5 * HOUR / 2);
		float ahead = forecast.findForecastPointForGmt(blend).getWeather().temperature.value;
		go(mm, blend.getTime());
		assertEquals("half way from the current weather to the forecast", now + (ahead - now) / 2, mm.weather.temperature.value, 1e-3);

		WeatherPoint p = forecast.findForecastPointForGmt(new Date(gmtNow + 5 * HOUR));
		float from = p.getWeather().temperature.value;
		float to = p.getNext().getWeather().temperature.value;
		// A quarter hour past the start of a forecast point is expected to lie a quarter of the
		// way to the next point's value, so 16 then 20 gives 17; the update time then comes from
		// the forecast.
		go(mm, p.getStart().getTime() + HOUR / 4);
		assertEquals("forecast", mm.weather.getSource());
		assertEquals(from + (to - from) / 4, mm.weather.temperature.value, 1e-3);
		assertEquals(forecast.getUpdateTime(), mm.weather.updateTime.value);

		// Four hours in the past the model has no weather at all.
		go(mm, gmtNow - 4 * HOUR);
		assertFalse("no weather for the past", mm.weather.have);
		mm.dispose();
	}

	@Test
	public void sunDayAndDatesFollowTheLocalDayOfThePlace() throws Exception {
		MomentModel mm = new MomentModel(myLocation, "day");
		final int[] dayChanges = {0};
		mm.day.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				dayChanges[0]++;
			}
		});
		// Good Friday 2024, noon in Honolulu: sunrise 06:27, sunset 18:46
		mm.moment.setLocalTime(new Date(124, 2, 29, 12, 0));
		// apply after a new local time fires the day's onChange once, since the local day has
		// changed.
		mm.apply();
		assertEquals(1, dayChanges[0]);
		assertEquals(new Date(124, 2, 29), mm.day.getDate());
		RiseSetTime sun = mm.day.getSunRiseSetTime();
		assertTime(29, 6 * 60 + 27, sun.getRiseTime());
		assertTime(29, 18 * 60 + 46, sun.getSetTime());
		// The day length must be within 3 minutes of 739, that is 12 h 19 min between rise and
		// set.
		assertEquals("day length", 739, (sun.getSetTime().getTime() - sun.getRiseTime().getTime()) / 60000.0, 3);
		assertFalse(mm.isNight());
		assertTrue(mm.astro.sunMoonState.sunState.elevation > 60);
		double moon = mm.day.getMoonPhase();
		assertTrue("waning after the full moon of the 25th: " + moon, moon > 0.7 && moon < 0.95 && !mm.day.isMoonGrowing());
		assertTrue(mm.day.isNotableDate(MomentDay.EASTER));
		assertFalse(mm.day.isWeekend());

		// 23:30 on the 29th there is 09:30 GMT on the 30th
		mm.moment.setLocalTime(new Date(124, 2, 29, 23, 30));
		// Late in the local evening the GMT date is already the next one, yet the day keeps its
		// local date and sunrise and fires no change.
		mm.apply();
		assertEquals(30, mm.moment.getGmt().getDate());
		assertEquals(new Date(124, 2, 29), mm.day.getDate());
		assertTime(29, 6 * 60 + 27, mm.day.getSunRiseSetTime().getRiseTime());
		assertTrue(mm.isNight());
		assertEquals(1, dayChanges[0]);

		// Just past local midnight the day turns over, firing the second change and giving a
		// sunrise one minute earlier.
		mm.moment.setLocalTime(new Date(124, 2, 30, 0, 30));
		mm.apply();
		assertEquals(2, dayChanges[0]);
		assertEquals(new Date(124, 2, 30), mm.day.getDate());
		assertTime(30, 6 * 60 + 26, mm.day.getSunRiseSetTime().getRiseTime());
		assertTrue(mm.day.isWeekend());
		mm.moment.setLocalTime(new Date(124, 3, 4, 12, 0));
		mm.apply();
		assertFalse("Easter is over", mm.day.isNotableDate(MomentDay.EASTER));
		mm.dispose();

		Date date = new Date(124, 0, 1);
		// find writes the result into the Date it is given and returns whether the year was found;
		// the false flag gives the eastern date.
		assertTrue(EasterDateFinder.find(2024, date, true));
		assertEquals(new Date(124, 2, 31), date);
		assertTrue(EasterDateFinder.find(2024, date, false));
		assertEquals("eastern", new Date(124, 4, 5), date);
		// For a year outside its table, find returns false.
		assertFalse("out of the table", EasterDateFinder.find(2040, date, true));
		assertEquals(new Date(124, 3, 16), date);
	}

	private static void go(MomentModel mm, long gmt) {
		// Building the moment in the model's own zone makes the given GMT map to the same local
		// time the model uses.
		Moment m = new Moment();
		m.setTimeZone(mm.moment.getTimeZone());
		m.setGmt(new Date(gmt));
		mm.gotoMoment(m);
		mm.apply();
	}

	private static void assertTime(int day, int minutes, Date time) {
		assertEquals(day, time.getDate());
		// Minutes since midnight are compared with 3 minutes of tolerance, while the day of the
		// month must match exactly.
		assertEquals(minutes, time.getHours() * 60 + time.getMinutes(), 3);
	}
}
