package yo.host;

import java.lang.reflect.Field;

import com.squareup.picasso.Picasso;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.server.StandInServer;

/**
 * Tests of the started app: Host, the manifest's application, starts before each test, with the
 * stand-in server as its http proxy. Host installs Picasso's instance once a process; it is
 * cleared after each test, so that the next test's Host, in the same process, can install its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public abstract class StartedApp {
	private static StandInServer ourServer;

	@BeforeClass
	public static void startServer() throws Exception {
		ourServer = StandInServer.start(0);
		StandInServer.useAsProxy(ourServer.getPort());
	}

	@AfterClass
	public static void stopServer() {
		ourServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@After
	public void clearPicasso() throws Exception {
		Field singleton = Picasso.class.getDeclaredField("singleton");
		singleton.setAccessible(true);
		singleton.set(null, null);
	}
}
