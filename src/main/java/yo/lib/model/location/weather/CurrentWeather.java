/*
 * Holds the "current" weather of one location and keeps it in step with the shared weather cache.
 * The constructor registers listeners on WeatherManager for task launches, cache changes and
 * provider changes. A cache change that matches this location leads to update(), which reads the
 * cache entry on the main thread and applies a clone of it to weather on the location's thread.
 * After each apply, updateExpired() arms a one-shot timer that sets the expired flag once the data
 * outlives its age limit, and these changes are announced through onChange. dispose() removes the
 * listeners, then releases the updater and the location later on the main thread.
 */
package yo.lib.model.location.weather;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.AndroidHost;
import rs.lib.json.JsonUtil;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.time.DateUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController2;

import yo.lib.model.location.Location;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;

/**
 * Current weather of a location, kept in sync with the weather cache and its load tasks.
 */
public final class CurrentWeather {
    private static final String LOG_TAG = "CurrentWeather";
    /**
     * Age limits in seconds: 3 hours by default, 8 hours when presentationSafeExpirationAge is
     * set, and 4800 s (80 minutes) when the station info reports isPws().
     */
    private static final long DEFAULT_EXPIRATION_AGE_SEC = 3 * 3600;
    private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 3600;
    private static final long PWS_EXPIRATION_AGE_SEC = 4800L;
    private Location myLocation;
    private boolean myIsDisposed;
    public Weather weather;
    private Timer myExpirationTimer;

    private WeatherLink myWeatherLink;
    private WeatherUpdater myAutoUpdater;

    public EventDispatcher onChange;
    public EventDispatcher onNewTask;
    private JSONObject myDebugJson;

    /**
     * Forwards a WeatherManager task launch to onNewTask only when the request's location id
     * equals the resolved id, its request id is "current" and its provider is the location's
     * current provider.
     */
    public EventListener onLoadTaskLaunch = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Once the runnable posted by dispose() has cleared myLocation, late launches are
            // ignored.
            if (myLocation == null) return;
            WeatherTask task = (WeatherTask) ((TaskEvent)event).getTask();
            WeatherRequest request = task.getRequest();

            String locationId = request.locationId;
            String requestId = request.requestId;
            String providerId = request.providerId;
            boolean match = ObjectUtils.equal(locationId, getResolvedId()) && ObjectUtils.equal(requestId, "current") && ObjectUtils.equal(providerId, myLocation.getProviderId("current"));
            if (!match) return;

