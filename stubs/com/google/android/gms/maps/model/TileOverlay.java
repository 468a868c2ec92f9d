// Stand-in for Google Maps (com.google.android.gms.maps.model): a tile overlay on the map.
package com.google.android.gms.maps.model;

import android.graphics.Point;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.google.android.gms.maps.GoogleMap;

/**
 * While visible, the overlay asks its provider, on the map's tile thread, for each tile in view
 * that it does not hold yet, and holds what it gets until its tile cache is cleared; a hidden
 * overlay asks nothing and keeps its tiles.
 */
public class TileOverlay {
	private static final ExecutorService ourTileThread = Executors.newSingleThreadExecutor(runnable -> {
		Thread thread = new Thread(runnable, "map tiles");
		thread.setDaemon(true);
		return thread;
	});

	private final GoogleMap myMap;
	private final TileProvider myTileProvider;
	private final Map<Point, Tile> myTiles = new ConcurrentHashMap<Point, Tile>();
	private volatile boolean myVisible;
	// raised as the held tiles are dropped, so that asks queued before then are skipped
	private volatile int myGeneration;

	public TileOverlay(GoogleMap map, TileOverlayOptions options) {
		myMap = map;
		myTileProvider = options.getTileProvider();
		setVisible(options.isVisible());
	}

	public boolean isVisible() {
		return myVisible;
	}

	public void setVisible(boolean visible) {
		myVisible = visible;
		if (visible) askTilesInView();
	}

	public void clearTileCache() {
		myGeneration++;
		myTiles.clear();
		if (myVisible) askTilesInView();
	}

	public void remove() {
		myVisible = false;
		myGeneration++;
		myTiles.clear();
		myMap.getTileOverlays().remove(this);
	}

	/**
	 * The stand-in's own: the tiles the overlay holds, by x and y, at the camera's whole zoom.
	 */
	public Map<Point, Tile> getTiles() {
		return myTiles;
	}

	private void askTilesInView() {
		final int generation = myGeneration;
		final int zoom = (int) myMap.getCameraPosition().zoom;
		for (final Point xy : myMap.getTilesInView()) {
			ourTileThread.execute(() -> {
				if (generation != myGeneration || !myVisible || myTiles.containsKey(xy)) return;
				Tile tile = myTileProvider.getTile(xy.x, xy.y, zoom);
				// A null tile is not held and is asked for again on the next camera move; the
				// library retries it on its own.
				if (tile != null && generation == myGeneration) myTiles.put(xy, tile);
			});
		}
	}
}
