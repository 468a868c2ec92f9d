package yo.lib.radar.tile;

/**
 * A tile of a frame with its load state (1 loading, 2 loaded, 3 error).
 */
public class FullTileParams extends TileParams {

    private final int myState;

    public FullTileParams(TileParams tileParams, int state) {
        // Only the tile and its frame are taken from tileParams. The state is added on top.
        super(tileParams.getBaseTileParams(), tileParams.getTimePeriod());
        myState = state;
    }

    public int getState() {
        return myState;
    }
}
