/*
 * Converts between latitude/longitude and Web Mercator tile indices at a zoom level, and finds
 * which tile under the visible map contains a point. getBaseTileParams drives the flow:
 * getTileRect turns the visible region's corners into corner tiles through getTileNumber. Each
 * candidate tile in that range is then rebuilt as a bounding box by tile2boundingBox and tested
 * for containment.
 */
package yo.lib.radar.tile.utils;

import androidx.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

@SuppressWarnings("WeakerAccess")
public class TileUtils {

	public static TileRect getTileRect (VisibleRegion visibleRegion, int zoom) {
		LatLngBounds bounds = visibleRegion.latLngBounds;

		LatLng northeast = bounds.northeast;
		LatLng southwest = bounds.southwest;

		BaseTileParams northeastTile = getTileNumber(northeast.latitude, northeast.longitude, zoom);
		BaseTileParams southwestTile = getTileNumber(southwest.latitude, southwest.longitude, zoom);

		return new TileRect(northeastTile, southwestTile);
	}

	/**
	 * North edge comes from row y and south edge from row y + 1 because row numbers grow
	 * southward.
	 */
	public static BoundingBox tile2boundingBox (int x, int y, int zoom) {
		BoundingBox boundingBox = new BoundingBox();
		boundingBox.north = tile2lat(y, zoom);
		boundingBox.south = tile2lat(y + 1, zoom);
		boundingBox.west = tile2lon(x, zoom);
		boundingBox.east = tile2lon(x + 1, zoom);
		return boundingBox;
	}

	/**
	 * Example: x = 1 at z = 1 gives 1 / 2 * 360 - 180 = 0, the prime meridian.
	 */
	static double tile2lon(int x, int z) {
		return x / Math.pow(2.0, z) * 360.0 - 180;
	}

	static double tile2lat(int y, int z) {
		double n = Math.PI - (2.0 * Math.PI * y) / Math.pow(2.0, z);
		return Math.toDegrees(Math.atan(Math.sinh(n)));
	}

	public static BaseTileParams getTileNumber(double lat, double lon, int zoom) {
		int x, y;
		int tilesCount = 1 << zoom;
		x = (int) Math.floor((lon + 180.0) / 360.0 * (tilesCount));
		// Example at lat 0, lon 0, zoom 1: tilesCount is 2, x = floor(180 / 360 * 2) = 1, and y =
		// floor((1 - ln(1) / pi) / 2 * 2) = 1.
		y = (int) Math.floor((1.0 - Math.log(Math.tan(Math.toRadians(lat)) + 1.0 / Math.cos(Math.toRadians(lat))) / Math.PI) / 2.0 * (tilesCount));

		// Clamping keeps indices in 0..tilesCount-1: lon 180 would give x = tilesCount, and
		// latitudes past the projection's limit push y out of range.
		if (x < 0)
			x = 0;
		if (x >= tilesCount)
			x = tilesCount - 1;
		if (y < 0)
			y = 0;
		if (y >= tilesCount)
			y = tilesCount - 1;

		return new BaseTileParams(x, y, zoom);
	}

	/**
	 * Returns 2^zoom, the number of tiles per axis, for example 8 at zoom 3.
	 */
	public static int getTileOverlaSize(int zoom) {
		double overlayXY = Math.pow(2.0, zoom);
		return (int) Math.round(overlayXY);
	}

	@Nullable
	public static BaseTileParams isGeoPointBelongsToTile (LatLng point, int x, int y, int z) {
		BoundingBox boundingBox = tile2boundingBox(x, y, z);
		LatLng southwest = new LatLng(boundingBox.south, boundingBox.west);
		LatLng northeast = new LatLng(boundingBox.north, boundingBox.east);

		LatLngBounds latLngBounds = new LatLngBounds(southwest, northeast);
		if (latLngBounds.contains(point)) {
			return new BaseTileParams(x, y , z);
		}

		return null;
	}

	@Nullable
	public static BaseTileParams getBaseTileParams (LatLng point, VisibleRegion visibleRegion, int zoom) {
		TileRect tileRect = getTileRect(visibleRegion, zoom);
		BaseTileParams northeastTile = tileRect.getNorthEastTile();
		BaseTileParams southwestTile = tileRect.getSouthWestTile();

		BaseTileParams intersectionTile = null;
		// The northeast tile has the smaller row, so y runs north to south; the first containing
		// tile found is returned, and null if none contains the point.
		for (int x = southwestTile.getX(); x <= northeastTile.getX(); x++) {
			for (int y = northeastTile.getY(); y <= southwestTile.getY(); y++) {
				intersectionTile = TileUtils.isGeoPointBelongsToTile(point, x, y, zoom);
				if (intersectionTile != null) return intersectionTile;
			}
		}

		return intersectionTile;
	}

	/**
	 * The cast truncates toward zero, so 5.9 gives 5.
	 */
	public static int roundedZoom (float f) {
		return (int) f;
	}

	public static class BoundingBox {
		public double north;
		public double south;
		public double east;
		public double west;

		public BoundingBox() {
		}
	}
}
