// Stand-in for Google Maps (com.google.android.gms.maps.model): what gives a tile overlay its tiles.
package com.google.android.gms.maps.model;

public interface TileProvider {
	/**
	 * The tile at x, y of the zoom, or null for none; asked on the map's tile thread.
	 */
	Tile getTile(int x, int y, int zoom);
}
