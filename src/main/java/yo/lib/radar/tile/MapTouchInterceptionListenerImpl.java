/*
 * Decides whether a touch on the radar map lands on the inset button area of a tile in state 3
 * (the state TileManager records for a failed request), and if so claims the gesture.
 * `hasInterceptingTile` converts the touch to a map position, asks the tile provider for that
 * tile's parameters and tests the button rect. On a hit it stores the tile in `myLastTileParams`.
 * `onTouch` then fires the click listener on finger lift inside the same rect. Nothing is
 * intercepted until `setCurrentTimePeriod` supplies a non-null period.
 */
package yo.lib.radar.tile;

import android.graphics.Point;
import android.graphics.RectF;
import android.view.MotionEvent;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;

import yo.lib.radar.tile.utils.BaseTileParams;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class MapTouchInterceptionListenerImpl implements MapTouchInterceptionListener {
    private static final String LOG_TAG = Constants.LOG_TAG + "::MapTouchInterceptionListenerImpl";
    /**
     * While null, `hasInterceptingTile` returns false without touching the projection.
     */
    private TimePeriod myCurrentTimePeriod;
    /**
     * Set by a successful `hasInterceptingTile` and cleared on every `ACTION_UP`, so each gesture
     * starts without a stale tile.
     */
    private FullTileParams myLastTileParams;
    private MapTileClickListener myMapTileClickListener;
    private final GoogleMap myMap;
    private final MapTouchTileProvider myTileProvider;

    public interface MapTileClickListener {
        void onMapTileClick(FullTileParams fullTileParams);
    }

    public interface MapTouchTileProvider {
        FullTileParams getTileParams(LatLng latLng, TimePeriod timePeriod, VisibleRegion visibleRegion);
    }

    public MapTouchInterceptionListenerImpl(GoogleMap map, MapTouchTileProvider tileProvider) {
        this.myMap = map;
        this.myTileProvider = tileProvider;
    }

    public void setMapTileClickListener(MapTileClickListener mapTileClickListener) {
        this.myMapTileClickListener = mapTileClickListener;
    }

    @Override
    public boolean hasInterceptingTile(MotionEvent ev) {
        if (this.myCurrentTimePeriod == null) {
            return false;
        }
        Projection projection = this.myMap.getProjection();
        // The touch is converted to map coordinates using the view-relative position, and the
        // button test below uses the same view-relative position.
        LatLng latLng = projection.fromScreenLocation(new Point(Math.round(ev.getX()), Math.round(ev.getY())));
        FullTileParams fullTileParams = this.myTileProvider.getTileParams(latLng, this.myCurrentTimePeriod, projection.getVisibleRegion());
        if (fullTileParams == null) {
            return false;
        }
        // Only tiles in state 3 carry a button; a tile in any other state lets the touch pass
        // through to the map.
        if (fullTileParams.getState() == 3) {
            Logger.v(LOG_TAG, "hasInterceptingTile: tile=%s", fullTileParams.toString());
            RectF buttonRect = getTileButtonRect(fullTileParams.getBaseTileParams(), projection);
            // View-relative coordinates are compared against a rect built from projection points,
            // which are also relative to the map view.
            if (buttonRect.contains(ev.getX(), ev.getY())) {
                this.myLastTileParams = fullTileParams;
                Logger.v(LOG_TAG, "hasInterceptingTile: button touch!");
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public boolean onTouch(MotionEvent ev) {
        // Action 1 is `MotionEvent.ACTION_UP`. The rect is tested again because the finger may
        // have slid off the button since it went down. The method always returns false, so it
        // never consumes the event.
        if (ev.getAction() == 1) {
            Logger.v(LOG_TAG, "onTouch: ev=%s", ev);
            if (this.myLastTileParams != null) {
                Projection projection = this.myMap.getProjection();
                RectF buttonRect = getTileButtonRect(this.myLastTileParams.getBaseTileParams(), projection);
                if (buttonRect.contains(ev.getX(), ev.getY()) && this.myMapTileClickListener != null) {
                    this.myMapTileClickListener.onMapTileClick(this.myLastTileParams);
                }
            }
            this.myLastTileParams = null;
        }
        return false;
    }

    /**
     * The tile's north-west corner becomes the top-left point and its south-east corner the
     * bottom-right point; each side is then pulled inward by `TILE_BUTTON_OFFSET`. For example, a
     * tile covering screen x 100..356 with an offset of 20 gives a rect spanning x 120..336.
     */
    private RectF getTileButtonRect(BaseTileParams tileParams, Projection projection) {
        TileUtils.BoundingBox box = TileUtils.tile2boundingBox(tileParams.getX(), tileParams.getY(), tileParams.getZoom());
        Point topLeft = projection.toScreenLocation(new LatLng(box.north, box.west));
        Point bottomRight = projection.toScreenLocation(new LatLng(box.south, box.east));
        int offset = Constants.TILE_BUTTON_OFFSET;
        return new RectF(topLeft.x + offset, topLeft.y + offset, bottomRight.x - offset, bottomRight.y - offset);
    }

    public void setCurrentTimePeriod(TimePeriod newCurrentTimePeriod) {
        this.myCurrentTimePeriod = newCurrentTimePeriod;
    }
}
