package yo.lib.radar.tile;

/**
 * One frame at one zoom: the tiles in view of it are loaded together.
 */
public class TimePeriodRequestParams {

    private final TimePeriod myTimePeriod;

    private final int myZoom;

    /**
     * Together with the zoom, this names one container in TileCache.
     */
    public TimePeriodRequestParams(TimePeriod timePeriod, int zoom) {
        myTimePeriod = timePeriod;
        myZoom = zoom;
    }

    public TimePeriod getTimePeriod() {
        return myTimePeriod;
    }

    public int getZoom() {
        return myZoom;
    }
}
