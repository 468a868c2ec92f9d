package yo.lib.radar.tile;

import com.google.android.gms.maps.model.TileOverlay;

/**
 * A frame's overlay on the map, marked when its tiles loaded while it was hidden, so that the map
 * asks for them again once it shows.
 */
public class TileOverlayWrapper {

    private final TileOverlay myTileOverlay;

    /**
     * Starts false, and nothing here clears it. The owner resets it once the map has asked again.
     */
    private boolean myNeedsReset;

    public TileOverlayWrapper(TileOverlay tileOverlay) {
        myTileOverlay = tileOverlay;
    }

    public boolean isVisible() {
        return myTileOverlay.isVisible();
    }

    public void setVisible(boolean visible) {
        myTileOverlay.setVisible(visible);
    }

    public boolean isNeedsReset() {
        return myNeedsReset;
    }

    public void setNeedsReset(boolean needsReset) {
        myNeedsReset = needsReset;
    }

    public void clearTileCache() {
        // Makes the map ask the provider again for this overlay's tiles.
        myTileOverlay.clearTileCache();
    }

    public void removeItselfFromMap() {
        // Once removed, the overlay cannot be shown again.
        myTileOverlay.remove();
    }
}
