/*
 * A Google Maps `TileProvider` that wraps each x/y/zoom request in `TileParams` carrying the
 * provider's time period, then delegates to the adapter.
 */
package yo.lib.radar.tile;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RadarTileProvider implements TileProvider {
    public static final String CACHE_KEY_FORMAT = "%d_%d";
    private static final String LOG_TAG = Constants.LOG_TAG + "::RadarTileProvider";
    /**
     * Fixed at construction with no setter, so one provider serves a single period.
     */
    private TimePeriod myCurrentTimePeriod;
    private TileAdapter myTileAdapter;

    public interface TileAdapter {
        Tile getTile(TileParams tileParams);
    }

    public RadarTileProvider(TimePeriod currentTimePeriod, TileAdapter tileAdapter) {
        this.myCurrentTimePeriod = currentTimePeriod;
        this.myTileAdapter = tileAdapter;
    }

    @Override
    public Tile getTile(int x, int y, int zoom) {
        Logger.v(LOG_TAG, "getTile: x=%d, y=%d, myZoom=%d, myTileAdapter=%s", x, y, zoom, this.myTileAdapter);
        // With no adapter yet, no tile is produced.
        if (this.myTileAdapter == null) {
            return null;
        }
        Tile tile = null;
        try {
            TileParams tileParams = new TileParams(x, y, zoom, this.myCurrentTimePeriod);
            return this.myTileAdapter.getTile(tileParams);
        } catch (Exception e) {
            Logger.e(LOG_TAG, "getTile: exception!!!", e, new Object[0]);
            return tile;
        }
    }

    public void setTileAdapter(TileAdapter tileAdapter) {
        this.myTileAdapter = tileAdapter;
    }
}
