package yo.lib.model.weather.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.RsError;
import rs.lib.time.DateUtils;

@RunWith(RobolectricTestRunner.class)
public class WeatherDatabaseTest {
	private static final String LOCATION_ID = "2643743";

	@Before
	public void setUp() {
		WeatherDatabaseHolder.init(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		DateUtils.setNow(null);
	}

	@Test
	public void entityIsStoredReadByIdsReplacedAndDeleted() throws Exception {
		Date downloadTime = DateUtils.parseIsoDateTime("2024-05-01T12:00:00Z");
		WeatherCacheEntity entity = new WeatherCacheEntity(LOCATION_ID, "current", null);
		entity.setJson(new JSONObject("{\"temperature\":{\"value\":12.5}}"));
		entity.setError(new RsError("server", "Server error"));
		entity.setDownloadTime(downloadTime);
		entity.setExpireAgeSec(new JSONObject("{\"Cache-Control\":\"max-age=600\"}"));
		insertAll(entity);

		WeatherCacheEntity read = getEntity(LOCATION_ID, "current", "");
		assertEquals(12.5, read.getJson().getJSONObject("temperature").getDouble("value"), 0);
		assertEquals("server", read.getError().getId());
		assertEquals("Server error", read.getError().getMessage());
		assertEquals(downloadTime, read.getDownloadTimeAsDate());
		assertEquals(600, read.getExpireAgeSec());
		assertNull(read.getProviderId());
		assertNull(getEntity(LOCATION_ID, "current", "foreca"));

		WeatherCacheEntity replacement = new WeatherCacheEntity(LOCATION_ID, "current", null);
		replacement.setJson(new JSONObject("{\"temperature\":{\"value\":14}}"));
		insertAll(replacement);
		read = getEntity(LOCATION_ID, "current", "");
		assertEquals(14, read.getJson().getJSONObject("temperature").getInt("value"));
		assertNull(read.getError());
		assertNull(read.getDownloadTimeAsDate());

		deleteAll(read);
		assertNull(getEntity(LOCATION_ID, "current", ""));
	}

	@Test
	public void entityExpiresWithoutJsonAndWhenItsCacheAgeHasPassed() throws Exception {
		WeatherCacheEntity entity = new WeatherCacheEntity(LOCATION_ID, "forecast", null);
		entity.setDownloadTime(DateUtils.parseIsoDateTime("2024-05-01T12:00:00Z"));
		entity.setExpireAgeSec(new JSONObject("{\"Cache-Control\":\"public, max-age=600\"}"));
		DateUtils.setNow(DateUtils.parseIsoDateTime("2024-05-01T12:05:00Z"));
		assertTrue(entity.isExpired());
		entity.setJson(new JSONObject("{}"));
		assertFalse(entity.isExpired());
		DateUtils.setNow(DateUtils.parseIsoDateTime("2024-05-01T12:10:00Z"));
		assertTrue(entity.isExpired());

		// Without max-age the age is Expires minus Date.
		entity.setExpireAgeSec(new JSONObject("{\"date\":\"Wed, 01 May 2024 12:00:00 GMT\",\"expires\":\"Wed, 01 May 2024 12:30:00 GMT\"}"));
		assertFalse(entity.isExpired());
		entity.setExpireAgeSec(new JSONObject("{\"Cache-Control\":\"no-cache\",\"Expires\":\"Wed, 01 May 2024 12:30:00 GMT\"}"));
		assertTrue(entity.isExpired());

		assertEquals(60, WeatherCacheEntity.getUpdateDelaySec(0));
		assertEquals(600, WeatherCacheEntity.getUpdateDelaySec(600));
	}

	// Room refuses queries on the main thread, which is the test's thread here.
	private static WeatherCacheEntity getEntity(final String locationId, final String requestId, final String providerId) throws Exception {
		return onBackground(new Callable<WeatherCacheEntity>() {
			@Override
			public WeatherCacheEntity call() {
				return WeatherDatabaseHolder.geti().getEntity(locationId, requestId, providerId);
			}
		});
	}

	private static void insertAll(final WeatherCacheEntity... entities) throws Exception {
		onBackground(new Callable<Void>() {
			@Override
			public Void call() {
				WeatherDatabaseHolder.geti().insertAll(entities);
				return null;
			}
		});
	}

	private static void deleteAll(final WeatherCacheEntity... entities) throws Exception {
		onBackground(new Callable<Void>() {
			@Override
			public Void call() {
				WeatherDatabaseHolder.geti().deleteAll(entities);
				return null;
			}
		});
	}

	private static <T> T onBackground(Callable<T> callable) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			return executor.submit(callable).get();
		}
		finally {
			executor.shutdown();
		}
	}
}