            // The task is wrapped in a new TaskLaunchEvent, so listeners of onNewTask receive an
            // event of that type.
            TaskEvent taskEvent = new rs.lib.task.TaskLaunchEvent(task);
            onNewTask.dispatch(taskEvent);
        }
    };

    private EventListener onWeatherChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent)event;
            final String locationId = e.locationId;
            final String requestId = e.requestId;
            if (myLocation == null) {
                throw new RuntimeException("myLocation is null");
            }

            if (myLocation.isDisposed()) return;

            // The match test and the refresh run on the location's thread, where the resolved id
            // is read and the disposed flag is checked at run time rather than at event time.
            myLocation.getThreadController().post(new Runnable() {
                @Override
                public void run() {
                    if (myIsDisposed) return;
                    boolean match = ObjectUtils.equal(locationId, getResolvedId()) && ObjectUtils.equal(requestId, "current");
                    if (!match) return;

                    update();
                }
            });
        }
    };

    private EventListener onGlobalProviderChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            ThreadController2 threadController = myLocation.getThreadController();
            if (threadController == null) {
                new RuntimeException("threadController is null, skipped");
                return;
            }

            threadController.post(new Runnable() {
                @Override
                public void run() {
                    if (myIsDisposed) return;
                    if (myLocation.getId() == null) {
                        return;
                    }
                    // Rebuilds the updater's request so that automatic updates use a request
                    // created after the provider change, then refreshes from the cache.
                    myAutoUpdater.setRequest(createLoadRequest());
                    update();

                    EventMessage event = new EventMessage("change", new Object());
                    onChange.dispatch(event);

                    // reload() is marked @UiThread, so it is posted to the main thread; passing
                    // false keeps the local and server caches in use.
                    AndroidHost.getInstance().mainThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            if (myIsDisposed) return;
                            reload(false);
                        }
                    });
                }
            });

        }
    };

    private EventListener tickExpired = new EventListener() {
        @Override
        public void onEvent(Event event) {
            setExpired(true);
        }
    };

    public CurrentWeather(Location location) {
        myLocation = location;

        weather = new Weather();

        // One-shot timer whose delay is replaced by updateExpired() before each start.
        myExpirationTimer = new Timer(1000L, 1);
        myExpirationTimer.onTick.add(tickExpired);

        myWeatherLink = new WeatherLink();

        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "current/" + myLocation.name;

        // Each registration here is undone in dispose(); a CurrentWeather that is never disposed
        // stays reachable from WeatherManager.
        WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);

        WeatherCache cache = WeatherManager.geti().getCache();
        cache.onWeatherChange.add(onWeatherChange);

        WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);

        onChange = new EventDispatcher();
        onNewTask = new EventDispatcher();
    }

    public void dispose() {
        // Setting the flag first makes runnables that are already queued on the location's thread
        // return early.
        myIsDisposed = true;
        myExpirationTimer.stop();

        WeatherManager wm = WeatherManager.geti();

        wm.onNewTask.remove(onLoadTaskLaunch);
        wm.getCache().onWeatherChange.remove(onWeatherChange);
        wm.onProviderChange.remove(onGlobalProviderChange);

        // The updater and the location are released on the main thread; main-thread runnables that
        // were queued earlier still run before this one, and the runnable in update() returns if
        // myLocation is already null.
        AndroidHost.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                myAutoUpdater.dispose();
                myAutoUpdater = null;
                myLocation = null;
            }
        });
    }

    /**
     * Rebuilds the updater's request for the location's new state and refreshes weather from the
     * cache.
     */
    public void onLocationChange() {
        WeatherRequest request = createLoadRequest();
        myAutoUpdater.setRequest(request);
        update();
    }

    public WeatherRequest createLoadRequest() {
        String id = myLocation.getId();
        WeatherRequest request = myLocation.getManager().createWeatherRequest(id, "current");
        request.clientItem = myLocation.clientItem;
        return request;
    }

    /**
     * Asks the cache whether the entry for the current request has expired; this check does not
     * consult myIsExpired.
     */
    public boolean needUpdate() {
        WeatherRequest request = createLoadRequest();
        return WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId);
    }

    @Nullable
    @UiThread
    public WeatherTask reload(boolean force) {
        // Returns null when no server instance exists.
        if (YoServer.geti() == null) return null;
        WeatherRequest request = createLoadRequest();
        // force bypasses both the local and the server cache and marks the task as manual.
        request.ignoreLocalCache = force;
        request.ignoreServerCache = force;

        // A running task for this location id and "current" is returned as it is, so in that case
        // the force flag is not applied to it.
        WeatherTask task = WeatherManager.geti().findWeatherTask(request.locationId, "current");
        if (task != null) return task;

        task = new WeatherTask(request);
        task.manual = force;
        task.setName(task.getName() + ", from MetarCurrentWeather.post()");
        task.start();
        
        return task;
    }

    private void updateExpired() {
        // Clears the flag and stops the timer first, so a missing update time or one in the future
        // leaves the weather not expired and no timer running.
        setExpired(false);
        myExpirationTimer.stop();
        Weather weather = getWeather();
        Date updateTime = weather.updateTime.value;
        if (updateTime == null) return;
        // Age in whole seconds; the float division is truncated by the cast.
        long age = (long)((DateUtils.getNow().getTime() - updateTime.getTime()) / 1000.0f);
        if (age < 0) return;

        long expirationAge = DEFAULT_EXPIRATION_AGE_SEC;
        if (presentationSafeExpirationAge) expirationAge = PRESENTATION_SAFE_EXPIRATION_AGE_SEC;
        StationInfo info = myLocation.getInfo().getStationInfo();
        // A station that reports isPws() overrides the presentation-safe limit.
        if (info != null && info.isPws()) {
            expirationAge = PWS_EXPIRATION_AGE_SEC;
        }
        // Example: data updated 2 hours ago with the default limit gives 10800 - 7200 = 3600 s, or
        // 3,600,000 ms; data updated 4 hours ago gives -3600 and is marked expired at once.
        expirationAge -= age;
        expirationAge *= 1000;
        if (expirationAge < 0) {
            setExpired(true);
            return;
        }
        // The extra second makes the tick fire just after the limit has passed; in the first
        // example the delay is 3,601,000 ms.
        myExpirationTimer.setDelay(expirationAge + 1000);
        myExpirationTimer.setRepeatCount(1);
        myExpirationTimer.start();
    }

    /**
     * A change to this field takes effect only at the next updateExpired(), which runs after each
     * update().
     */
    public boolean presentationSafeExpirationAge = false;
    private boolean myIsAutoUpdate = false;
    private boolean myIsExpired = false;

    public void setExpired(boolean v) {
        // onChange is dispatched only when the value actually changes.
        if (myIsExpired == v) return;
        myIsExpired = v;

        EventMessage event = new EventMessage("change", new Object());
        onChange.dispatch(event);
    }

    public boolean isExpired() {
        return myIsExpired;
    }

    private String myLastResponseProviderId;

    /**
     * Reads the cache entry on the main thread, then applies it on the location's thread.
     */
    private void update() {

        // The ids are captured on the calling thread before any posting, so the cache lookup uses
        // the location's state at call time.
        final String resolvedId = getResolvedId();
        final String providerId = myLocation.getProviderId("current");
        AndroidHost.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (myLocation == null) return;
                WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(resolvedId, "current", providerId, false);
                // When debug JSON is set, it replaces whatever the cache returned.
                if (myDebugJson != null) {
                    entity = new WeatherCacheEntity("debug", "debug", "debug");
                    entity.setJson(myDebugJson);
                }
                // A clone of the entry is handed to the location's thread instead of the instance
                // returned by the cache.
                final WeatherCacheEntity glEntity = entity != null ? (WeatherCacheEntity)entity.clone() : entity;

                myLocation.getThreadController().post(new Runnable() {
                    @Override
                    public void run() {
                        if (myIsDisposed) return;
                        JSONObject json = (glEntity != null) ? glEntity.getJson() : null;
                        // Remembers the provider id found under "provider"/"id" in the response.
                        myLastResponseProviderId = JsonUtil.getString(JsonUtil.getJSONObject(json, "provider"), "id");
                        weather.reflectJson(json);
                        RsError error = (glEntity != null) ? glEntity.getError() : null;
                        // A cached error is applied after the JSON is reflected and before apply()
                        // is called.
                        if (error != null) {
                            weather.setError(error.getCode(), error.getMessage());
                        }
                        weather.apply();

                        JSONObject linkJson = JsonUtil.getJSONObject(json, "link");
                        myWeatherLink.readJson(linkJson);
                        // Expiry is recomputed from the new update time before the change is
                        // announced.
                        updateExpired();

                        EventMessage event = new EventMessage("change", new Object());
                        onChange.dispatch(event);
                    }
                });
            }
        });
    }

    public void setAutoUpdate(final boolean autoUpdate) {
        // Only an actual change of the setting is posted to the updater; the runnable checks for
        // null because dispose() may already have released the updater.
        if (myIsAutoUpdate == autoUpdate) return;
        myIsAutoUpdate = autoUpdate;
        AndroidHost.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (myAutoUpdater == null) return;
                myAutoUpdater.run(autoUpdate);
            }
        });
    }

    public Weather getWeather() {
        return weather;
    }

    public boolean have() {
        return weather.have;
    }

    public String resolveProviderId() {
        return myLocation.resolveProviderId("current");
    }

    public WeatherLink getWeatherLink() {
        return myWeatherLink;
    }

    @Override
    public String toString() {
        return weather.toString();
    }

    public Date getUpdateTime() {
        return weather.updateTime.value;
    }

    private String getResolvedId() {
        return myLocation.getResolvedId();
    }

    public String getLastResponseProviderId() {
        return myLastResponseProviderId;
    }

    public WeatherUpdater getAutoUpdater() {
        return myAutoUpdater;
    }

    public void setDebugJson(JSONObject json) {
        // Passing null makes later updates read the cache again; either way weather is refreshed
        // at once.
        myDebugJson = json;
        update();
    }
}
