/*
 * Drives a radar animation on a Google Map by creating one hidden tile overlay per time frame, all
 * backed by a shared TileManager, and showing one frame at a time. showOverlays builds the frames
 * from a fixed initial period and then registers for camera changes. After that, a pan reloads the
 * visible tiles, while a change of rounded zoom tears down and rebuilds every overlay. TileManager
 * reports progress and finished periods from another thread, so listener calls and overlay changes
 * are posted to a Handler bound to the constructing thread's looper. play starts a
 * self-rescheduling runnable that steps through loaded frames every second until stop clears the
 * playback flags.
 */
package yo.lib.radar.tile;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import yo.lib.R;
import yo.lib.radar.tile.cache.TileCache;
import yo.lib.radar.tile.utils.TileUtils;
import yo.lib.radar.tile.utils.WeatherServiceUtils;
import yo.lib.radar.tile.view.MapTouchInterceptionListener;
import yo.lib.radar.utils.ChessBoardDrawable;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

/**
 * Handles tile overlays for consequent time periods.
 */
public class TileOverlayController implements GoogleMap.OnCameraChangeListener,
        MapTouchInterceptionListenerImpl.MapTileClickListener, TileManager.TileManagerListener {

    /**
     * Number of animation frames. The first and last frames are a full animation period apart,
     * which leaves six equal gaps between them.
     */
    public final static int ANIMATION_FRAME_COUNT = 7;

    /**
     * Time span covered by the frames for UNITED_STATES, ending at the initial period, which for
     * that category is the initial time itself.
     */
    public final static long USA_ANIMATION_TIME_PERIOD = TimeUnit.HOURS.toMillis(1);

    /**
     * Time span used for every other category. The frames then run from the cached initial time up
     * to seven hours after it.
     */
    private final static long CANADA_ANIMATION_TIME_PERIOD = TimeUnit.HOURS.toMillis(7);

    private static final String LOG_TAG = Constants.LOG_TAG + "::TileOverlayController";

    private GoogleMap myMap;

    /**
     * Overlay wrappers keyed by TimePeriod.getTimeString(). Show, hide and reset all look up by
     * that key, and a period with no entry is logged and skipped.
     */
    private Map<String, TileOverlayWrapper> myOverlays;

    /**
     * Providers stored under the same key as the overlays. removeOverlays detaches their tile
     * adapter before the map is cleared.
     */
    private Map<String, RadarTileProvider> myRadarTileProviders;

    private TileManager myTileManager;

    private WeakReference<Activity> myActivity;

    /**
     * Frame periods kept sorted by time. Positions in this list are the indices reported to the
     * listener and the order the animation steps through.
     */
    private List<TimePeriod> myTimePeriods;

    private TileOverlayControllerListener myListener;

    /**
     * Rounded zoom that the current overlays and tile cache were built for. Each camera change
     * compares against it to decide between a rebuild and a reload.
     */
    private int myZoom;

    /**
     * True from play until stop. While it is set, tiles are requested for every frame, not just
     * the current one, and load progress is forwarded.
     */
    private boolean myPlayback;

    /**
     * True once frame switching has been scheduled, so that a later finished load does not start
     * playback a second time.
     */
    private boolean myPlaying;

    /**
     * Frame currently visible. Every change goes through setCurrentPeriod so the touch listener
     * follows it too.
     */
    private TimePeriod myCurrentPeriod;

    /**
     * Created without a looper argument, so it posts to the looper of the thread that runs the
     * constructor. Callbacks arriving from loader threads depend on this.
     */
    private Handler myHandler;

    private final MapTouchInterceptionListenerImpl myMapTouchInterceptionListener;

    /**
     * Fixed anchor from which showOverlays derives every frame time, so a rebuild after a zoom
     * change reproduces the same frame times.
     */
    private final TimePeriod myInitialPeriod;

    private final SwitchCurrentAnimationTimePeriodRunnable mySwitchAnimationPeriodRunnable;

    private final WeatherServiceUtils.LocationCategory myLocationCategory;

    /**
     * Steps run in a required order. The map must be set before its zoom is read, the placeholder
     * images need the activity reference, the tile manager must exist before the touch listener
     * wraps it, and the cache's initial time must be set before getInitialTimePeriod reads it. The
     * constructor must run on a thread with a looper because of the Handler.
     */
    public TileOverlayController(final Activity activity, final GoogleMap map,
                                 final TileOverlayControllerListener listener,
                                 WeatherServiceUtils.LocationCategory category) {
        Constants.updateTileSize(activity.getApplicationContext());
        setListener(listener);
        setActivity(activity);
        setMap(map);
        myTimePeriods = new ArrayList<TimePeriod>();
        myOverlays = new ConcurrentHashMap<>();
        myRadarTileProviders = new ConcurrentHashMap<>();
        myZoom = TileUtils.roundedZoom(myMap.getCameraPosition().zoom);
        myTileManager = new TileManager();
        myTileManager.setLoadingTileImage(getLoadingTileImageData());
        myTileManager.setErrorTileImage(getErrorTileImageData());
        myTileManager.setListener(this);
        myTileManager.configureTileCache(myZoom);
        myHandler = new Handler();
        myMap.getUiSettings().setRotateGesturesEnabled(false);
        myMapTouchInterceptionListener = new MapTouchInterceptionListenerImpl(map, myTileManager);
        myMapTouchInterceptionListener.setMapTileClickListener(this);
        // Stamps the current time as the base from which every frame time is derived.
        TileCache.geti().setInitialTime(System.currentTimeMillis());
        TimePeriod initialTimePeriod = getInitialTimePeriod(category);
        setCurrentPeriod(initialTimePeriod);
        myInitialPeriod = initialTimePeriod;
        mySwitchAnimationPeriodRunnable = new SwitchCurrentAnimationTimePeriodRunnable();
        myLocationCategory = category;
        WeatherServiceUtils.setCategory(myLocationCategory);
    }

    /**
     * UNITED_STATES starts at the cached initial time, while every other category starts seven
     * hours later. For example, an initial time of 12:00 gives 19:00, which is also the time of
     * the last animation frame.
     */
    private TimePeriod getInitialTimePeriod(WeatherServiceUtils.LocationCategory category) {
        TimePeriod initialTimePeriod;
        switch (category) {
            case UNITED_STATES:
                initialTimePeriod = new TimePeriod(TileCache.geti().getInitialTime());
                break;
            default:
                initialTimePeriod = new TimePeriod(TileCache.geti().getInitialTime()
                        + TimeUnit.HOURS.toMillis(7));
        }
        return initialTimePeriod;
    }

    /**
     * Keeps the touch listener's period in step with the visible frame, so tile taps are resolved
     * against the frame on screen.
     */
    private void setCurrentPeriod(TimePeriod period) {
        myCurrentPeriod = period;
        myMapTouchInterceptionListener.setCurrentTimePeriod(myCurrentPeriod);
    }

    public MapTouchInterceptionListener getMapTouchInterceptionListener() {
        return myMapTouchInterceptionListener;
    }

    private byte[] getErrorTileImageData() {
        return getDrawableAsBitmap(true);
    }

    private byte[] getLoadingTileImageData() {
        return getDrawableAsBitmap(false);
    }

    /**
     * Draws a checkerboard of size TILE_SIZE and, for the error variant, a tinted refresh icon
     * inset by TILE_BUTTON_OFFSET on every side. It returns the result as PNG bytes, or an empty
     * array if the activity has already been collected.
     */
    private byte[] getDrawableAsBitmap(boolean error) {
        byte[] imageData = new byte[0];
        Activity activity = myActivity.get();
        if (activity != null) {
            ChessBoardDrawable chessBoardDrawable = new ChessBoardDrawable(32);
            Bitmap bitmap = Bitmap.createBitmap(Constants.TILE_SIZE, Constants.TILE_SIZE,
                    Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            chessBoardDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            chessBoardDrawable.draw(canvas);
            if (error) {
                Drawable drawableResource = VectorDrawableCompat.create(activity.getResources(),
                        R.drawable.ic_autorenew_v, activity.getTheme());
                DrawableCompat.setTint(drawableResource, 0x71000000 + Color.WHITE);
                if (drawableResource != null) {
                    drawableResource.setBounds(Constants.TILE_BUTTON_OFFSET,
                            Constants.TILE_BUTTON_OFFSET,
                            canvas.getWidth() - Constants.TILE_BUTTON_OFFSET,
                            canvas.getHeight() - Constants.TILE_BUTTON_OFFSET);
                    drawableResource.draw(canvas);
                }
            }
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.PNG, 70, stream);
            imageData = stream.toByteArray();
        }
        return imageData;
    }

    public void setListener(TileOverlayControllerListener listener) {
        myListener = listener;
    }

    public void setMap(GoogleMap map) {
        myMap = map;
    }

    public void setActivity(Activity activity) {
        myActivity = new WeakReference<>(activity);
    }

    /**
     * Registers one frame. The period is inserted into the sorted list, a cache is created for it
     * at the current zoom, and a map overlay is added whose provider reads through the tile
     * manager. The overlay starts visible or hidden as asked.
     */
    private void addOverlay(TimePeriod timePeriod, boolean visible) {
        Logger.v(LOG_TAG, "addOverlay: time=%s, visible=%b, myZoom=%d", timePeriod.getFormatedTimeString(), visible,
                myZoom);
        TileOverlayOptions tileOverlayOptions = new TileOverlayOptions();
        RadarTileProvider radarTileProvider = new RadarTileProvider(timePeriod, myTileManager);
        myTimePeriods.add(timePeriod);
        Collections.sort(myTimePeriods, new Comparator<TimePeriod>() {

            @Override
            public int compare(TimePeriod lhs, TimePeriod rhs) {
                // The long difference is mapped to -1, 0 or 1 rather than cast to int, because a
                // cast keeps only the low 32 bits and could give the wrong sign for large
                // differences.
                long result = lhs.getTime() - rhs.getTime();
                return result < 0 ? -1 : (result > 0 ? 1 : 0);
            }
        });
        TimePeriodRequestParams params = new TimePeriodRequestParams(timePeriod, myZoom);
        myTileManager.createCache(params);
        tileOverlayOptions.tileProvider(radarTileProvider);
        tileOverlayOptions.visible(visible);
        myRadarTileProviders.put(timePeriod.getTimeString(), radarTileProvider);
        TileOverlay tileOverlay = myMap.addTileOverlay(tileOverlayOptions);
        myOverlays.put(timePeriod.getTimeString(), new TileOverlayWrapper(tileOverlay));
    }

    /**
     * Switching frames cancels pending requests, hides the old overlay, shows the new one and
     * reloads. Passing the period that is already current does nothing.
     */
    public void showOverlayForPeriod(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "showOverlayForPeriod: period=%s, currentPeriod=%s", timePeriod, myCurrentPeriod);
        if (timePeriod.equals(myCurrentPeriod)) {
            return;
        }
        myTileManager.cancelTileRequests();
        hideOverlay(myCurrentPeriod);
        setCurrentPeriod(timePeriod);
        showOverlay(timePeriod);
        reloadAllTiles();
    }

    public void showOverlays() {
        Logger.v(LOG_TAG, "showOverlays");
        // Seven frames give six gaps. For UNITED_STATES that is one hour / 6 = 10 minutes, with
        // frames from 60 minutes before the initial period up to it. For other categories it is 7
        // hours / 6 = 70 minutes, with frames from the base time up to the initial period. In both
        // cases the last frame falls exactly on the initial period, which is the starting current
        // frame.
        long offset = (getAnimationTimePeriod()) / (ANIMATION_FRAME_COUNT - 1);
        long startingTime = myInitialPeriod.getTime() - getAnimationTimePeriod();
        for (long i = 0; i < ANIMATION_FRAME_COUNT; i++) {
            TimePeriod timePeriod = new TimePeriod(startingTime + offset * i);
            // Every frame is added hidden, and only the current one is shown after loading has
            // been requested.
            addOverlay(timePeriod, false);
        }
        reloadAllTiles();
        showOverlay(myCurrentPeriod);
        // Camera events are only wanted once overlays exist, because onCameraChange either
        // rebuilds or reloads them.
        myMap.setOnCameraChangeListener(this);
    }

    private long getAnimationTimePeriod() {
        long animationTimePeriod;
        switch (myLocationCategory) {
            case UNITED_STATES:
                animationTimePeriod = USA_ANIMATION_TIME_PERIOD;
                break;
            default:
                animationTimePeriod = CANADA_ANIMATION_TIME_PERIOD;
        }
        return animationTimePeriod;
    }

    @Override
    public void onMapTileClick(FullTileParams tileParams) {
        // A tap that the touch listener maps to a tile retries loading that tile.
        reloadTile(tileParams);
    }

    /**
     * Tries to reload provided tile.
     *
     * @param tileParams tile to reload.
     */
    private void reloadTile(final FullTileParams tileParams) {
        Logger.v(LOG_TAG, "reloadTile: tileParams=%s", tileParams);
        if (myListener != null) {
            myHandler.post(new Runnable() {

                @Override
                public void run() {
                    myListener.onLoadingStarted();
                }
            });
        }
        // If the manager accepts the request, the period's overlay cache is reset so that its
        // tiles are requested again from the provider.
        boolean loadStared = myTileManager.load(tileParams);
        Logger.v(LOG_TAG, "reloadTile: loadStared=%b", loadStared);
        if (loadStared) {
            resetTileOverlay(tileParams.getTimePeriod());
        }
    }

    /**
     * Makes the period's overlay visible. If onLoadedTimePeriod flagged it while it was hidden and
     * its tiles are now loaded, its cache is cleared at this point.
     */
    private void showOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "showOverlay: period=%s", timePeriod);
        TileOverlayWrapper pair = myOverlays.get(timePeriod.getTimeString());
        if (pair == null) {
            Logger.v(LOG_TAG, "showOverlay: overlay NOT found!!!");
            return;
        }
        if (!pair.isVisible()) {
            pair.setVisible(true);
        }
        boolean loaded = myTileManager.isLoaded(timePeriod);
        boolean needsReset = pair.isNeedsReset();
        Logger.v(LOG_TAG, "showOverlay: loaded=%b, needsReset=%b", loaded, needsReset);
        if (loaded && needsReset) {
            resetTileOverlay(timePeriod);
        }
    }

    private void hideOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "hideOverlay: period=%s", timePeriod);
        TileOverlayWrapper pair = myOverlays.get(timePeriod.getTimeString());
        if (pair == null) {
            Logger.v(LOG_TAG, "hideOverlay: overlay NOT found!!!");
            return;
        }
        pair.setVisible(false);
    }

    @Override
    public void onCameraChange(CameraPosition camPosition) {
        // Zoom is compared after rounding, so a fractional zoom that rounds to the same level
        // counts as a pan.
        int roundedZoom = TileUtils.roundedZoom(camPosition.zoom);
        boolean zoomChanged = roundedZoom != myZoom;
        Logger.v(LOG_TAG, "onCameraChange: currentZoom=%d, newZoom=%d (original=%f), zoomChanged=%b", myZoom,
                roundedZoom, camPosition.zoom, zoomChanged);
        if (zoomChanged) {
            myZoom = roundedZoom;
            // here we update zoom and clear all tiles
            stop();
            // The listener is told that playback stopped and is given the current frame's index,
            // so its controls can resync before the rebuild.
            if (myListener != null) {
                myListener.onPlayBackStopped();
                myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(),
                        myTimePeriods.indexOf(myCurrentPeriod));
            }
            // The cache is reconfigured and old requests are cancelled before the overlays are
            // rebuilt, so the new frames' caches and requests use the new zoom. The current period
            // is kept, and because the frames are derived again from the fixed initial period, the
            // same frame times recur.
            myTileManager.configureTileCache(myZoom);
            myTileManager.cancelTileRequests();
            removeOverlays();
            showOverlays();
            showOverlay(myCurrentPeriod);
        } else {
            // Only the tiles now in view are requested again.
            reloadAllTiles();
        }
    }

    private void removeOverlays() {
        Logger.v(LOG_TAG, "removeOverlays");
        // Each overlay is taken off the map and removed through the iterator, which a
        // ConcurrentHashMap permits during iteration. After that the providers are detached and
        // the period list is emptied.
        Iterator<Map.Entry<String, TileOverlayWrapper>> iterator = myOverlays.entrySet()
                .iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, TileOverlayWrapper> next = iterator.next();
            next.getValue().removeItselfFromMap();
            iterator.remove();
        }
        for (Map.Entry<String, RadarTileProvider> entry : myRadarTileProviders.entrySet()) {
            entry.getValue().setTileAdapter(null);
        }
        myTimePeriods.clear();
        myRadarTileProviders.clear();
    }

    private void reloadAllTiles() {
        Logger.v(LOG_TAG, "reloadAllTiles");
        List<TimePeriod> overlayTimesList = new ArrayList<>(myTimePeriods);
        reloadOverlayTiles(overlayTimesList);
    }

    private void reloadOverlayTiles(List<TimePeriod> periods) {
        Logger.v(LOG_TAG, "reloadOverlayTiles: myPlayback=%b, period count=%d", myPlayback, periods.size());
        if (myListener != null) {
            myHandler.post(new Runnable() {

                @Override
                public void run() {
                    myListener.onLoadingStarted();
                }
            });
        }
        // The current period is always requested first, so it loads ahead of the other frames
        // during playback. Every request is limited to the map's visible region.
        TimePeriod startPeriod = myCurrentPeriod;
        myTileManager.load(new TimePeriodRequestParams(startPeriod, myZoom), getVisibleRegion());
        if (myPlayback) {
            for (int i = 0; i < periods.size(); i++) {
                TimePeriod timePeriod = periods.get(i);
                if (!startPeriod.equals(timePeriod)) {
                    TimePeriodRequestParams params = new TimePeriodRequestParams(timePeriod, myZoom);
                    myTileManager.load(params, getVisibleRegion());
                }
            }
        }
    }

    /**
     * Hides the current frame, resets to the initial period and clears each frame's overlay cache
     * before forgetting all overlays and periods.
     */
    private void clearTileCache() {
        Logger.v(LOG_TAG, "clearTileCache");
        hideOverlay(myCurrentPeriod);
        setCurrentPeriod(myInitialPeriod);
        for (TimePeriod timePeriod : myTimePeriods) {
            resetTileOverlay(timePeriod);
        }
        myOverlays.clear();
        myTimePeriods.clear();
    }

    private void scheduleTimePeriodSwitch() {
        // Frames change at one-second intervals.
        myHandler.postDelayed(mySwitchAnimationPeriodRunnable, 1000);
    }

    /**
     * Finds the next frame after the current one whose tiles have loaded, wrapping to index 0
     * after the last. For example, with seven frames and current index 6 it tries 0, then 1, and
     * so on. If none of them is loaded by the time it comes back to 6, it returns 6 and the frame
     * stays where it is.
     */
    private int getNextPeriodIndex() {
        int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
        int indexToShow = currentIndex + 1;
        if (indexToShow > myTimePeriods.size() - 1) {
            indexToShow = 0;
        }
        while (!myTileManager.isLoaded(myTimePeriods.get(indexToShow))) {
            if (indexToShow == currentIndex) {
                // we tried all - nothing worked
                return currentIndex;
            }
            // if tiles still not loaded - go to next in order
            if (indexToShow >= myTimePeriods.size() - 1) {
                indexToShow = 0;
            } else {
                indexToShow++;
            }
        }
        return indexToShow;
    }

    public void destroy() {
        // Playback is stopped first so that no frame switch runs during teardown. Then requests
        // are cancelled, caches and overlays are dropped, the camera listener is removed, and the
        // map is cleared.
        stop();
        myTileManager.cancelTileRequests();
        clearTileCache();
        removeOverlays();
        myRadarTileProviders.clear();
        myMap.setOnCameraChangeListener(null);
        myMap.clear();
    }

    private VisibleRegion getVisibleRegion() {
        Projection projection = myMap.getProjection();
        VisibleRegion vr = projection.getVisibleRegion();
        return vr;
    }

    /**
     * Repeated calls while playback is on return early. Switching starts at once from the current
     * frame, and getNextPeriodIndex skips frames that have not loaded yet.
     */
    public void play() {
        Logger.v(LOG_TAG, "play");
        if (myPlayback) {
            // already playing;
            return;
        }
        myPlayback = true;
        if (myListener != null) {
            myListener.onOnPlaybackPreparingStarted();
        }
        reloadAllTiles();
        startPlayBack(myCurrentPeriod);
    }

    public void stop() {
        Logger.v(LOG_TAG, "stop");
        myPlayback = false;
        myPlaying = false;
        // Removes the queued switch. The runnable also exits on its own when myPlayback is false.
        myHandler.removeCallbacks(mySwitchAnimationPeriodRunnable);
    }

    /**
     * Progress is forwarded only during playback, reported as preparation progress, and delivered
     * on the handler's thread.
     */
    @Override
    public void onLoadingProgress(final int percent) {
        if (myPlayback && myListener != null) {
            myHandler.post(new Runnable() {

                @Override
                public void run() {
                    myListener.onOnPlaybackPreparingProgress(percent);
                }
            });
        }
    }

    @Override
    public void onLoadingFinished() {
        Logger.v(LOG_TAG, "onLoadingFinished: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);
        // called by other thread! We need to run him in UI thread!
        if (myListener != null) {
            myHandler.post(new Runnable() {

                @Override
                public void run() {
                    myListener.onLoadingFinished();
                }
            });
        }
    }

    /**
     * Called from a loader thread when a period's tiles have loaded, so the work is posted to the
     * handler. Outside playback, a period that is not current is only flagged for reset so that
     * showOverlay clears it later, while the current period is shown and its cache cleared. During
     * playback, every loaded period's cache is cleared, and switching starts if it is not already
     * running.
     */
    @Override
    public void onLoadedTimePeriod(TimePeriodRequestParams params) {
        final TimePeriod period = params.getTimePeriod();
        Logger.v(LOG_TAG, "onLoadedForTimePeriod: params=%s", params);
        myHandler.post(new Runnable() {

            @Override
            public void run() {
                Logger.v(LOG_TAG, "onLoadedForTimePeriod: myPlayback=%b, myPlaying=%b", myPlayback, myPlaying);
                if (myPlayback == false) {
                    if (myCurrentPeriod == null) {
                        Logger.v(LOG_TAG, "onLoadedForTimePeriod: current period NOT set!!!");
                        return;
                    }
                    if (!myCurrentPeriod.equals(period)) {
                        Logger.v(LOG_TAG, "onLoadedForTimePeriod: NOT current period.");
                        TileOverlayWrapper tileOverlay = myOverlays.get(period.getTimeString());
                        if (tileOverlay != null) {
                            tileOverlay.setNeedsReset(true);
                        }
                        return;
                    } else {
                        showOverlay(period);
                    }
                    resetTileOverlay(period);
                } else {
                    resetTileOverlay(period);
                    if (!myPlaying) {
                        startPlayBack(period);
                    }
                }
            }
        });

    }

    /**
     * Clears the wrapper's cached tiles and drops the pending-reset flag that showOverlay checks.
     * A period without an overlay is logged and skipped.
     */
    private void resetTileOverlay(TimePeriod timePeriod) {
        Logger.v(LOG_TAG, "resetTileOverlay: period=%s", timePeriod);
        TileOverlayWrapper pair = myOverlays.get(timePeriod.getTimeString());
        if (pair == null) {
            Logger.v(LOG_TAG, "resetTileOverlay: overlay NOT found!");
            return;
        }
        pair.clearTileCache();
        pair.setNeedsReset(false);
    }

    /**
     * The first switch is queued before the listener hears about it. The reported index is the
     * period's position in the sorted list, or -1 if the period is not in it.
     */
    private void startPlayBack(TimePeriod period) {
        scheduleTimePeriodSwitch();
        myPlaying = true;
        myListener.onPlayBackStarted();
        int indexToShow = myTimePeriods.indexOf(period);
        myListener.onPlaybackTimeChange(period, myTimePeriods.size(), indexToShow);
    }

    /**
     * Returns the live sorted list rather than a copy.
     */
    public List<TimePeriod> getTimePeriods() {
        return myTimePeriods;
    }

    /**
     * Each run hides the current frame, shows the next loaded one, reports it, and then queues
     * itself again one second later. It keeps cycling until stop removes it or myPlayback is
     * cleared.
     */
    private class SwitchCurrentAnimationTimePeriodRunnable implements Runnable {

        @Override
        public void run() {
            if (!myPlayback) {
                Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: myPlaying: playback stopped");
                return;
            }
            int currentIndex = myTimePeriods.indexOf(myCurrentPeriod);
            int indexToShow = getNextPeriodIndex();
            Logger.v(LOG_TAG, "scheduleTimePeriodSwitch: switching: currentIndex=%d, indexToShow=%d", currentIndex,
                    indexToShow);
            hideOverlay(myCurrentPeriod);
            setCurrentPeriod(myTimePeriods.get(indexToShow));
            showOverlay(myCurrentPeriod);
            if (myListener != null) {
                myListener.onPlaybackTimeChange(myCurrentPeriod, myTimePeriods.size(), indexToShow);
            }
            scheduleTimePeriodSwitch();
        }
    }

    public int getTileCount() {
        return myTileManager.getTileCount();
    }
}
