package yo.host;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import rs.lib.AppUtils;

/**
 * Tests of the started app: Host, the manifest's application, starts before each test, with the
 * stand-in server of HostBoot as its http proxy, and Oxford as its home. The main screen starts no
 * guide (AppUtils.suppressGuides) unless a test turns them on. The process's objects go after each
 * test (HostBoot.endProcess).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public abstract class StartedApp {
	/**
	 * Runs once per class, before the app of any test starts, so the server is up when Host first
	 * goes online.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		HostBoot.startServer();
	}

	/**
	 * The proxy properties are system-wide in the JVM; clearing them keeps later test classes from
	 * sending requests to this class's server.
	 */
	@AfterClass
	public static void clearProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void pickHome() throws Exception {
		HostBoot.tellMediaPlayer();
		AppUtils.suppressGuides = true;
		HostBoot.pickHome("2640729");
	}

	@After
	public void endProcess() {
		HostBoot.endProcess();
	}
}
