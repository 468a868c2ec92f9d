/*
 * Runs the landscape import and download tasks against a local StandInServer used as the HTTP
 * proxy, with the run helper driving the main looper until each task finishes. setUp prepares
 * AndroidHost and LandscapeManager and installs a tracker whose recorded hits are counted.
 * tearDown unlocks internet access, stops the server and clears the proxy properties, so none of
 * this carries into the next test.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;

import com.google.android.gms.analytics.GoogleAnalytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.net.InternetAccess;
import rs.lib.task.Task;

import standin.server.StandInServer;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * Landscape files coming in: a .yla imported from a content Uri, and the files of a server photo
 * landscape downloaded into the cache by the stand-in server's landscape host.
 */
@RunWith(RobolectricTestRunner.class)
public class LandscapeFileTasksTest {
	private Context myContext;
	private StandInServer myServer;

	@Before
	public void setUp() throws Exception {
		myContext = RuntimeEnvironment.getApplication();
		AndroidHost.init(myContext);
		AndroidHost.geti().tracker = GoogleAnalytics.getInstance(myContext).newTracker("test");
		LandscapeManager.init(myContext);
		// Port 0 is passed to start, and the port actually used is read back with getPort for the
		// proxy.
		myServer = StandInServer.start(0);
		StandInServer.useAsProxy(myServer.getPort());
	}

	@After
	public void tearDown() {
		// The lock is set through a static call, so a test that locked it and then failed would
		// otherwise leave later tests offline.
		InternetAccess.setLocked(false);
		myServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void contentUriIsImportedIntoANewLandscapeFile() throws Exception {
		byte[] bytes = "PK a landscape file".getBytes("UTF-8");
		Uri source = Uri.parse("content://downloads/lake.yla");
		// Robolectric's content resolver shadow serves these bytes for the content Uri; one import
		// uses the stream up, so it is registered again before the second import.
		shadowOf(myContext.getContentResolver()).registerInputStream(source, new ByteArrayInputStream(bytes));
		LandscapeImportTask first = run(new LandscapeImportTask(source));
		assertTrue(first.isSuccess());
		File file = new File(first.getResultUri().getPath());
		assertEquals("file", first.getResultUri().getScheme());
		assertEquals("landscape.yla", file.getName());
		// Imports go into the app's private files dir, under landscapes, as landscape.yla.
		assertEquals(new File(myContext.getFilesDir(), "landscapes"), file.getParentFile());
		assertArrayEquals(bytes, read(file));

		// A second import does not overwrite the first file.
		shadowOf(myContext.getContentResolver()).registerInputStream(source, new ByteArrayInputStream(bytes));
		LandscapeImportTask second = run(new LandscapeImportTask(source));
		// The second import takes the name with a _1 suffix instead of replacing the first file,
		// which is still there.
		assertEquals("landscape_1.yla", new File(second.getResultUri().getPath()).getName());
		assertTrue(file.exists());

		// A file Uri is refused with an error naming an unknown scheme, and no result Uri is set.
		LandscapeImportTask notContent = run(new LandscapeImportTask(Uri.fromFile(file)));
		assertFalse(notContent.isSuccess());
		assertNull(notContent.getResultUri());
		assertTrue(notContent.getError().getMessage().contains("Unknown uri scheme"));
	}

	@Test
	public void serverFileIsDownloadedOnceIntoTheCache() throws Exception {
		String id = PhotoLandscape.composeRemoteLandscapeId("thames");
		Uri url = PhotoLandscape.composeRemoteServerFileUrl(id, LandscapeInfo.MANIFEST_FILE_NAME);
		// The second argument names the landscape's folder in the download cache, the same one
		// getLandscapeDownloadDir gives for that name.
		LandscapeFileDownloadTask first = run(new LandscapeFileDownloadTask(url, "thames"));
		assertTrue(first.isSuccess());
		File file = new File(first.getLocalUri().getPath());
		assertEquals(new File(LandscapeFileDownloadTask.getLandscapeDownloadDir(myContext, "thames"), "landscape.ywlj"), file);
		LandscapeManifest manifest = LandscapeManifest.loadJson(url.toString(), new FileInputStream(file));
		assertEquals("Thames Embankment", manifest.getName());
		assertEquals("picture", manifest.getType());
		// The horizon must lie strictly between 0 and the picture height.
		assertTrue(manifest.getHorizonLevel() > 0 && manifest.getHorizonLevel() < manifest.getHeight());
		assertEquals(1, AndroidHost.geti().tracker.hits.size());
		// No leftover file with the .download suffix may remain next to the finished one.
		assertFalse(new File(file.getPath() + ".download").exists());

		// The file on disk answers the second request; nothing more is asked of the server.
		myServer.stop();
		LandscapeFileDownloadTask second = run(new LandscapeFileDownloadTask(url, "thames"));
		assertTrue(second.isSuccess());
		assertEquals(first.getLocalUri(), second.getLocalUri());
		assertEquals(1, AndroidHost.geti().tracker.hits.size());
		// The finished task is no longer registered as pending under its URL.
		assertNull(LandscapeManager.geti().findPendingDownloadTask(url.toString()));
	}

	@Test
	public void failedDownloadsLeaveNoFile() throws Exception {
		String id = PhotoLandscape.composeRemoteLandscapeId("nosuchplace");
		Uri url = PhotoLandscape.composeRemoteServerFileUrl(id, LandscapeInfo.PHOTO_FILE_NAME);
		// The server has nothing for this id, so the task fails with no local Uri and no photo.jpg
		// in the folder.
		LandscapeFileDownloadTask missing = run(new LandscapeFileDownloadTask(url, "nosuchplace"));
		assertFalse(missing.isSuccess());
		assertNotNull(missing.getError());
		assertNull(missing.getLocalUri());
		File dir = LandscapeFileDownloadTask.getLandscapeDownloadDir(myContext, "nosuchplace");
		assertFalse(new File(dir, "photo.jpg").exists());
		assertNull(LandscapeManager.geti().findPendingDownloadTask(url.toString()));

		// With access locked, the error id is internetAccessLocked and no mask.png is written.
		InternetAccess.setLocked(true);
		Uri mask = PhotoLandscape.composeRemoteServerFileUrl(PhotoLandscape.composeRemoteLandscapeId("fjord"), LandscapeInfo.MASK_FILE_NAME);
		LandscapeFileDownloadTask locked = run(new LandscapeFileDownloadTask(mask, "fjord"));
		assertEquals("internetAccessLocked", locked.getError().getId());
		assertFalse(new File(LandscapeFileDownloadTask.getLandscapeDownloadDir(myContext, "fjord"), "mask.png").exists());
	}

	/**
	 * Starts the task and polls it on the test thread for up to 10 s of wall clock. Each round
	 * idles the main looper so the task's posted callbacks run, then sleeps 5 ms while its
	 * background work goes on. It fails the test on timeout and returns the task so assertions can
	 * follow.
	 */
	private static <T extends Task> T run(final T task) throws Exception {
		task.start();
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task;
	}

	private static byte[] read(File file) throws Exception {
		return Files.readAllBytes(file.toPath());
	}
}
