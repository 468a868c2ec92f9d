/*
 * Base class that drives a YoStage that subclasses create and configure through createStage and
 * applyStageOptions. loadLandscape initialises the stage, installs theme fonts, selects the loaded
 * landscape and subscribes to landscape host events, landscape changes, tilt sensor changes and
 * host model changes; dispose removes these subscriptions and drops the stage. Model changes
 * re-apply settings on the stage thread, sensor changes update the parallax rotation, and an
 * "openAlarmClock" host event opens the alarm list screen. Landscape ids that are URLs are
 * recorded in the URL history, and requestSleep/releaseSleep keep a counter that pauses and
 * resumes playback.
 */
package yo.host.theme;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.gui.Renderer;
import rs.lib.stage.Point;
import rs.lib.util.ObjectUtils;

import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.UrlHistory;
import yo.host.sensor.TiltSensor;
import yo.host.ui.alarm.AlarmListActivity;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeHostEvent;
import yo.lib.stage.landscape.LandscapeLoadTask;
import yo.lib.stage.model.YoStageModel;

public abstract class YoStageController {
    private Landscape landscape;
    /**
     * Set only by loadLandscape, so dispose removes the model listener only when it was actually
     * added.
     */
    private boolean landscapeLoaded;
    private TiltSensor sensorSource;

    private EventListener modelChangeListener = new EventListener() {
        @Override
        public void onEvent(Event baseEvent) {
            // Events arriving after dispose are ignored; otherwise settings are re-applied on the
            // stage's own thread.
            if (stage == null) return;
            stage.getThreadController().queueEvent(new Runnable() {
                @Override
                public void run() {
                    applySettings();
                }
            });
        }
    };

