/*
 * Holds a tile's x, y and zoom as a value object that is equal to another only when all three
 * fields match, for use as a map or set key.
 */
package yo.lib.radar.tile.utils;

import java.util.Locale;

/**
 * Tile params
 * x,y - determines position of tile
 * zoom - zoom level
 */
public class BaseTileParams {

	public int myX;
	public int myY;
	public int myZoom;

	public BaseTileParams(int x, int y, int zoom) {
		myX = x;
		myY = y;
		myZoom = zoom;
	}

	public int getX() {
		return myX;
	}

	public int getY() {
		return myY;
	}

	public int getZoom() {
		return myZoom;
	}

	@Override
	public int hashCode()
	{
		// Sums the three fields, so tiles (1,2,3) and (3,2,1) both hash to 6 yet are unequal.
		return ( myX + myY + myZoom );
	}

	@Override
	public boolean equals( Object obj )
	{
		if( this == obj ) return true;
		if( !(obj instanceof BaseTileParams )) return false;
		BaseTileParams key = (BaseTileParams) obj;
		if ( myX != key.getX() || myY != key.getY() || myZoom != key.getZoom()) return false;
		else return true;
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "x=%d, y=%d, zoom=%d", getX(), getY(), myZoom);
	}
}
