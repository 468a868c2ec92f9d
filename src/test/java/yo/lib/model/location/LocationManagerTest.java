package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import android.content.Context;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.task.Task;

import standin.server.StandInServer;
import yo.host.HostBoot;
import yo.lib.model.weather.WeatherTestServer;

@RunWith(RobolectricTestRunner.class)
public class LocationManagerTest {
	private static final String LONDON = "2643743";
	private static final String PARIS = "2988507";
	private static final String BERLIN = "2950159";
	private static final String TOKYO = "1850147";

	private StandInServer myServer;
	private Context myContext;
	private LocationManager myManager;
	/**
	 * Holds the change deltas gathered by the listener in setUp, in arrival order; a test clears
	 * it before the step it checks.
	 */
	private final List<LocationManagerDelta> myChanges = new ArrayList<LocationManagerDelta>();

	@Before
	public void setUp() throws Exception {
		myContext = RuntimeEnvironment.getApplication();
		myServer = WeatherTestServer.start();
		myManager = new LocationManager(myContext);
		myManager.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The assertion fails inside the listener if a change is dispatched on any thread
				// other than the main looper's.
				assertSame("change comes on the main thread", Looper.getMainLooper().getThread(), Thread.currentThread());
				assertEquals("change", event.getType());
				myChanges.add((LocationManagerDelta)((EventMessage)event).data);
			}
		});
	}

	@After
	public void tearDown() {
		WeatherTestServer.stop(myServer);
		// the place found by the IP look-up keeps the village landscape it got otherwise
		HostBoot.endProcess();
	}

	@Test
	public void homeFollowsIpDetectionThenTheChosenPlace() throws Exception {
		Location home = new Location(myManager, "home");
		home.setId(Location.ID_HOME);
		// With no IP result and no chosen home, the home id resolves to the built-in Oxford id.
		assertEquals("the built-in place while nothing is known", "2640729", home.getResolvedId());
		assertEquals("Oxford", home.getInfo().getName());

		// Starting detection marks it pending until finish drives it to completion on the looper;
		// the result is marked auto-detected and becomes the resolved home.
		ServerLocationInfoLoadTask ip = myManager.startIpLocationDetectTask();
		assertTrue(myManager.isIpLocationDetectTaskPending());
		finish(ip);
		assertTrue(ip.isSuccess());
		assertFalse(myManager.isIpLocationDetectTaskPending());
		LocationInfo ipInfo = ip.getInfo();
		assertSame(ipInfo, LocationInfoCollection.geti().get(ipInfo.getId()));
		assertEquals(ipInfo.getId(), myManager.getIpLocationInfo().getLocationId());
		assertTrue(ipInfo.isAutoDetected());
		assertEquals("com.yowindow.village", ipInfo.getLandscapeId());
		assertEquals(ipInfo.getId(), myManager.resolveHomeId());
		assertEquals(ipInfo.getId(), home.getResolvedId());
		assertTrue(myChanges.get(myChanges.size() - 1).all);

		// A request in the gn: form still yields an info with the bare id, shared with the
		// collection.
		ServerLocationInfoLoadTask load = run(new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("gn:" + PARIS), myManager));
		LocationInfo paris = load.getInfo();
		assertEquals(PARIS, paris.getId());
		assertEquals("Paris", paris.getServerInfo().getName());
		assertEquals(48.85341, paris.getEarthPosition().getLatitude(), 1e-4);
		assertSame(paris, LocationInfoCollection.geti().get(PARIS));

		myChanges.clear();
		// Selecting a home sets the selection to the ID_HOME alias and the home id to Paris.
		myManager.selectHomeLocation(paris);
		assertEquals(Location.ID_HOME, myManager.getSelectedId());
		assertEquals(PARIS, myManager.getHomeId());
		assertFalse("home never enters the recents", myManager.hasRecent(Location.ID_HOME));
		// apply on a worker thread takes the pending delta and posts it to the main looper, so
		// nothing reaches the listener before the looper idles, and a second apply finds nothing
		// left to take.
		Thread worker = new Thread(new Runnable() {
			@Override
			public void run() {
				assertTrue(myManager.apply());
			}
		});
		worker.start();
		worker.join();
		assertTrue("posted, not dispatched on the calling thread", myChanges.isEmpty());
		assertFalse("the delta is taken once", myManager.apply());
		// Idling the main looper delivers the single posted delta, which carries both the home and
		// the selection flags.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, myChanges.size());
		assertTrue(myChanges.get(0).home);
		assertTrue(myChanges.get(0).selection);
		assertEquals(PARIS, home.getResolvedId());
		assertSame(paris, home.getInfo());

		// Selecting a place by id moves the selection off home and puts that place at the head of
		// the recents.
		myManager.selectLocation(LONDON);
		assertEquals(LONDON, myManager.getSelectedId());
		assertEquals(LONDON, myManager.getRecentLocation());
		// Idling after dispose runs whatever the location posted to the main looper before
		// tearDown stops the server.
		home.dispose();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void recentsKeepFavouritesFirstAndSurviveTheSettingsJson() throws Exception {
		// Loads each place first, so the manager can select it by id below.
		for (String id : new String[] {LONDON, PARIS, BERLIN, TOKYO}) {
			run(new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(id), myManager));
		}
		final List<int[]> moves = new ArrayList<int[]>();
		// onRecentMoved reports from and to indexes; London moving from index 2 to 0 when it
		// becomes a favourite is the first move recorded.
		myManager.onRecentMoved.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				LocationManager.RecentMoved e = (LocationManager.RecentMoved)event;
				moves.add(new int[] {e.from, e.to});
			}
		});

		myManager.selectLocation(LONDON);
		myManager.selectLocation(PARIS);
		myManager.selectLocation(BERLIN);
		// Recents are listed newest first.
		assertEquals(Arrays.asList(BERLIN, PARIS, LONDON), myManager.getRecentLocations());
		myManager.setFavoriteLocation(LONDON, true);
		assertEquals(Arrays.asList(LONDON, BERLIN, PARIS), myManager.getRecentLocations());
		assertEquals(2, moves.get(0)[0]);
		assertEquals(0, moves.get(0)[1]);
		// The gn: form matches the bare id, and Paris moves up to just below the favourite instead
		// of to the very top.
		myManager.selectLocation("gn:" + PARIS);
		assertEquals("a reselected place comes right after the favourites", Arrays.asList(LONDON, PARIS, BERLIN), myManager.getRecentLocations());
		myManager.selectLocation(LONDON);
		assertEquals("a favourite keeps its place", Arrays.asList(LONDON, PARIS, BERLIN), myManager.getRecentLocations());
		// Setting Tokyo as home and then replacing it with Oxford puts Tokyo into the recents just
		// below the favourite, while the current home is not listed.
		myManager.setHomeId(TOKYO);
		myManager.setHomeId("2640729");
		assertEquals("the replaced home goes to the recents", Arrays.asList(LONDON, TOKYO, PARIS, BERLIN), myManager.getRecentLocations());

		JSONObject json = new JSONObject();
		myManager.writeRecentLocationsJson(json);
		myManager.writeFavoriteLocationsJson(json);
		// A fresh manager reads both parts through a string round trip and rebuilds the same
		// recents, favourites, home and selection, leaving a delta for apply to take.
		LocationManager restored = new LocationManager(myContext);
		restored.readRecentLocationsJson(new JSONObject(json.toString()));
		restored.readFavoriteLocationsJson(new JSONObject(json.toString()));
		assertEquals(myManager.getRecentLocations(), restored.getRecentLocations());
		assertTrue(restored.isFavorite(LONDON));
		assertFalse(restored.isFavorite(TOKYO));
		assertEquals("2640729", restored.getHomeId());
		assertEquals(LONDON, restored.getSelectedId());
		assertTrue(restored.apply());

		// Selecting MAX_RECENTS_SIZE new places fills the list: the favourite keeps index 0, the
		// newest place sits at index 1, and older non-favourites such as Berlin are dropped so the
		// size stays at the limit.
		for (int i = 0; i < LocationManager.MAX_RECENTS_SIZE; i++) {
			String id = String.valueOf(900000 + i);
			LocationInfoCollection.geti().readServerInfoFromJson("{id: '" + id + "', name: 'Place " + i + "'}");
			myManager.selectLocation(id);
		}
		List<String> recents = myManager.getRecentLocations();
		assertEquals(LocationManager.MAX_RECENTS_SIZE, recents.size());
		assertEquals("the favourite stays", LONDON, recents.get(0));
		assertEquals(String.valueOf(900000 + LocationManager.MAX_RECENTS_SIZE - 1), recents.get(1));
		assertFalse("the oldest go first", recents.contains(BERLIN));
	}

	@Test
	public void unknownPlacesAndWrongRequestsAreRefused() throws Exception {
		ServerLocationInfoLoadTask unknown = run(new ServerLocationInfoLoadTask(new ServerLocationInfoRequest("999999999"), myManager));
		assertNotNull(unknown.getError());
		assertEquals("notFound", unknown.getError().getId());
		assertNull(unknown.getInfo());
		assertNull(LocationInfoCollection.geti().get("999999999"));

		run(new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LONDON), myManager));
		// Unknown home and selection ids in the settings are dropped; with no home, resolveHomeId
		// falls back to the IP place, whose gn: id still matches London.
		myManager.readFavoriteLocationsJson(new JSONObject(
			"{homeLocationId: '888888888', selectedId: '777777777', ipLocation: {locationId: 'gn:" + LONDON + "'}}"));
		assertNull("an unknown home is dropped", myManager.getHomeId());
		assertNull("an unknown selection falls back to home", myManager.getSelectedId());
		assertEquals(LONDON, myManager.resolveHomeId());
		// With a known home, an unknown selection falls back to the home id.
		myManager.readFavoriteLocationsJson(new JSONObject("{homeLocationId: '" + LONDON + "', selectedId: '777777777'}"));
		assertEquals(LONDON, myManager.getSelectedId());

		// startIpLocationDetectTask throws IllegalStateException here, after an IP place has
		// already been read from the settings.
		try {
			myManager.startIpLocationDetectTask();
			fail("the IP place is detected once");
		}
		catch (IllegalStateException e) {
			// expected
		}
		// setFavoriteLocation refuses home, and any id not in the recents, with a runtime
		// exception.
		try {
			myManager.setFavoriteLocation(Location.ID_HOME, true);
			fail("home is no favourite");
		}
		catch (RuntimeException e) {
			// expected
		}
		try {
			myManager.setFavoriteLocation(LONDON, true);
			fail("only a recent place can be a favourite");
		}
		catch (RuntimeException e) {
			// expected
		}
	}

	private static <T extends Task> T run(T task) throws Exception {
		task.start();
		return finish(task);
	}

	private static <T extends Task> T finish(T task) throws Exception {
		// Polls for up to ten seconds of wall time, idling the main looper each round so callbacks
		// posted there run, and sleeping 5 ms so background work can move on; it fails with the
		// task's text on time-out.
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished()) {
			if (System.currentTimeMillis() > end) fail("timed out: " + task);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		return task;
	}
}
