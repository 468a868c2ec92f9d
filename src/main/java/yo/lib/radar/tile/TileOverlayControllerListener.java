package yo.lib.radar.tile;

/**
 * What the host of a TileOverlayController hears of loading and playback, on the main thread.
 */
public interface TileOverlayControllerListener {

    void onLoadingStarted();

    void onLoadingFinished();

    void onPlayBackStarted();

    void onPlayBackStopped();

    /**
     * The frame shown, at index of count frames in time order.
     */
    void onPlaybackTimeChange(TimePeriod timePeriod, int count, int index);

    void onOnPlaybackPreparingStarted();

    /**
     * The share of the frames' tiles loaded, in percent.
     */
    void onOnPlaybackPreparingProgress(int percent);
}
