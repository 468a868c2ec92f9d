package yo.lib.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import yo.host.HostBoot;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayControllerListener;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils.LocationCategory;

/**
 * The radar overlay over the map stand-in, its tiles from the server stand-in: the frames
 * of each category, the tiles asked at a zoom, the frames loaded and played, an error tile
 * reloaded on a tap, the tiles loaded as the camera moves.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadarTest implements TileOverlayControllerListener {
	private static final LatLng NEW_YORK = new LatLng(40.7128, -74.006);
	/**
	 * At zoom 6 the world is 2^6 = 64 tiles of 256 px, 16384 px, on a side.
	 */
	private static final float ZOOM = 6;

	private final HostBoot myBoot = new HostBoot();
	private final RadarHost myHost = new RadarHost();
	private final List<Integer> myProgress = new ArrayList<>();
	private final List<Integer> myFrames = new ArrayList<>();
	private TileOverlayController myController;

	@BeforeClass
	public static void startServer() throws Exception {
		// Started once for the class; each test reuses the same server.
		HostBoot.startServer();
	}

	@After
	public void tearDown() {
		// Destroying the controller ends its work, and service is turned back on because
		// errorTileReloadedOnTap turns it off.
		if (myController != null) myController.destroy();
		HostBoot.server().setRadarInService(true);
	}

	@Test
	public void framesLoadFromTheServerAndPlayOneASecond() throws Exception {
		myController = myHost.open(NEW_YORK, ZOOM, LocationCategory.UNITED_STATES, this);
		myController.showOverlays();
		myController.play();
		// the last frame, now, shows first
		assertEquals(Integer.valueOf(6), myFrames.get(0));
		// 100% means every frame is loaded; the test fails unless this happens within 20 seconds.
		assertTrue(myBoot.pumpUntil(() -> myProgress.contains(100), 20000));
		// then, once loaded, the frames follow in time order
		myFrames.clear();
		assertTrue(myBoot.pumpUntil(() -> myFrames.size() >= 2, 5000));
		// Frame indexes run 0 to 6 and wrap, so after 6 comes 0.
		assertEquals((myFrames.get(0) + 1) % 7, (int) myFrames.get(1));
		TimePeriod shown = myController.getTimePeriods().get(myFrames.get(myFrames.size() - 1));
		// The frame reported last is the overlay the map shows.
		assertSame(myHost.overlay(shown), myHost.shownOverlay());
		for (TimePeriod period : myController.getTimePeriods()) {
			for (Point xy : myHost.map().getTilesInView()) {
				TileParams tile = myHost.tile(xy, period);
				// State 2 is loaded in RadarHost's terms. Bytes 1 to 3 of a PNG file's signature
				// spell "PNG", so every tile of every frame holds a PNG image.
				assertEquals(2, myHost.state(tile));
				assertEquals("PNG", new String(TileCache.geti().getTile(tile).data, 1, 3, "US-ASCII"));
			}
		}
	}

	@Test
	public void framesOfEachCategory() {
		// US: the last hour up to now, 10 minutes apart
		myController = myHost.open(NEW_YORK, ZOOM, LocationCategory.UNITED_STATES, this);
		myController.showOverlays();
		// US frames: -60, -50, … 0 minutes.
		assertFrames(-60, 10);
		myController.destroy();
		// elsewhere: now and the next 7 hours, 70 minutes apart
		myController = myHost.open(new LatLng(43.6532, -79.3832), ZOOM, LocationCategory.CANADA, this);
		myController.showOverlays();
		// Canadian frames: 0, 70, … 420 minutes.
		assertFrames(0, 70);
	}

	private void assertFrames(int firstMinutes, int stepMinutes) {
		// Frame times are measured from the cache's initial time. Frame i must fall at
		// firstMinutes + i × stepMinutes, for exactly seven frames.
		long now = TileCache.geti().getInitialTime();
		List<TimePeriod> periods = myController.getTimePeriods();
		assertEquals(7, periods.size());
		for (int i = 0; i < 7; i++) {
			assertEquals(now + TimeUnit.MINUTES.toMillis(firstMinutes + i * stepMinutes), periods.get(i).getTime());
		}
		// the last one shows first
		assertSame(myHost.overlay(periods.get(6)), myHost.shownOverlay());
	}

	@Test
	public void tilesInViewAtAZoom() throws Exception {
		myController = myHost.open(NEW_YORK, ZOOM, LocationCategory.UNITED_STATES, this);
		// 320 × 470 px around New York at zoom 6: x 4664..4984 and y 5923..6393 of 16384 px
		TileRect rect = TileUtils.getTileRect(myHost.map().getProjection().getVisibleRegion(), 6);
		assertEquals("x=19, y=23, zoom=6", rect.getNorthEastTile().toString());
		assertEquals("x=18, y=24, zoom=6", rect.getSouthWestTile().toString());
		myController.showOverlays();
		TimePeriod shown = myController.getTimePeriods().get(6);
		// A ring one tile wide around the 2 × 2 tiles in view must never have been asked for
		// (state 0), while the four in view must have been.
		for (int x = 17; x <= 20; x++) {
			for (int y = 22; y <= 25; y++) {
				boolean inView = x >= 18 && x <= 19 && y >= 23 && y <= 24;
				assertEquals(x + "," + y, inView, myHost.state(new TileParams(x, y, 6, shown)) != 0);
			}
		}
		// the box asked of the server, in Mercator metres, is the tile's
		String url = WeatherServiceUtils.buildUrlString(18, 23, 6, 0, 0);
		Matcher bbox = Pattern.compile("bbox=([^,]+),([^,]+),([^,]+),([^&]+)&").matcher(url);
		assertTrue(url, bbox.find());
		TileUtils.BoundingBox box = TileUtils.tile2boundingBox(18, 23, 6);
		// 20037508.34 m is half the Mercator world width, so this is about 111319.49 m per degree.
		// Longitude maps to x linearly, within a metre.
		double metresPerDegree = 20037508.34 / 180;
		assertEquals(box.west * metresPerDegree, Double.parseDouble(bbox.group(1)), 1);
		assertEquals(box.east * metresPerDegree, Double.parseDouble(bbox.group(3)), 1);
		// Groups 2 and 4 are the south and north y. Dividing by 20037508.34 and multiplying by π,
		// then atan(sinh), inverts spherical Mercator back to latitude, within 1e-5°.
		assertEquals(box.south, Math.toDegrees(Math.atan(Math.sinh(Double.parseDouble(bbox.group(2)) / metresPerDegree / 180 * Math.PI))), 1e-5);
		assertEquals(box.north, Math.toDegrees(Math.atan(Math.sinh(Double.parseDouble(bbox.group(4)) / metresPerDegree / 180 * Math.PI))), 1e-5);
	}

	@Test
	public void errorTileReloadedOnTap() throws Exception {
		// With the radar out of service, all four tiles in view end as error placeholders.
		HostBoot.server().setRadarInService(false);
		myController = myHost.open(NEW_YORK, ZOOM, LocationCategory.UNITED_STATES, this);
		myController.showOverlays();
		TimePeriod shown = myController.getTimePeriods().get(6);
		Point centre = myHost.tileAtCentre();
		TileParams tapped = myHost.tile(centre, shown);
		assertTrue(myBoot.pumpUntil(() -> pictures(shown).equals("error error error error"), 10000));
		HostBoot.server().setRadarInService(true);
		// Once service is back, a tap on the centre tile reloads only that tile: it reaches state
		// 2 while the other three stay at 3.
		myHost.tap(centre);
		assertTrue(myBoot.pumpUntil(() -> myHost.picture(myHost.shownOverlay().getTiles().get(centre), tapped).startsWith("radar"), 10000));
		for (Point xy : myHost.map().getTilesInView()) {
			assertEquals(xy.equals(centre) ? 2 : 3, myHost.state(myHost.tile(xy, shown)));
		}
		// a loaded tile takes no tap: the four asked at first and the one reloaded
		myHost.tap(centre);
		assertEquals(5, TileCache.geti().getTileOverlayItems(tapped).getCurrentTileCount());
	}

	@Test
	public void aPanLoadsTheTilesThatComeIntoView() throws Exception {
		myController = myHost.open(NEW_YORK, ZOOM, LocationCategory.UNITED_STATES, this);
		myController.showOverlays();
		TimePeriod shown = myController.getTimePeriods().get(6);
		assertTrue(myBoot.pumpUntil(() -> pictures(shown).matches("(radar \\d+ ?){4}"), 10000));
		// a tile's width east: x 20 comes into view
		myHost.map().moveCamera(CameraPosition.fromLatLngZoom(new LatLng(NEW_YORK.latitude, NEW_YORK.longitude + 360 / 64.0), ZOOM));
		assertTrue(myHost.map().getTilesInView().contains(new Point(20, 23)));
		// The column that comes into view is loaded, so the four tiles in view show radar pictures
		// again.
		assertTrue(myBoot.pumpUntil(() -> pictures(shown).matches("(radar \\d+ ?){4}"), 10000));
	}

	/**
	 * What the map shows of the frame's tiles in view.
	 */
	private String pictures(TimePeriod period) {
		// Pictures are joined with single spaces in the order getTilesInView gives, which the
		// string compares in the tests rely on.
		StringBuilder s = new StringBuilder();
		for (Point xy : myHost.map().getTilesInView()) {
			s.append(s.length() == 0 ? "" : " ").append(myHost.picture(myHost.overlay(period).getTiles().get(xy), myHost.tile(xy, period)));
		}
		return s.toString();
	}

	@Override
	public void onLoadingStarted() {
	}

	@Override
	public void onLoadingFinished() {
	}

	@Override
	public void onPlayBackStarted() {
	}

	@Override
	public void onPlayBackStopped() {
	}

	@Override
	public void onPlaybackTimeChange(TimePeriod timePeriod, int count, int index) {
		// Records the index of each frame shown; framesLoadFromTheServerAndPlayOneASecond reads
		// their order.
		myFrames.add(index);
	}

	@Override
	public void onOnPlaybackPreparingStarted() {
	}

	@Override
	public void onOnPlaybackPreparingProgress(int percent) {
		// Records each loading percentage; reaching 100 means every frame is loaded.
		myProgress.add(percent);
	}
}
