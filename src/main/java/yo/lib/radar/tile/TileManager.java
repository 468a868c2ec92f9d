/*
 * Coordinates radar tile downloads for time periods and serves the results to the map overlay. The
 * `load` methods find tiles with no cached image that are not already loading, create `Request`s
 * with this object as listener, and hand them to the `RequestManager`. `onRequestFinished` stores
 * each image in the shared `TileCache` singleton and marks the tile state 2 on success or 3 on
 * failure. It then reports progress and completion to the listener on the main thread. `getTile`
 * serves loading or error placeholders by state, and `getTileParams` feeds the touch interceptor.
 * `myZoom`, set through `configureTileCache`, must match a period's zoom for its listener
 * callbacks to fire.
 */
package yo.lib.radar.tile;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.cache.TileOverlayItemContainer;
import yo.lib.radar.tile.request.Request;
import yo.lib.radar.tile.request.RequestManager;
import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileRect;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class TileManager implements MapTouchInterceptionListenerImpl.MapTouchTileProvider, RadarTileProvider.TileAdapter, Request.RequestListener {
    private static final String LOG_TAG = Constants.LOG_TAG + "::TileManager";
    /**
     * Bound to the main looper; progress and finish callbacks are posted through it, while
     * `onLoadedTimePeriod` runs on whichever thread delivers `onRequestFinished`.
     */
    private final Handler myCallbackHandler;
    private byte[] myErrorTileImage;
    private TileManagerListener myListener;
    private byte[] myLoadingTileImage;
    private final RequestManager myRequestManager;
    /**
     * Running total of requests sent since loading last drained; it is the denominator of the
     * progress percentage and is reset to 0 when no requests remain.
     */
    private int myRequestsToLoad;
    private TileCache myTileCache;
    /**
     * Tile count of the last visible rect computed, used only for the memory estimate in `load`.
     */
    private long myTilesPerVisibleRegion;
    /**
     * Zoom used for cache lookups in `isLoaded` and `getTileParams`, and to decide whether
     * finished requests notify the listener.
     */
    private int myZoom;

    public interface TileManagerListener {
        void onLoadedTimePeriod(TimePeriodRequestParams timePeriodRequestParams);

        void onLoadingFinished();

        void onLoadingProgress(int i);
    }

    public boolean isLoaded(TimePeriod period) {
        // No container for the period at the current zoom means the period counts as not loaded.
        TileOverlayItemContainer overlayContainer = this.myTileCache.getTileOverlayItems(period, this.myZoom);
        return overlayContainer != null && overlayContainer.loaded();
    }

    public void setLoadingTileImage(byte[] loadingTileImage) {
        this.myLoadingTileImage = loadingTileImage;
    }

    public void setErrorTileImage(byte[] errorTileImage) {
        this.myErrorTileImage = errorTileImage;
    }

    public void configureTileCache(int zoomLevel) {
        Logger.v(LOG_TAG, "configureTileCache: zoomLevel=%d", zoomLevel);
        this.myZoom = zoomLevel;
    }

    public void cancelTileRequests() {
        this.myRequestManager.cancelAll();
    }

    public void setListener(TileManagerListener listener) {
        this.myListener = listener;
    }

    @Override
    public Tile getTile(TileParams tileParams) {
        // The container is dereferenced without a check, so the cache for these params must
        // already exist, as created by `load` or `createCache`.
        TileOverlayItemContainer overlayContainer = this.myTileCache.getTileOverlayItems(tileParams);
        int state = overlayContainer.getTileState(tileParams);
        Tile res = this.myTileCache.getTile(tileParams);
        Logger.v(LOG_TAG, "getTile: tile %s, state=%d, hasTile=%b", tileParams.toString(), state, res != null);
        // State 1 gets the loading image and state 3 the error image. State 2 returns the cached
        // tile only when one is actually stored; anything else yields null.
        switch (state) {
            case 1:
                return new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, this.myLoadingTileImage);
            case 3:
                return new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, this.myErrorTileImage);
            case 2:
                if (res != null) {
                    return res;
                }
                break;
        }
        return null;
    }

    @Override
    public FullTileParams getTileParams(LatLng touchPoint, TimePeriod period, VisibleRegion visibleRegion) {
        TileOverlayItemContainer overlayContainer = this.myTileCache.getTileOverlayItems(period, this.myZoom);
        if (overlayContainer != null) {
            // A null result means the touch maps to no tile, so nothing is intercepted.
            BaseTileParams baseTileParams = TileUtils.getBaseTileParams(touchPoint, visibleRegion, this.myZoom);
            if (baseTileParams == null) {
                return null;
            }
            TileParams params = new TileParams(baseTileParams, period);
            if (params != null) {
                return new FullTileParams(params, overlayContainer.getTileState(params));
            }
            return null;
        }
        return null;
    }

    @Override
    public void onRequestFinished(boolean success, Request request) {
        Logger.v(LOG_TAG, "onRequestFinished: success=%b, %s, currentZoom=%d", success, request, this.myZoom);
        // A missing result becomes an empty array so a `Tile` can still be built and cached.
        byte[] imageData = request.getResult() == null ? new byte[0] : request.getResult();
        TileParams tileParams = request.getTileParams();
        // Results for a period/zoom whose cache no longer exists, for example after `clear()`, are
        // discarded before touching any counters.
        if (!this.myTileCache.hasCacheFor(tileParams.getTimePeriod(), tileParams.getZoom())) {
            return;
        }
        // Only requests at the zoom the map shows may notify the listener of completion.
        boolean isVisibleZoom = tileParams.getZoom() == this.myZoom;
        // Tile width and height are set to the tile's pixel size.
        Tile tile = new Tile(Constants.TILE_SIZE, Constants.TILE_SIZE, imageData);
        this.myTileCache.setTile(tileParams, tile);
        // Read now rather than inside the posted runnable, so the progress reflects the counts at
        // the time this request finished.
        final int requestCount = this.myRequestManager.getRequestCount();
        final int requestsToLoad = this.myRequestsToLoad;
        if (this.myListener != null) {
            this.myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Percentage of the current batch already done. For example, with 20 to load
                    // and 5 remaining, progress is 75.
                    int progress = Math.round(((float) (requestsToLoad - requestCount) / requestsToLoad) * 100.0f);
                    TileManager.this.myListener.onLoadingProgress(progress);
                }
            });
        }
        TileOverlayItemContainer overlayContainer = this.myTileCache.getTileOverlayItems(tileParams);
        if (overlayContainer == null) {
            Logger.v(LOG_TAG, "onRequestFinished: no such item container in cache!");
            return;
        }
        // Failed requests are counted as loaded too, so a period with failed tiles can still reach
        // `loaded()`.
        overlayContainer.addLoadedCount(1);
        overlayContainer.setTileState(tileParams, success ? 2 : 3);
        Logger.v(LOG_TAG, "onRequestFinished: loadedCount=%d, expectedCount=%d, totalRequestLeft=%d", overlayContainer.getLoadedCount(), overlayContainer.getCurrentTileCount(), requestCount);
        if (overlayContainer.loaded()) {
            Logger.v(LOG_TAG, "onRequestFinished: finished loading period");
            if (this.myListener != null && isVisibleZoom) {
                this.myListener.onLoadedTimePeriod(new TimePeriodRequestParams(request.getTileParams().getTimePeriod(), request.getTileParams().getZoom()));
            }
        }
        // Zero pending requests means the whole batch has drained; resetting `myRequestsToLoad`
        // makes the next batch's progress start from 0.
        if (requestCount == 0) {
            Logger.v(LOG_TAG, "onRequestFinished: all loading finished.");
            this.myRequestsToLoad = 0;
            if (this.myListener != null && isVisibleZoom) {
                this.myCallbackHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TileManager.this.myListener.onLoadingFinished();
                    }
                });
            }
        }
    }

    public TileManager() {
        this.myRequestManager = new RequestManager();
        this.myCallbackHandler = new Handler(Looper.getMainLooper());
        this.myTileCache = TileCache.geti();
    }

    /**
     * Before calling, `setListener` must have been used, because the posted skip callback calls
     * the listener without a null check. Returns false when the tile already has an image or is
     * loading; otherwise it sends one request and returns true.
     */
    public boolean load(TileParams tileParams) {
        Logger.v(LOG_TAG, "load: tile=%s", tileParams);
        List<Request> requests = null;
        final TimePeriod timePeriod = tileParams.getTimePeriod();
        this.myTileCache.createTileCache(tileParams);
        TileOverlayItemContainer overlayContainer = this.myTileCache.getTileOverlayItems(tileParams);
        int tileState = overlayContainer.getTileState(tileParams);
        // Failed tiles (state 3), and state-2 tiles whose image has been dropped from the cache,
        // fall through and are requested again.
        if ((tileState == 2 && this.myTileCache.getTile(tileParams) != null) || tileState == 1) {
            Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", tileParams.getX(), tileParams.getY(), tileState);
            this.myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    TileManager.this.myListener.onLoadingFinished();
                }
            });
            return false;
        }
        // Requests at the zoom carried in tileParams.
        TileParams newTileParams = new TileParams(tileParams.getX(), tileParams.getY(), tileParams.getZoom(), timePeriod);
        Request newRequest = new Request(newTileParams);
        newRequest.setListener(this);
        requests = Collections.singletonList(newRequest);
        // Adds to the running total rather than replacing it, so overlapping batches share one
        // progress percentage.
        this.myRequestsToLoad += requests.size();
        this.myTileCache.updateCacheParams(requests);
        this.myRequestManager.sendRequestGroup(requests);
        return true;
    }

    public void load(TimePeriodRequestParams params, VisibleRegion mapVisibleRegion) {
        Logger.v(LOG_TAG, "load: params=%s", params);
        List<Request> requests = new ArrayList<>();
        // Creating the cache first lets `getTileRequestsForPeriod` find a container for the state
        // checks.
        this.myTileCache.createTileCache(params);
        getTileRequestsForPeriod(params.getTimePeriod(), params.getZoom(), mapVisibleRegion, requests);
        Logger.v(LOG_TAG, "load: requests to load=%d", requests.size());
        // Nothing to fetch still posts `onLoadingFinished`, so the caller is told loading ended.
        if (requests.isEmpty()) {
            this.myCallbackHandler.post(new Runnable() {
                @Override
                public void run() {
                    TileManager.this.myListener.onLoadingFinished();
                }
            });
            return;
        }
        // Headroom is how far the heap can still grow, `maxMemory` minus `totalMemory`. Memory is
        // low when that is at most twice the bytes of one visible region of tiles, or at most the
        // cached tile count times 12. For instance, 12 visible tiles at 256×256 pixels and 4 bytes
        // per pixel give 3,145,728 bytes, so the threshold is 6,291,456.
        long maxMemoryAvailable = Runtime.getRuntime().maxMemory();
        long totalMemoryAvailable = Runtime.getRuntime().totalMemory();
        long minMemoryToLoad = this.myTilesPerVisibleRegion * Constants.TILE_SIZE * Constants.TILE_SIZE * Constants.BYTES_PER_PIXEL;
        long memoryUsedByCaches = this.myTileCache.getTileCount() * 4L * 3L;
        long freeToTotalMemory = maxMemoryAvailable - totalMemoryAvailable;
        boolean freeMemoryLow = freeToTotalMemory <= 2 * minMemoryToLoad || freeToTotalMemory <= memoryUsedByCaches;
        if (freeMemoryLow) {
            Logger.v(LOG_TAG, "load: freeing memory from redundant tiles.");
            freeMemory();
            System.gc();
            // The list is rebuilt because freeing memory can drop cached images, and those tiles
            // now need requests again.
            requests.clear();
            getTileRequestsForPeriod(params.getTimePeriod(), params.getZoom(), mapVisibleRegion, requests);
            Logger.v(LOG_TAG, "load: requests to load=%d after memory cleanup", requests.size());
        }
        this.myRequestsToLoad += requests.size();
        this.myTileCache.updateCacheParams(requests);
        this.myRequestManager.sendRequestGroup(requests);
    }

    private void freeMemory() {
        Logger.v(LOG_TAG, "freeMemory");
        this.myTileCache.freeMemory();
    }

    public void clear() {
        Logger.v(LOG_TAG, "clear");
        this.myTileCache.clear();
    }

    /**
     * Both spans are inclusive. x runs from the south-west to the north-east tile, and y from the
     * north-east to the south-west tile, since tile rows grow southward. For example, SW (10,20)
     * and NE (12,18) give 3 × 3 = 9 tiles.
     */
    private long getTilesPerVisibleRegion(TileRect tileRect) {
        long rect = (tileRect.getNorthEastTile().getX() - tileRect.getSouthWestTile().getX()) + 1;
        long rect2 = (tileRect.getSouthWestTile().getY() - tileRect.getNorthEastTile().getY()) + 1;
        return rect * rect2;
    }

    private void getTileRequestsForPeriod(TimePeriod period, int zoomLevel, VisibleRegion mapVisibleRegion, List<Request> outputRequestList) {
        Logger.v(LOG_TAG, "getTileRequestsForPeriod: period=%s, zoom=%d", period.getFormatedTimeString(), zoomLevel);
        TileRect visibleTileRect = TileUtils.getTileRect(mapVisibleRegion, zoomLevel);
        BaseTileParams northEast = visibleTileRect.getNorthEastTile();
        BaseTileParams southWest = visibleTileRect.getSouthWestTile();
        this.myTilesPerVisibleRegion = getTilesPerVisibleRegion(visibleTileRect);
        Logger.v(LOG_TAG, "getTileRequestsForPeriod: visible region tile count=%d northEastTileNumber x=%d,y=%d southWestTileNumber x=%d,y=%d", this.myTilesPerVisibleRegion, northEast.getX(), northEast.getY(), southWest.getX(), southWest.getY());
        TileOverlayItemContainer overlayContainer = this.myTileCache.getTileOverlayItems(period, zoomLevel);
        // Columns run west to east and rows north to south.
        for (int i = southWest.getX(); i <= northEast.getX(); i++) {
            for (int k = northEast.getY(); k <= southWest.getY(); k++) {
                Logger.v(LOG_TAG, "getTileRequestsForPeriod: checking tile cache x=%d, y=%d", i, k);
                // Stays -1 only when the period has no container, in which case every visible tile
                // is scheduled.
                int state = -1;
                if (overlayContainer != null) {
                    TileParams tileParams = new TileParams(i, k, zoomLevel, period);
                    state = overlayContainer.getTileState(tileParams);
                    Tile tile = this.myTileCache.getTile(tileParams);
                    // Same skip rule as the single-tile `load`: an image is already cached, or a
                    // download is in progress.
                    if ((state == 2 && tile != null) || state == 1) {
                        Logger.v(LOG_TAG, "getTileRequestsForPeriod: skipping tile x=%d,y=%d, state=%d", i, k, state);
                        continue;
                    }
                }
                Logger.v(LOG_TAG, "getTileRequestsForPeriod: scheduling download ...");
                TileParams newTileParams = new TileParams(i, k, zoomLevel, period);
                Request newRequest = new Request(newTileParams);
                newRequest.setListener(this);
                outputRequestList.add(newRequest);
            }
        }
    }

    public RequestManager getRequestManager() {
        return this.myRequestManager;
    }

    /**
     * Creates the cache without sending requests, which `getTile` needs before the overlay asks
     * for tiles.
     */
    public void createCache(TimePeriodRequestParams params) {
        Logger.v(LOG_TAG, "createCache: params=%s", params);
        this.myTileCache.createTileCache(params);
    }

    public int getTileCount() {
        return this.myTileCache.getTileCount();
    }
}
