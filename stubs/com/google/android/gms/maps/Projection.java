// Stand-in for Google Maps (com.google.android.gms.maps): the projection between the screen and
// the map, Web Mercator as a map view does it.
package com.google.android.gms.maps;

import android.graphics.Point;

import java.util.ArrayList;
import java.util.List;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * The world is a square of 256 dp × 2^zoom, x growing east from longitude -180 and y growing south
 * from the Mercator limit; the camera's target is at the viewport's centre, north up.
 */
public class Projection {
	private static final double TILE_SIZE_DP = 256;
	private static final double MAX_LATITUDE = 85.05112878;

	private final double myTileSize;
	private final double myWorldSize;
	private final double myLeft;
	private final double myTop;
	private final int myWidth;
	private final int myHeight;

	Projection(CameraPosition camera, int width, int height, float density) {
		myTileSize = TILE_SIZE_DP * density;
		myWorldSize = myTileSize * Math.pow(2, camera.zoom);
		myWidth = width;
		myHeight = height;
		myLeft = worldX(camera.target.longitude) - width / 2.0;
		myTop = worldY(camera.target.latitude) - height / 2.0;
	}

	private double worldX(double longitude) {
		return (longitude + 180) / 360 * myWorldSize;
	}

	private double worldY(double latitude) {
		double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
		return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * myWorldSize;
	}

	public LatLng fromScreenLocation(Point point) {
		double x = (myLeft + point.x) / myWorldSize;
		double y = (myTop + point.y) / myWorldSize;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round(worldX(location.longitude) - myLeft), (int) Math.round(worldY(location.latitude) - myTop));
	}

	public VisibleRegion getVisibleRegion() {
		return new VisibleRegion(new LatLngBounds(fromScreenLocation(new Point(0, myHeight)), fromScreenLocation(new Point(myWidth, 0))));
	}

	/**
	 * The tiles of the whole zoom that the viewport covers, west to east, north to south.
	 */
	List<Point> getTilesInView(int zoom) {
		double size = myWorldSize / Math.pow(2, zoom);
		int last = (1 << zoom) - 1;
		int x0 = clamp((int) Math.floor(myLeft / size), last);
		int x1 = clamp((int) Math.floor((myLeft + myWidth - 1) / size), last);
		int y0 = clamp((int) Math.floor(myTop / size), last);
		int y1 = clamp((int) Math.floor((myTop + myHeight - 1) / size), last);
		List<Point> tiles = new ArrayList<Point>();
		for (int x = x0; x <= x1; x++) {
			for (int y = y0; y <= y1; y++) {
				tiles.add(new Point(x, y));
			}
		}
		return tiles;
	}

	private static int clamp(int index, int last) {
		return Math.max(0, Math.min(last, index));
	}
}
