package yo.lib.radar.tile.utils;

/**
 * The tiles of a zoom that cover a region, by its north-east and south-west tiles; tile x grows
 * eastward and tile y southward.
 */
public class TileRect {

	private final BaseTileParams myNorthEastTile;
	private final BaseTileParams mySouthWestTile;

	/**
	 * The north-east tile has the largest x and the smallest y; the south-west tile has the
	 * reverse.
	 */
	public TileRect(BaseTileParams northEastTile, BaseTileParams southWestTile) {
		myNorthEastTile = northEastTile;
		mySouthWestTile = southWestTile;
	}

	public BaseTileParams getNorthEastTile() {
		return myNorthEastTile;
	}

	public BaseTileParams getSouthWestTile() {
		return mySouthWestTile;
	}
}
