package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.utils.BaseTileParams;

/**
 * The tiles of one frame at one zoom: each tile's state (0 never asked, 1 loading, 2 loaded,
 * 3 error) and image, and how many of the requests sent for the frame have finished. Requests
 * finish on the loader threads while the map reads on its own.
 */
public class TileOverlayItemContainer {

    /**
     * Keyed by the tile alone, since the frame and zoom belong to this container.
     */
    private final Map<BaseTileParams, Integer> myTileStates = new ConcurrentHashMap<>();

    private final Map<BaseTileParams, Tile> myTiles = new ConcurrentHashMap<>();

    /**
     * The two counts are guarded by this object. The maps are concurrent on their own.
     */
    private int myLoadedCount;

    private int myCurrentTileCount;

    public int getTileState(TileParams tileParams) {
        Integer state = myTileStates.get(tileParams.getBaseTileParams());
        // A tile that was never asked has no entry and reads as 0.
        return state == null ? 0 : state;
    }

    public void setTileState(TileParams tileParams, int state) {
        myTileStates.put(tileParams.getBaseTileParams(), state);
    }

    /**
     * Counts requests of the frame that finished, loaded or not.
     */
    public synchronized void addLoadedCount(int count) {
        myLoadedCount += count;
    }

    public synchronized int getLoadedCount() {
        return myLoadedCount;
    }

    /**
     * How many requests were sent for the frame.
     */
    public synchronized int getCurrentTileCount() {
        return myCurrentTileCount;
    }

    synchronized void addCurrentTileCount(int count) {
        myCurrentTileCount += count;
    }

    /**
     * Whether requests were sent for the frame and all have finished.
     */
    public synchronized boolean loaded() {
        // A frame with no requests sent is never loaded. For example, 12 sent and 12 finished is
        // loaded, and 12 sent with 11 finished is not.
        return myCurrentTileCount > 0 && myLoadedCount >= myCurrentTileCount;
    }

    Tile getTile(TileParams tileParams) {
        return myTiles.get(tileParams.getBaseTileParams());
    }

    void setTile(TileParams tileParams, Tile tile) {
        myTiles.put(tileParams.getBaseTileParams(), tile);
    }

    int getTileCount() {
        return myTiles.size();
    }

    /**
     * Drops the images; the states stay, so a loaded tile with no image is asked again.
     */
    void freeTiles() {
        myTiles.clear();
    }
}
