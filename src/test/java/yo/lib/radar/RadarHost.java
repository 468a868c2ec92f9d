package yo.lib.radar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.robolectric.Robolectric;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import yo.lib.radar.tile.TileOverlayController;
import yo.lib.radar.tile.TileOverlayControllerListener;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.view.MapTouchInterceptView;

/**
 * Plays the host of the radar library, for its start and its tests: an activity whose screen is
 * the map's view inside a MapTouchInterceptView, the map stand-in over it at a place and zoom, and
 * the TileOverlayController that the map's touches go to.
 */
public class RadarHost {
	/**
	 * Photos keyed by the very byte array a Tile holds, so each tile's data is decoded once
	 * however often the tests poll it.
	 */
	private final Activity myActivity;
	private final MapTouchInterceptView myTouchView;
	private final View myMapView;
	private final Map<byte[], String> myPictures = new IdentityHashMap<>();
	private GoogleMap myMap;
	private TileOverlayController myController;

	public RadarHost() {
		myActivity = Robolectric.buildActivity(Activity.class).setup().get();
		myTouchView = new MapTouchInterceptView(myActivity);
		myMapView = new View(myActivity);
		myTouchView.addView(myMapView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		myActivity.setContentView(myTouchView);
		// Runs the main looper's pending work so the content view is set up before a map is built
		// over it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * A new map at the place and zoom with its controller for the category; no overlay yet.
	 */
	public TileOverlayController open(LatLng place, float zoom, WeatherServiceUtils.LocationCategory category, TileOverlayControllerListener listener) {
		myMap = new GoogleMap(myMapView, CameraPosition.fromLatLngZoom(place, zoom));
		myController = new TileOverlayController(myActivity, myMap, listener, category);
		// Without this the touch view's events reach nothing, and tap() would do nothing.
		myTouchView.setMapTouchInterceptionListener(myController.getMapTouchInterceptionListener());
		return myController;
	}

	public GoogleMap map() {
		return myMap;
	}

	public View mapView() {
		return myMapView;
	}

	public int zoom() {
		// Truncated: a camera zoom of 6.9 gives tiles of zoom 6.
		return (int) myMap.getCameraPosition().zoom;
	}

	/**
	 * The frame's tile at x, y of the map's zoom.
	 */
	public TileParams tile(Point xy, TimePeriod period) {
		return new TileParams(xy.x, xy.y, zoom(), period);
	}

	/**
	 * The tile's state in the cache: 0 never asked, 1 loading, 2 loaded, 3 error.
	 */
	public int state(TileParams tile) {
		return TileCache.geti().getTileOverlayItems(tile).getTileState(tile);
	}

	/**
	 * The overlay the map shows, or null.
	 */
	public TileOverlay shownOverlay() {
		for (TileOverlay overlay : myMap.getTileOverlays()) {
			if (overlay.isVisible()) return overlay;
		}
		return null;
	}

	/**
	 * The frame's overlay: the controller adds them in time order.
	 */
	public TileOverlay overlay(TimePeriod period) {
		List<TimePeriod> periods = myController.getTimePeriods();
		// The overlay's position in the map's list is the frame's index among the controller's
		// periods. This holds only while both lists are in the same time order.
		return myMap.getTileOverlays().get(periods.indexOf(period));
	}

	/**
	 * The tile (x, y) under the middle of the map.
	 */
	public Point tileAtCentre() {
		BaseTileParams tile = TileUtils.getTileNumber(myMap.getCameraPosition().target.latitude, myMap.getCameraPosition().target.longitude, zoom());
		return new Point(tile.getX(), tile.getY());
	}

	/**
	 * A finger put down and lifted on the middle of the tile, as the screen hands it to the map's
	 * touch view; the point tapped.
	 */
	public Point tap(Point xy) {
		TileUtils.BoundingBox box = TileUtils.tile2boundingBox(xy.x, xy.y, zoom());
		// The middle of the tile's box in degrees, turned into a screen pixel by the map's
		// projection.
		Point at = myMap.getProjection().toScreenLocation(new LatLng((box.north + box.south) / 2, (box.west + box.east) / 2));
		long time = SystemClock.uptimeMillis();
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
			// Both events share the down time; each has its own event time.
			MotionEvent event = MotionEvent.obtain(time, SystemClock.uptimeMillis(), action, at.x, at.y, 0);
			myTouchView.dispatchTouchEvent(event);
			event.recycle();
		}
		return at;
	}

	/**
	 * What a tile the map holds shows: nothing, the radar's picture (with the share of its pixels
	 * that have rain), or the loading or error placeholder (the chessboard, the error one with the
	 * reload mark in the middle).
	 */
	public String picture(Tile tile, TileParams params) {
		if (tile == null) return "none";
		// Only the cache's own Tile object counts as the radar picture; any other tile is a
		// placeholder.
		boolean radar = tile == TileCache.geti().getTile(params);
		// The answer is kept with the first call's radar flag, so later calls for the same array
		// return it unchanged.
		return myPictures.computeIfAbsent(tile.data, data -> {
			Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
			int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
			bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
			// Compares the middle pixel with the top left one. For 256 × 256 the index is 32768 +
			// 128, which is pixel (128, 128). The same colour means the plain chessboard; a
			// different one means the reload mark.
			if (!radar) return pixels[pixels.length / 2 + bitmap.getWidth() / 2] == pixels[0] ? "loading" : "error";
			int wet = 0;
			for (int pixel : pixels) {
				if (Color.alpha(pixel) != 0) wet++;
			}
			// Rounded down: 300 wet pixels of 65536 give "radar 0".
			return "radar " + wet * 100 / pixels.length;
		});
	}
}
