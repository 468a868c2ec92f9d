package yo.lib.model.weather;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.Callable;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.data.DataCache;
import rs.lib.time.DateUtils;

import standin.server.StandInServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/**
 * The weather and location models' tests on a plain Application: the stand-in server as the
 * http proxy and the model's server, and the waits on the main looper.
 */
public class WeatherTestServer {
	public static StandInServer start() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		WeatherDatabaseHolder.init(RuntimeEnvironment.getApplication());
		// Port 0 lets the system choose a free port.
		StandInServer server = StandInServer.start(0);
		// Plain http requests, the weather server's included, go through this proxy. stop() clears
		// the two proxy properties again.
		StandInServer.useAsProxy(server.getPort());
		YoServer.instantiate("http://test.weather.example");
		return server;
	}

	public static void stop(StandInServer server) {
		DateUtils.setNow(null);
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	/**
	 * A weather cache of this test alone (an earlier test may have left a save cut off), and the
	 * clock held at a whole second.
	 */
	public static void newWeatherManager() throws Exception {
		// Clearing the private singleton drops the previous test's manager and its cache.
		Field instance = WeatherManager.class.getDeclaredField("ourInstance");
		instance.setAccessible(true);
		instance.set(null, null);
		// Cuts off the milliseconds: 12:00:00.750 becomes 12:00:00.000.
		DateUtils.setNow(new Date(DateUtils.getNow().getTime() / 1000 * 1000));
	}

	/**
	 * The weather cache saves on a background thread and ends the save on the main looper, which
	 * the next test starts afresh: a save cut off there would hold back every later one.
	 */
	public static void waitForCacheSave() throws Exception {
		final WeatherCache cache = WeatherManager.geti().getCache();
		final Field saving = WeatherCache.class.getDeclaredField("myRunningSaveTask");
		final Field validating = DataCache.class.getDeclaredField("myIsValidationPending");
		saving.setAccessible(true);
		validating.setAccessible(true);
		// Both a running save and a pending validation must be over.
		waitFor(() -> saving.get(cache) == null && !validating.getBoolean(cache));
	}

	public static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 10 s wall-clock limit. Each pass runs the main looper for work posted there, and the 5
		// ms sleep gives background threads time.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
