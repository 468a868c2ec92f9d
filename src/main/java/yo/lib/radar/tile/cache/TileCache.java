/*
 * Keeps one TileOverlayItemContainer per frame and zoom for the whole process, in a concurrent map
 * keyed by the frame's time and zoom through RadarTileProvider.CACHE_KEY_FORMAT. updateCacheParams
 * makes the containers and marks tiles loading before requests go out. setTile and getTile then
 * store and read images; for a frame without a container, setTile does nothing and getTile gives
 * null. freeMemory drops the images but keeps states and counts, while clear drops the containers
 * themselves.
 */
package yo.lib.radar.tile.cache;

import com.google.android.gms.maps.model.Tile;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import yo.lib.radar.tile.RadarTileProvider;
import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.TimePeriod;
import yo.lib.radar.tile.TimePeriodRequestParams;
import yo.lib.radar.tile.request.Request;

/**
 * The radar tiles of the process, one container for each frame at each zoom, and the time the
 * frames are counted from.
 */
public class TileCache {

    /**
     * Made on first use by geti, which is synchronized so that threads asking at once still share
     * one instance.
     */
    private static TileCache ourInstance;

    /**
     * Concurrent because loader threads and the map's thread reach it at once; putIfAbsent in
     * createTileCache keeps an existing container with its states and counts.
     */
    private final Map<String, TileOverlayItemContainer> myContainers = new ConcurrentHashMap<>();

    private long myInitialTime;

    public static synchronized TileCache geti() {
        if (ourInstance == null) {
            ourInstance = new TileCache();
        }
        return ourInstance;
    }

    private static String key(TimePeriod timePeriod, int zoom) {
        return String.format(Locale.US, RadarTileProvider.CACHE_KEY_FORMAT, timePeriod.getTime(), zoom);
    }

    public TileOverlayItemContainer getTileOverlayItems(TimePeriod timePeriod, int zoom) {
        return myContainers.get(key(timePeriod, zoom));
    }

    public TileOverlayItemContainer getTileOverlayItems(TileParams tileParams) {
        return getTileOverlayItems(tileParams.getTimePeriod(), tileParams.getZoom());
    }

    public boolean hasCacheFor(TimePeriod timePeriod, int zoom) {
        return myContainers.containsKey(key(timePeriod, zoom));
    }

    public void createTileCache(TileParams tileParams) {
        createTileCache(new TimePeriodRequestParams(tileParams.getTimePeriod(), tileParams.getZoom()));
    }

    /**
     * Makes the frame's container unless it has one.
     */
    public void createTileCache(TimePeriodRequestParams params) {
        myContainers.putIfAbsent(key(params.getTimePeriod(), params.getZoom()), new TileOverlayItemContainer());
    }

    public Tile getTile(TileParams tileParams) {
        TileOverlayItemContainer container = getTileOverlayItems(tileParams);
        // Null both when the frame has no container and when the tile has no image yet or lost it
        // to freeMemory.
        return container == null ? null : container.getTile(tileParams);
    }

    public void setTile(TileParams tileParams, Tile tile) {
        TileOverlayItemContainer container = getTileOverlayItems(tileParams);
        // An image for a frame never created, or removed by clear, is dropped.
        if (container != null) {
            container.setTile(tileParams, tile);
        }
    }

    /**
     * The requests about to be sent: each one's tile is loading, and its frame waits for one more
     * request.
     */
    public void updateCacheParams(List<Request> requests) {
        for (Request request : requests) {
            TileParams tileParams = request.getTileParams();
            // Made first, so the lookup below always finds a container.
            createTileCache(tileParams);
            TileOverlayItemContainer container = getTileOverlayItems(tileParams);
            container.setTileState(tileParams, 1);
            // Each request adds one: for example, three requests for a frame make its count 3, and
            // its loaded() holds once three have finished.
            container.addCurrentTileCount(1);
        }
    }

    /**
     * The images held, of all frames and zooms.
     */
    public int getTileCount() {
        int count = 0;
        for (TileOverlayItemContainer container : myContainers.values()) {
            count += container.getTileCount();
        }
        return count;
    }

    /**
     * Drops every image; the tiles' states stay.
     */
    public void freeMemory() {
        for (TileOverlayItemContainer container : myContainers.values()) {
            container.freeTiles();
        }
    }

    public void clear() {
        myContainers.clear();
    }

    public void setInitialTime(long initialTime) {
        myInitialTime = initialTime;
    }

    public long getInitialTime() {
        return myInitialTime;
    }
}
