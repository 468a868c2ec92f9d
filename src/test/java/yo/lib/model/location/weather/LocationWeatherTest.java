package yo.lib.model.location.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static yo.lib.model.weather.WeatherTestServer.waitFor;
import static yo.lib.model.weather.WeatherTestServer.waitForCacheSave;

import java.time.Duration;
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

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeRange;

import standin.server.StandInServer;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherTestServer;
import yo.lib.model.weather.cache.WeatherCacheEntity;

@RunWith(RobolectricTestRunner.class)
public class LocationWeatherTest {
	private StandInServer myServer;
	private LocationManager myManager;
	private Location myLocation;
	private final List<WeatherRequest> myRequests = new ArrayList<WeatherRequest>();
	/**
	 * Records the request of each new weather task; the list's size is the load count the tests
	 * assert on.
	 */
	private final EventListener onNewTask = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myRequests.add(((WeatherTask)((TaskEvent)event).getTask()).getRequest());
		}
	};

	@Before
	public void setUp() throws Exception {
		myServer = WeatherTestServer.start();
		WeatherTestServer.newWeatherManager();
		myManager = new LocationManager(RuntimeEnvironment.getApplication());
		WeatherManager.geti().onNewTask.add(onNewTask);
	}

	@After
	public void tearDown() throws Exception {
		// Set only once a test has built a location.
		if (myLocation != null) {
			// the location lets its updaters go on the main thread
			myLocation.dispose();
			shadowOf(Looper.getMainLooper()).idle();
		}
		WeatherManager.geti().onNewTask.remove(onNewTask);
		waitForCacheSave();
		WeatherTestServer.stop(myServer);
	}

	@Test
	public void weatherOfALocationLoadsIsExposedAndReloadsWhenExpired() throws Exception {
		final ServerLocationInfoLoadTask info = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("2988507"), myManager);
		info.start();
		waitFor(() -> info.isSuccess());
		Location location = myLocation = new Location(myManager, "paris");
		final List<LocationDelta> deltas = new ArrayList<LocationDelta>();
		location.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				deltas.add((LocationDelta)((EventMessage)event).data);
			}
		});
		// setId comes after the listener is added, so the first recorded delta is the switch.
		location.setId("2988507");
		final CurrentWeather current = location.weather.current;
		final ForecastWeather forecast = location.weather.forecast;
		// With auto update on, both parts load now and again once they expire.
		current.setAutoUpdate(true);
		forecast.setAutoUpdate(true);
		waitFor(() -> current.have() && forecast.have());

		assertTrue(current.weather.temperature.isProvided());
		assertNotNull(current.weather.sky.clouds.getValue());
		assertEquals("metar", current.getLastResponseProviderId());
		assertFalse(current.isExpired());
		assertTrue(deltas.get(0).switched);
		boolean currentChanged = false;
		boolean forecastChanged = false;
		// Current and forecast changes may arrive in one delta or in several, so each only needs
		// to appear in some delta.
		for (LocationDelta d : deltas) {
			currentChanged |= d.weather != null && d.weather.current;
			forecastChanged |= d.weather != null && d.weather.forecast;
		}
		assertTrue(currentChanged && forecastChanged);

		List<WeatherPoint> points = forecast.forecastPoints;
		assertTrue(points.size() > 48);
		// Each point links to the next, ends where the next starts, has a positive length and is
		// found by a time one minute before its end.
		for (int i = 0; i < points.size() - 1; i++) {
			WeatherPoint p = points.get(i);
			assertSame(points.get(i + 1), p.getNext());
			assertEquals("intervals are contiguous", points.get(i + 1).getStart(), p.getEnd());
			assertTrue(p.getStart().before(p.getEnd()));
			assertTrue(p.getWeather().temperature.isProvided());
			assertSame(p, forecast.findForecastPointForGmt(new Date(p.getEnd().getTime() - 60000)));
		}
		TimeRange range = forecast.getTimeRangeGmt();
		assertEquals(points.get(0).getStart(), range.start);
		assertEquals(points.get(points.size() - 1).getEnd(), range.end);
		// Lookup is start-inclusive and end-exclusive: a minute before the start and the end
		// itself both give null.
		assertNull(forecast.findForecastPointForGmt(new Date(range.start.getTime() - 60000)));
		assertNull(forecast.findForecastPointForGmt(range.end));
		// Exactly two loads so far, one for current and one for forecast.
		assertEquals(2, myRequests.size());

		// the current answer may be kept half an hour (max-age 1800)
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity("2988507", "current", current.createLoadRequest().providerId, false);
		// The download time equals the app's now, which only advance changes in this test.
		assertEquals(DateUtils.getNow(), entity.getDownloadTimeAsDate());
		// Nothing new loads at 1799 s; the 1800th second starts a third request, for current only.
		advance(1799);
		assertEquals("not reloaded before it expires", 2, myRequests.size());
		advance(1);
		assertEquals(3, myRequests.size());
		assertEquals("current", myRequests.get(2).requestId);
		// Waits for that task to end so the cache entry read next is the refreshed one.
		waitFor(() -> WeatherManager.geti().findWeatherTask("2988507", "current") == null);
		entity = WeatherManager.geti().getCache().getEntity("2988507", "current", current.createLoadRequest().providerId, false);
		assertEquals(DateUtils.getNow(), entity.getDownloadTimeAsDate());
		assertFalse(entity.isExpired());
	}

	@Test
	public void aServerErrorIsRetriedAfterTheBackoffDelay() throws Exception {
		Location location = myLocation = new Location(myManager, "nowhere");
		location.setId("999999999");
		final CurrentWeather current = location.weather.current;
		current.setAutoUpdate(true);
		waitFor(() -> myRequests.size() == 1 && WeatherManager.geti().findWeatherTask("999999999", "current") == null);
		// The failed load leaves an entity with no provider id that holds the error.
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity("999999999", "current", null, false);
		assertNotNull("HTTP 404 is kept on the entity", entity.getError());
		assertFalse(current.have());

		// server errors wait 5 s, then 10 s, then 60 s...
		advance(4);
		// Four seconds in there is no retry yet, and the fifth second brings the second request.
		assertEquals(1, myRequests.size());
		advance(1);
		assertEquals(2, myRequests.size());
		// Waits for the retry to end before moving the clock again.
		waitFor(() -> WeatherManager.geti().findWeatherTask("999999999", "current") == null);
		// Nine seconds after the first retry nothing happens, and the tenth brings the third
		// request, so the delays run 5 s then 10 s.
		advance(9);
		assertEquals("the second retry waits longer", 2, myRequests.size());
		advance(1);
		assertEquals(3, myRequests.size());
		waitFor(() -> WeatherManager.geti().findWeatherTask("999999999", "current") == null);
	}

	/**
	 * Moves the app's clock and the looper's together.
	 */
	private static void advance(int seconds) {
		// The app clock moves first, so tasks the looper runs during idleFor see the new time.
		DateUtils.setNow(new Date(DateUtils.getNow().getTime() + seconds * 1000L));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}
}
