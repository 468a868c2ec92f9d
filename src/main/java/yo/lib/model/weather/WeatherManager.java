/*
 * Keeps one shared registry of the weather tasks that are loading, the chosen current, forecast
 * and USA forecast providers, and the weather cache. A WeatherTask registers itself through
 * onWeatherTaskLaunch and is removed by handleWeatherTaskFinish, so launch must come before finish
 * or an "index not found" error is logged. Between those two calls, findWeatherTask lets a new
 * task with the same location, request and provider find and join the running one. Provider
 * setters and task launches update state under the instance monitor, then dispatch their events
 * after the lock is released. Static lookups map provider ids to display names, and null ids fall
 * back to the default providers.
 */
package yo.lib.model.weather;

import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventSource;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskLaunchEvent;
import rs.lib.util.ObjectUtils;

import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager extends EventSource {
    public EventDispatcher onNewTask;
    public EventDispatcher onProviderChange;
    public EventDispatcher onWeatherTaskFinish;
    private static final String LOG_TAG = "WeatherManager";
    public static final String CURRENT_PROVIDER_DEFAULT = "metar";
    public static final String FORECAST_PROVIDER_DEFAULT = "yrno";
    /**
     * Holds the same six ids as CURRENT_PROVIDERS in a different order, and "metar" is first in
     * both arrays.
     */
    public static final String[] DEBUG_CURRENT_PROVIDERS = {"metar", "yrno", "foreca-nowcasting", "foreca", "wunderground", "owm"};
    public static final String[] CURRENT_PROVIDERS = {"metar", "foreca-nowcasting", "yrno", "wunderground", "foreca", "owm"};
    public static final String[] DEBUG_FORECAST_PROVIDERS = {"yrno", "foreca", "owm"};
    public static final String[] FORECAST_PROVIDERS = {"yrno", "foreca", "owm"};
    /**
     * Holds the tasks between launch and finish, guarded by this; a lookup returns the first match
     * in launch order.
     */
    private List<WeatherTask> myTaskPool;
    /**
     * Created lazily by geti(), and the constructor refuses to build a second instance once this
     * is set.
     */
    private static WeatherManager ourInstance = null;
    private WeatherCache myCache;
    public boolean desktopEdition = false;
    /**
     * Null means no explicit choice; resolveCurrentProviderId substitutes "metar", while
     * getCurrentProviderId returns the null as is.
     */
    private String myCurrentProviderId;
    private String myForecastProviderId;
    /**
     * Unlike the other two provider ids this starts non-null, and it has no resolve method or
     * default fallback.
     */
    private String myUsaForecastProviderId = "nws";
    /**
     * Built on the first call to getShortProviderName and reused afterwards.
     */
    private static HashMap<String, String> ourProviderIdToShortName;
    private static HashMap<String, String> ourProviderIdToName;

    /**
     * The task is added under the lock, but the launch event is dispatched after the lock is
     * released, so listeners run without holding the manager's monitor.
     */
    public void onWeatherTaskLaunch(WeatherTask task) {
        synchronized (this) {
            this.myTaskPool.add(task);
        }
        TaskLaunchEvent e = new TaskLaunchEvent(task);
        this.onNewTask.dispatch(e);
    }

    /**
     * Removes the task from the pool, then forwards the finish event to onWeatherTaskFinish unless
     * the task was cancelled, so listeners never hear about cancelled tasks; tasks that failed are
     * logged and still forwarded.
     */
    public void handleWeatherTaskFinish(TaskEvent event) {
        WeatherTask task = (WeatherTask) event.getTask();
        // Running off the main thread only logs a warning; the rest of the method still runs.
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Log2.logWarning("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread());
        }
        synchronized (this) {
            int i = this.myTaskPool.indexOf(task);
            if (i != -1) {
                this.myTaskPool.remove(i);
            } else {
                Log2.logError("WeatherManager.onWeatherTaskFinish(), index not found");
            }

            // Returning here leaves the synchronized block, so the lock is released and no event
            // is dispatched.
            if (task.isCancelled()) {
                return;
            }

            if (task.getError() != null) {
                Log2.logError("WeatherManager.onWeatherTaskFinish(), error...\n" + task.getError());
            }
        }
        this.onWeatherTaskFinish.dispatch(event);
    }

    /**
     * Passing a null provider matches a task for any provider, so isLoading("x", "current") is
     * true whether the running task loads "metar" or "yrno".
     */
    public WeatherTask findWeatherTask(String locationId, String requestId) {
        return this.findWeatherTask(locationId, requestId, null);
    }

    /**
     * Scans the pool in order and throws if a registered task has no request or no location id; a
     * non-null providerId must equal the request's provider exactly.
     */
    public synchronized WeatherTask findWeatherTask(String locationId, String requestId, String providerId) {
        Iterator<WeatherTask> iterator = this.myTaskPool.iterator();

        while (iterator.hasNext()) {
            WeatherTask task = iterator.next();
            WeatherRequest r = task.getRequest();
            if (r == null) {
                throw new RuntimeException("request is null, task=" + task);
            }

            if (r.locationId == null) {
                throw new RuntimeException("request is null, task=" + task + ", request=" + r);
            }

            if (r.locationId.equals(locationId) && r.requestId.equals(requestId) && (providerId == null || providerId.equals(r.providerId))) {
                return task;
            }
        }

        return null;
    }

    /**
     * True only while a matching task sits in the pool, that is, between onWeatherTaskLaunch and
     * handleWeatherTaskFinish.
     */
    public boolean isLoading(String locationId, String requestId) {
        return this.findWeatherTask(locationId, requestId) != null;
    }

    public synchronized WeatherCache getCache() {
        return this.myCache;
    }

    /**
     * Setting the value it already holds is a no-op with no event; a real change is stored under
     * the lock and announced afterwards as PROVIDER_CHANGE.
     */
    public void setCurrentProviderId(String value) {
        synchronized (this) {
            if (ObjectUtils.equal(this.myCurrentProviderId, value)) {
                return;
            }
            this.myCurrentProviderId = value;
        }
        WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
        this.onProviderChange.dispatch(e);
    }

    public synchronized String getCurrentProviderId() {
        return this.myCurrentProviderId;
    }

    public synchronized String resolveCurrentProviderId() {
        return this.myCurrentProviderId == null ? "metar" : this.myCurrentProviderId;
    }

    public void setForecastProviderId(String value) {
        synchronized (this) {
            if (ObjectUtils.equal(this.myForecastProviderId, value)) {
                return;
            }
            this.myForecastProviderId = value;
        }
        WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
        this.onProviderChange.dispatch(e);
    }

    /**
     * Maps "current" to the current provider and "forecast" to the forecast provider; any other
     * id, including "*", gives null, and the USA forecast provider is never returned here.
     */
    public synchronized String getProviderId(String requestId) {
        return ObjectUtils.equal(requestId, "current") ? this.getCurrentProviderId() : (ObjectUtils.equal(requestId, "forecast") ? this.getForecastProviderId() : null);
    }

    /**
     * Same mapping as getProviderId, but null choices come back as defaults, for example
     * "forecast" with no choice set gives "yrno".
     */
    public synchronized String resolveProviderId(String requestId) {
        return ObjectUtils.equal(requestId, "current") ? this.resolveCurrentProviderId() : (ObjectUtils.equal(requestId, "forecast") ? this.resolveForecastProviderId() : null);
    }

    public synchronized String getForecastProviderId() {
        return this.myForecastProviderId;
    }

    public synchronized String resolveForecastProviderId() {
        return this.myForecastProviderId == null ? "yrno" : this.myForecastProviderId;
    }

    public void setUsaForecastProviderId(String providerId) {
        synchronized (this) {
            if (ObjectUtils.equal(this.myUsaForecastProviderId, providerId)) {
                return;
            }
            this.myUsaForecastProviderId = providerId;
        }
        WeatherManagerEvent e = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
        this.onProviderChange.dispatch(e);
    }

    public synchronized String getUsaForecastProviderId() {
        return this.myUsaForecastProviderId;
    }

    /**
     * A null id is shown as the name of the default current provider, "metar".
     */
    public static String getCurrentProviderName(String id) {
        return id == null ? getProviderName("metar") : getProviderName(id);
    }

    public static String getForecastProviderName(String id) {
        return id == null ? getProviderName("yrno") : getProviderName(id);
    }

    /**
     * Only "owm" and "nws" have short names; every other id falls back to getProviderName, which
     * may return null for ids it does not know.
     */
    public static String getShortProviderName(String id) {
        if (ourProviderIdToShortName == null) {
            ourProviderIdToShortName = new HashMap();
            ourProviderIdToShortName.put("owm", "OWM");
            ourProviderIdToShortName.put("nws", "NWS");
        }

        String shortName = ourProviderIdToShortName.get(id);
        return shortName == null ? getProviderName(id) : shortName;
    }

    /**
     * The empty id stands for the default provider and gets a translated label; a null or unknown
     * id returns null from the map.
     */
    public static String getProviderName(String id) {
        if ("".equals(id)) {
            return RsLocale.translate("Default");
        } else {
            if (ourProviderIdToName == null) {
                ourProviderIdToName = new HashMap();
                ourProviderIdToName.put("metar", "METAR");
                ourProviderIdToName.put("yrno", "met.no");
                ourProviderIdToName.put("owm", "Open Weather Map");
                ourProviderIdToName.put("nws", "National Weather Service");
                ourProviderIdToName.put("wunderground", "Weather Underground");
                ourProviderIdToName.put("foreca", "Foreca");
                ourProviderIdToName.put("foreca-nowcasting", "Nowcasting");
            }

            return ourProviderIdToName.get(id);
        }
    }

    /**
     * Synchronized, so concurrent first calls cannot create two instances and trip the
     * constructor's guard.
     */
    public static synchronized WeatherManager geti() {
        if (ourInstance == null) {
            ourInstance = new WeatherManager();
        }

        return ourInstance;
    }

    private WeatherManager() {
        if (ourInstance != null) {
            throw new Error("Singleton can only be accessed through Singleton.getInstance()");
        }
        this.myTaskPool = new ArrayList();
        this.myCache = new WeatherCache();
        this.onNewTask = new EventDispatcher();
        this.onProviderChange = new EventDispatcher();
        this.onWeatherTaskFinish = new EventDispatcher();
    }
}
