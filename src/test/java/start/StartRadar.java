package start;

import android.app.Application;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.TileOverlay;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import yo.host.HostBoot;
import yo.lib.radar.RadarHost;
import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayControllerListener;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.WeatherServiceUtils.LocationCategory;

/**
 * The radar library's example (README, "The radar"): nothing in the app calls the radar, so this
 * plays its host, an activity with the map stand-in and a TileOverlayController. Over New York
 * (the US category) the radar host is out of service at first, so the frame shown gets error
 * tiles; back in service, a tap reloads the middle one, then the frames load and play for
 * -Dstart.seconds (10) seconds; the map is then panned a tile east and zoomed in, as a user's
 * fingers move it, and the tiles of each new view load. Over Toronto (the other category) the
 * frames load and play as long. It prints the controller's news, the frames' tile states and
 * what the map shows, as they change. Not one of the tests: surefire excludes Start*; the command names it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRadar extends StartLog implements TileOverlayControllerListener {
	private static final float ZOOM = 6;
	/**
	 * Indexed by a tile's state number, 0 to 3, so a state outside that range throws here. The
	 * wait after the tap tests for 3, the "error" entry.
	 */
	private static final String[] STATES = {"not asked", "loading", "loaded", "error"};

	private final HostBoot myBoot = new HostBoot();
	/**
	 * -1 is below any percent / 25, so the first progress report of a run always prints.
	 */
	private int myProgressStep = -1;
	private RadarHost myHost;
	private TileOverlayController myController;

	@Test
	public void start() throws Exception {
		myStartTime = System.currentTimeMillis();
		long seconds = Long.parseLong(System.getProperty("start.seconds", "10"));
		myHost = new RadarHost();
		print("Screen", "map view " + myHost.mapView().getWidth() + "×" + myHost.mapView().getHeight() + " px, zoom " + (int) ZOOM);
		play("New York", new LatLng(40.7128, -74.006), LocationCategory.UNITED_STATES, true, seconds);
		play("Toronto", new LatLng(43.6532, -79.3832), LocationCategory.CANADA, false, seconds);
		print("End", "after " + seconds + " s of each");
	}

	private void play(String place, LatLng at, LocationCategory category, boolean outage, long seconds) throws Exception {
		myController = myHost.open(at, ZOOM, category, this);
		print("Radar", place + ", " + category.value());
		if (outage) {
			HostBoot.server().setRadarInService(false);
			print("Radar host", "out of service");
		}
		myController.showOverlays();
		List<TimePeriod> periods = myController.getTimePeriods();
		// The last period is taken as the frame shown; an empty list throws here.
		TimePeriod shown = periods.get(periods.size() - 1);
		// Done once the cache holds this frame loaded for the current zoom and the map's overlay
		// has a tile for each tile in view. After 10 s the run goes on without failing.
		pumpUntil(() -> TileCache.geti().getTileOverlayItems(shown, myHost.zoom()).loaded()
				&& myHost.shownOverlay().getTiles().size() == myHost.map().getTilesInView().size(), 10000);
		if (outage) {
			HostBoot.server().setRadarInService(true);
			print("Radar host", "back in service");
			Point xy = myHost.tileAtCentre();
			Point at2 = myHost.tap(xy);
			print("Tap", "tile x=" + xy.x + ", y=" + xy.y + " at (" + at2.x + ", " + at2.y + ")");
			TileParams tapped = myHost.tile(xy, shown);
			// 3 is "error" in STATES. The wait ends once the tapped tile has left that state and
			// the map's picture for it is a radar one.
			pumpUntil(() -> myHost.state(tapped) != 3 && myHost.picture(myHost.shownOverlay().getTiles().get(xy), tapped).startsWith("radar"), 10000);
		}
		myController.play();
		// The condition is never true, so this pumps for the whole time and prints the frames
		// every 100 ms.
		pumpUntil(() -> false, seconds * 1000);
		if (outage) {
			// At zoom 6 the world is 2^6 = 64 tiles across 360° of longitude, so one tile east is
			// 360 / 64 = 5.625°.
			LatLng east = new LatLng(at.latitude, at.longitude + 360 / Math.pow(2, ZOOM));
			myHost.map().moveCamera(CameraPosition.fromLatLngZoom(east, ZOOM));
			print("Pan", "a tile east: tiles " + myHost.map().getTilesInView());
			pumpUntil(() -> false, 2000);
			// At zoom 7 a tile spans half as many degrees, so the tiles in view change again.
			myHost.map().moveCamera(CameraPosition.fromLatLngZoom(east, ZOOM + 1));
			print("Zoom", "in to " + myHost.zoom() + ": tiles " + myHost.map().getTilesInView());
			pumpUntil(() -> false, 2000);
		}
		myController.stop();
		myController.destroy();
		// Lets what the stop and destroy posted run before the next place opens.
		myBoot.pumpFor(300);
	}

	/**
	 * The condition is checked before each pump, so one already true pumps nothing. A timeout
	 * returns quietly.
	 */
	private void pumpUntil(java.util.concurrent.Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call() && System.currentTimeMillis() < end) {
			myBoot.pumpFor(100);
			showFrames();
		}
	}

	/**
	 * Each frame's tiles in view by state, the shown one marked; and the shown frame's tiles as the
	 * map holds them.
	 */
	private void showFrames() {
		StringBuilder frames = new StringBuilder();
		TileOverlay shownOverlay = myHost.shownOverlay();
		List<Point> inView = myHost.map().getTilesInView();
		for (TimePeriod period : myController.getTimePeriods()) {
			Map<String, Integer> counts = new TreeMap<>();
			for (Point xy : inView) {
				// TreeMap keeps the state names sorted, so the line reads the same from one pump
				// to the next.
				counts.merge(STATES[myHost.state(myHost.tile(xy, period))], 1, Integer::sum);
			}
			// Same overlay object, not equal content.
			boolean shown = myHost.overlay(period) == shownOverlay;
			frames.append(frames.length() == 0 ? "" : " | ").append(period.getFormatedTimeString()).append(shown ? "*" : "").append(' ').append(counts);
			if (!shown) continue;
			Map<String, Integer> pictures = new TreeMap<>();
			int rain = 0;
			for (Point xy : inView) {
				String picture = myHost.picture(shownOverlay.getTiles().get(xy), myHost.tile(xy, period));
				// The first word of the picture is its kind, e.g. "radar 40" counts as "radar".
				pictures.merge(picture.replaceFirst(" .*", ""), 1, Integer::sum);
				// substring(6) skips "radar " and parses the rest, so a radar picture must end in
				// an integer. E.g. 4 tiles at 40, 0, 20, 0 give rain 60, and 60 / 4 = 15% of the
				// view. rain is above 0 only when inView is not empty, so the division never sees
				// zero.
				if (picture.startsWith("radar")) rain += Integer.parseInt(picture.substring(6));
			}
			show("Map", period.getFormatedTimeString() + ": " + pictures + (rain > 0 ? ", rain on " + rain / inView.size() + "% of the view" : ""));
		}
		show("Frames", frames.toString());
	}

	@Override
	public void onLoadingStarted() {
		show("Loading", "started");
	}

	@Override
	public void onLoadingFinished() {
		show("Loading", "finished");
	}

	@Override
	public void onPlayBackStarted() {
		print("Playback", "started");
	}

	@Override
	public void onPlayBackStopped() {
		print("Playback", "stopped");
	}

	@Override
	public void onPlaybackTimeChange(TimePeriod timePeriod, int count, int index) {
		print("Frame", (index + 1) + "/" + count + " " + timePeriod.getFormatedTimeString());
	}

	@Override
	public void onOnPlaybackPreparingStarted() {
		// Reset so each preparing run prints its own first step.
		myProgressStep = -1;
		print("Preparing", "started");
	}

	@Override
	public void onOnPlaybackPreparingProgress(int percent) {
		// Prints at most once per quarter: 0–24 is step 0, and so on. E.g. 10% prints, then 20% is
		// skipped, then 25% prints.
		if (percent / 25 == myProgressStep) return;
		myProgressStep = percent / 25;
		print("Progress", percent + "%");
	}
}