    private EventListener parallaxListener = new EventListener() {
        @Override
        public void onEvent(Event baseEvent) {
            stage.getModel().getLocation().getThreadController().queueEvent(new Runnable() {
                @Override
                public void run() {
                    updateParallax();
                }
            });
        }
    };
    private EventListener landscapeChangeListener = new EventListener() {
        @Override
        public void onEvent(Event baseEvent) {
            // Moves the host event listener from the old landscape to the new one, so only the
            // current landscape's events reach this controller.
            if (landscape != null) {
                landscape.onHostEvent.remove(hostEventListener);
            }
            landscape = stage.getLandscape();
            if (landscape != null) {
                landscape.onHostEvent.add(hostEventListener);
            }

            String id = landscape.info.getId();
            recordLandscapeId(id);
        }
    };
    private EventListener hostEventListener = new EventListener() {

        @Override
        public void onEvent(Event baseEvent) {
            LandscapeHostEvent e = (LandscapeHostEvent) baseEvent;
            Log2.debug("onLandscapeHostEvent(), e.type=" + e.getType());
            Context c = AndroidHost.getInstance().getContext();
            // Only "openAlarmClock" is acted on; any other type is just logged.
            if (ObjectUtils.equals(e.getType(), "openAlarmClock")) {
                Intent i = new Intent(c, AlarmListActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (!(c instanceof Activity)) {
                    // setFlags replaces the earlier flags, so from a non-Activity context the
                    // intent carries only FLAG_ACTIVITY_NEW_TASK, which Android needs to start an
                    // activity from such a context.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                c.startActivity(i);
            }
        }
    };
    /**
     * Nesting counter for sleep requests. Example: two requests take it 0→1→2 and pause playback;
     * one release gives 1 and play stays off; the second gives 0 and play resumes.
     */
    private int sleepCounter = 0;
    protected YoStage stage;

    /**
     * Returns a new stage without storing it; the stage field must be set before loadLandscape,
     * which uses it at once.
     */
    public YoStage obtainStage() {
        return createStage();
    }

    public void loadLandscape(LandscapeLoadTask task) {
        // A load task without a landscape fails here, before any stage state is changed.
        if (task.landscape == null) {
            throw new RuntimeException("landscape missing, landscapeId=" + task.landscapeId);
        }

        landscapeLoaded = true;
        // The stage is initialised and settings applied before the theme and fonts are installed
        // on its UI renderer.
        stage.init();
        applySettings();
        Renderer renderer = stage.getRenderer().uiStage.getUiRenderer();

        ThemeConfigurator themeConfigurator = new ThemeConfigurator(renderer);
        renderer.theme = themeConfigurator;

        stage.mediumFontStyle = themeConfigurator.getMediumFontStyle();
        stage.smallFontStyle = themeConfigurator.getSmallFontStyle();

        Landscape landscape = task.landscape;
        stage.selectLandscape(landscape, task.getError());

        landscape.onHostEvent.add(hostEventListener);

        this.landscape = landscape;
        stage.onLandscapeChange.add(landscapeChangeListener);
        // Parallax follows the sensor only if one was set before this call; the first update
        // applies the current rotation before changes are followed.
        if (sensorSource != null) {
            updateParallax();
            sensorSource.onChange.add(parallaxListener);
        }

        // The listeners above are already attached when this check throws.
        if(landscape.info == null) {
            throw new IllegalStateException("landscape.info is null, landscape=" + landscape + ", landscape.isDisposed()=" + landscape.isDisposed() + ", landscape.isInitialised()=" + landscape.isInitialised());
        }
        recordLandscapeId(landscape.info.getId());

        HostModel2.getInstance().onChange.add(modelChangeListener);
    }

    public void dispose() {
        // A second dispose, or one before any stage is set, returns here.
        if (stage == null) return;
        stage.onLandscapeChange.remove(landscapeChangeListener);
        if (landscape != null) {
            landscape.onHostEvent.remove(hostEventListener);
            landscape = null;
        }

        if (sensorSource != null) {
            sensorSource.onChange.remove(parallaxListener);
            sensorSource = null;
        }

        if (landscapeLoaded) {
            HostModel2.getInstance().onChange.remove(modelChangeListener);
        }

        stage = null;
    }

    private void applySettings() {
        YoStageModel model = stage.getStageModel();

        boolean enable = EditionHelper.isFunEnabled();
        model.setFun(enable);
        stage.getClassicSky().cloudsBox.cumulusClouds.getAmelieController().setEnabled(enable);
        model.setAnimatePhotoLanscapes(Host.getInstance().getRemoteConfig().getBoolean("photo_landscape_magic_parallax") && EditionHelper.isPhotoAnimationEnabled());

        applyStageOptions();
    }

    private void updateParallax() {
        // When parallax is off the rotation is reset to zero; while playback is paused the last
        // rotation is kept.
        Point values = sensorSource.getRotation();

        if (!stage.isParallaxEnabled()) {
            stage.setParallaxRotation(0, 0);
            return;
        }
        if (!stage.isPlay()) return;

        stage.setParallaxRotation(values.x, values.y);
    }

    abstract protected void applyStageOptions();

    public void requestSleep() {
        // Playback is paused only while the counter is not negative. Example: after extra releases
        // at -1, a request just raises it to 0 without pausing.
        if (sleepCounter >= 0) {
            if (stage != null) {
                stage.setPlay(false);
            } else {
                Log2.warning("YoStageController.requestSleep(), YoStage missing");
            }
        }
        sleepCounter++;
    }

    public void releaseSleep() {
        // Only logs; the counter is still changed on any thread.
        if (stage != null && Thread.currentThread() != stage.getThread()) {
            Log2.error("releaseSleep(), not GL thread");
        }

        sleepCounter--;
        Log2.debug("releaseSleep(), mySleepCounter=" + sleepCounter);

        // Play resumes as soon as the count drops to zero or below.
        if (sleepCounter <= 0) {
            if (stage != null) {
                stage.setPlay(true);
            } else {
                Log2.warning("YoStageController.releaseSleep(), YoStage missing");
            }
        }
    }

    public void setSensorSource(TiltSensor sensorSource) {
        this.sensorSource = sensorSource;
    }


    public YoStage getStage() {
        return stage;
    }

    abstract protected YoStage createStage();
    
    private void recordLandscapeId(final String landscapeId) {
        // Only ids starting with "http" are recorded, stamped with the current time, and the write
        // is posted to the Android host's thread controller.
        if (landscapeId == null) return;
        if (!landscapeId.startsWith("http")) return;
        AndroidHost.getInstance().threadController.post(new Runnable() {
            @Override
            public void run() {
                UrlHistory.add(landscapeId, System.currentTimeMillis());
            }
        });
    }
    
}
