/*
 * Identifies one map tile at one time frame by pairing x, y and zoom coordinates, held in a
 * BaseTileParams, with a TimePeriod. The coordinate accessors delegate to that BaseTileParams.
 */
package yo.lib.radar.tile;

import java.util.Locale;

import yo.lib.radar.tile.utils.BaseTileParams;

public class TileParams {

    private TimePeriod myTimePeriod;

    private BaseTileParams myBaseTileParams;

    public TileParams(BaseTileParams baseTileParams, TimePeriod timePeriod) {
        myTimePeriod = timePeriod;
        myBaseTileParams = baseTileParams;
    }

    public TileParams(int x, int y, int zoom, TimePeriod timePeriod) {
        this(new BaseTileParams(x, y, zoom), timePeriod);
    }

    public TimePeriod getTimePeriod() {
        return myTimePeriod;
    }

    public int getX() {
        return myBaseTileParams.getX();
    }

    public int getY() {
        return myBaseTileParams.getY();
    }

    public BaseTileParams getBaseTileParams() {
        return myBaseTileParams;
    }

    /**
     * Hashes only the coordinates, while equals also compares the period. This is consistent
     * because equal params share coordinates, but tiles that differ only in period fall into the
     * same hash bucket.
     */
    @Override
    public int hashCode() {
        return myBaseTileParams.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o instanceof TileParams) {
            TileParams tileParams = (TileParams) o;
            return myBaseTileParams.equals(tileParams.getBaseTileParams())
                    && myTimePeriod.equals(tileParams.getTimePeriod());
        }
        return false;
    }

    @Override
    public String toString() {
        // Formats with Locale.US so the text does not change with the device locale.
        return String.format(Locale.US, "%s, period=%s", myBaseTileParams, getTimePeriod()
                .getFormatedTimeString());
    }

    public int getZoom() {
        return myBaseTileParams.getZoom();
    }
}
