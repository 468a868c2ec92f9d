/*
 * Runs HttpDownloader and OkHttpStreams against a JDK HttpServer on a loopback port. The server
 * serves a fixed 10000-byte body at /data and counts requests. download() attaches a listener,
 * starts the load and pumps the main looper until a terminal event arrives. tearDown unlocks
 * InternetAccess and stops the server, so the shared lock cannot block later tests.
 */
package rs.lib.net;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class HttpDownloaderTest {
	/**
	 * Counts hits on /data, so the tests can show that a locked connection never reached the
	 * server.
	 */
	private final AtomicInteger myRequests = new AtomicInteger();
	private final byte[] myBody = new byte[10000];
	private HttpServer myServer;

	@Before
	public void setUp() throws IOException {
		for (int i = 0; i < myBody.length; i++) {
			// A repeating, non-zero pattern, so a misordered or truncated copy fails the array
			// comparison.
			myBody[i] = (byte) (i * 31);
		}
		// Port 0 lets the system choose a free port, which url() reads back. Backlog 0 takes the
		// system default.
		myServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		// Paths without a context get the server's own 404.
		myServer.createContext("/data", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				myRequests.incrementAndGet();
				// Declaring the length up front gives the response a known size of 10000, which
				// the progress events report as total.
				exchange.sendResponseHeaders(200, myBody.length);
				OutputStream out = exchange.getResponseBody();
				out.write(myBody);
				// Closing the body stream completes the exchange.
				out.close();
			}
		});
		myServer.start();
	}

	@After
	public void tearDown() {
		InternetAccess.setLocked(false);
		myServer.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + myServer.getAddress().getPort() + path;
	}

	/**
	 * Events reach the listener through the main looper, so it is idled until the last one came.
	 */
	private List<LoaderEvent> download(HttpDownloader downloader, String path) throws InterruptedException {
		final List<LoaderEvent> events = new ArrayList<LoaderEvent>();
		downloader.onEvent.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				events.add((LoaderEvent) e);
			}
		});
		downloader.start2(url(path));
		// 250 rounds of 20 ms cap the wait at about 5 seconds. After that the caller gets whatever
		// events have arrived.
		for (int i = 0; i < 250; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (!events.isEmpty()) {
				String last = events.get(events.size() - 1).getType();
				// Complete and IO error are the two terminal events.
				if (last.equals("onLoaderComplete") || last.equals("onLoaderIOError")) break;
			}
			Thread.sleep(20);
		}
		return events;
	}

	@Test
	public void downloadReportsStartProgressAndCompleteWithTheBody() throws Exception {
		HttpDownloader downloader = new HttpDownloader();
		List<LoaderEvent> events = download(downloader, "/data");
		assertEquals("onLoaderStart", events.get(0).getType());
		LoaderEvent last = events.get(events.size() - 1);
		assertEquals("onLoaderComplete", last.getType());
		// The event just before completion is the last progress event, with all 10000 bytes
		// counted.
		LoaderEvent progress = events.get(events.size() - 2);
		assertEquals("onLoaderProgress", progress.getType());
		assertEquals(10000, progress.bytes);
		assertEquals(10000, progress.total);
		// One progress event per read of at most 4096 bytes.
		assertTrue(events.size() >= 5);
		assertArrayEquals(myBody, downloader.getData());
	}

	@Test
	public void missingPageAndLockedAccessGiveAnError() throws Exception {
		HttpDownloader downloader = new HttpDownloader();
		List<LoaderEvent> events = download(downloader, "/missing");
		// A 404 gives only the start and an error, with no progress events.
		assertEquals(2, events.size());
		assertEquals("onLoaderStart", events.get(0).getType());
		assertEquals("onLoaderIOError", events.get(1).getType());
		assertNotNull(events.get(1).error);
		// A failed download keeps no data.
		assertNull(downloader.getData());

		InternetAccess.setLocked(true);
		downloader = new HttpDownloader();
		events = download(downloader, "/data");
		assertEquals(2, events.size());
		assertEquals("onLoaderIOError", events.get(1).getType());
		assertNull(downloader.getData());
		// The earlier request went to /missing, which the handler doesn't count. So 0 shows the
		// locked download never reached /data.
		assertEquals(0, myRequests.get());
	}

	@Test
	public void openStreamGivesTheBodyOrNull() throws Exception {
		InputStream in = OkHttpStreams.openStream(Uri.parse(url("/data")));
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		// Reads to end of stream in chunks of up to 1024 bytes.
		for (int n; (n = in.read(buffer)) != -1;) {
			bytes.write(buffer, 0, n);
		}
		in.close();
		assertArrayEquals(myBody, bytes.toByteArray());

		// A 404, an unknown scheme and locked access each give null instead of throwing.
		assertNull(OkHttpStreams.openStream(Uri.parse(url("/missing"))));
		assertNull(OkHttpStreams.openStream(Uri.parse("nothing://127.0.0.1/data")));
		InternetAccess.setLocked(true);
		assertNull(OkHttpStreams.openStream(Uri.parse(url("/data"))));
		// Only the first, unlocked /data request reached the server.
		assertEquals(1, myRequests.get());
	}
}
