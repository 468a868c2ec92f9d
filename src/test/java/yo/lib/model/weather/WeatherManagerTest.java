package yo.lib.model.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static yo.lib.model.weather.WeatherTestServer.waitFor;

import java.util.Date;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

import standin.server.StandInServer;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class WeatherManagerTest {
	private StandInServer myServer;

	@Before
	public void setUp() throws Exception {
		myServer = WeatherTestServer.start();
	}

	@After
	public void tearDown() {
		WeatherTestServer.stop(myServer);
	}

	@Test
	public void weatherIsDownloadedCachedAndReloadedWhenExpired() throws Exception {
		// The first fetch must go to the network, so it has a load task. It leaves a fresh entity
		// holding temperature and provider nodes, while the forecast entry for the same id, never
		// asked for, still counts as expired.
		final WeatherTask first = run(new WeatherTask(new WeatherRequest("2640729", "current")));
		assertTrue(first.isSuccess());
		assertNotNull(first.getLoadTask());
		final WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity("2640729", "current", null, false);
		assertFalse(entity.isExpired());
		assertNotNull(JsonUtil.getJSONObject(entity.getJson(), "temperature"));
		assertEquals("metar", JsonUtil.getString(JsonUtil.getJSONObject(entity.getJson(), "provider"), "id"));
		assertTrue(WeatherManager.geti().getCache().isExpired("2640729", "forecast", null));

		// The gn:-prefixed id reaches the same cache entry, so the task finishes with no load
		// task.
		WeatherTask second = run(new WeatherTask(new WeatherRequest("gn:2640729", "current")));
		assertTrue(second.isSuccess());
		assertNull("served from the cache", second.getLoadTask());

		final WeatherCacheEntity[] saved = new WeatherCacheEntity[1];
		// The database row is written apart from the request, so this polls until it appears. Each
		// try reads on its own thread and joins it before checking, and waitFor idles the main
		// looper between tries.
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() throws Exception {
				Thread reader = new Thread(new Runnable() {
					@Override
					public void run() {
						saved[0] = WeatherDatabaseHolder.geti().getEntity("2640729", "current", "");
					}
				});
				reader.start();
				reader.join();
				return saved[0] != null;
			}
		});
		assertEquals(entity.getJson().toString(), saved[0].getJson().toString());

		// 3 × 3600 × 1000 = 10,800,000 ms, three hours ahead. The entity fetched earlier now
		// reports expired by itself, and the next request downloads again; WeatherTestServer.stop
		// sets the clock back after the test.
		DateUtils.setNow(new Date(DateUtils.getNow().getTime() + 3 * 3600 * 1000L));
		assertTrue(entity.isExpired());
		WeatherTask third = run(new WeatherTask(new WeatherRequest("2640729", "current")));
		assertTrue(third.isSuccess());
		assertNotNull("downloaded again", third.getLoadTask());
		assertFalse(WeatherManager.geti().getCache().getEntity("2640729", "current", null, false).isExpired());
	}

	@Test
	public void aServerErrorIsKeptOnTheEntityAndFailsTheTask() throws Exception {
		WeatherTask task = run(new WeatherTask(new WeatherRequest("999999999", "forecast")));
		assertNotNull(task.getError());
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity("999999999", "forecast", null, false);
		assertNotNull(entity.getError());
		assertTrue(entity.isExpired());
	}

	/**
	 * Starts the task and idles the main looper until it reports finished, failing after waitFor's
	 * 10 seconds; returns the same task for its results to be checked.
	 */
	private static WeatherTask run(final WeatherTask task) throws Exception {
		task.start();
		waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return task.isFinished();
			}
		});
		return task;
	}
}
