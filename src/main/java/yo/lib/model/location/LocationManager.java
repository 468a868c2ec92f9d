package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import androidx.annotation.MainThread;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.thread.ThreadController2;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherLoadFromCacheTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LocalLandscapeInfo;
import yo.lib.stage.landscape.photo.PhotoLandscape;

public class LocationManager {
    public EventDispatcher onChange = new EventDispatcher();

    private LocationManagerDelta myDelta;

    private EventListener onLastGeoLocationChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Geo location updates mark home as changed only while the feature is enabled, but
            // apply() runs either way to flush any pending delta.
            if (myIsGeoLocationEnabled) {
                LocationManagerDelta delta = requestDelta();
                delta.home = true;
            }
            LocationManager.this.apply();
        }
    };

    public static class RecentMoved extends Event {
        public int from;
        public int to;
        public RecentMoved(int from, int to) {
            super("change");
            this.from = from;
            this.to = to;
        }
    }

    public EventDispatcher onRecentMoved = new EventDispatcher();


    private boolean myIsMonitoringGeoLocation = false;
    public static final int MAX_RECENTS_SIZE = 30;

    private boolean myIsGeoLocationEnabled = false;
    private String myHomeId;
    private Context myContext;
    private GeoLocationMonitor myGeoLocationMonitor;
    private IpLocationInfo myIpLocationInfo;
    private String mySelectedId;
    private List<String> myRecentLocations = new ArrayList<String>();
    private Map<String, RecentLocation> myRecentLocationMap = new HashMap<String, LocationManager.RecentLocation>();
    private static final String LOG_TAG = "LocationManager";
    private ServerLocationInfoLoadTask myIpLocationDetectTask;
    private GeoLocationInfo myGeoLocationInfo;

    public LocationManager(Context context) {
        myContext = context;
        myGeoLocationInfo = new GeoLocationInfo();
    }

    public void dispose() {
        // Must run on the main thread. Unsubscribing comes before disposing the monitor so the
        // listener is not left attached to a dead monitor.
        if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) throw new RuntimeException("Not main thread");
        if (myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
            myIsMonitoringGeoLocation = false;
        }

        if (myGeoLocationMonitor != null) {
            myGeoLocationMonitor.dispose();
            myGeoLocationMonitor = null;

            // GeoLocationInfo is nulled only when a monitor existed; later calls that read it will
            // then fail.
            myGeoLocationInfo = null;
        }

        if (myIpLocationDetectTask != null) {
            myIpLocationDetectTask.cancel();
            myIpLocationDetectTask = null;
        }
    }

    public void setGeoLocationMonitor(GeoLocationMonitor geoLocationMonitor) {
        myGeoLocationMonitor = geoLocationMonitor;
    }

    static public String formatEarthCoordinate(double f) {
        // Locale.US forces a dot decimal separator; five decimals, e.g. 12.3456789 gives
        // "12.34568".
        return String.format(Locale.US, "%.5f", f);
    }

    public void start() {
        updateGeoLocationWatching();
    }

    private void updateGeoLocationWatching() {
        boolean enabled = myIsGeoLocationEnabled;
        // Subscribing and requestWatching run only on a real state change, so watching requests
        // stay balanced with releases.
        if (myIsMonitoringGeoLocation == enabled) {
            return;
        }
        
        myIsMonitoringGeoLocation = enabled;
        if (!myIsMonitoringGeoLocation) {
            myGeoLocationMonitor.onLastGeoLocationChange.remove(onLastGeoLocationChange);
            myGeoLocationMonitor.releaseWatching();
            return;
        }
        
        myGeoLocationMonitor.onLastGeoLocationChange.add(onLastGeoLocationChange);
        myGeoLocationMonitor.requestWatching();
    }

    private static class RecentLocation {
		boolean isFavorite;

        public RecentLocation(boolean isFavorite) {
            this.isFavorite = isFavorite;
        }

        public RecentLocation() {
        }
	}

    public synchronized void putToRecents(List<String> ids) {
        Log2.log(LOG_TAG, "putToRecents: %d", ids.size());
		// The ids are inserted at the head as favourites, ahead of existing entries. There is no
		// duplicate check, so an id already in the list appears twice, and nothing is purged or
		// marked in the delta.
		myRecentLocations.addAll(0, ids);
        for (String id: ids) {
            myRecentLocationMap.put(id, new RecentLocation(true));
        }
	}
	
	private void purgeOldRecents() {
        // Trims from the tail only while the list is longer than MAX_RECENTS_SIZE. The loop stops
        // at the first favourite found at the tail, so favourites are never purged and the list
        // can stay above the limit. Only the list entry is removed; the map entry for the id is
        // left in place.
        while (myRecentLocations.size() > MAX_RECENTS_SIZE) {
            String id = myRecentLocations.get(myRecentLocations.size() - 1);
            RecentLocation recent = myRecentLocationMap.get(id);
            // Every id in the list is expected to have a map entry; a missing one throws
            // NullPointerException here.
            if (recent.isFavorite) {
                break;
            }
            myRecentLocations.remove(myRecentLocations.size() - 1);
            Log2.log(LOG_TAG, "removeOldRecents: removing %s", id);
        }
    }

    @Nullable
    public synchronized String getRecentLocation() {
        if (myRecentLocations.isEmpty()) return null;

        return myRecentLocations.get(0);
    }

	public boolean isFavorite(String id) {
		return myRecentLocationMap.get(id).isFavorite;
	}

	public synchronized void clearRecents() {
        myRecentLocations.clear();
        myRecentLocationMap.clear();
        invalidate();
    }

    public synchronized String getSelectedId() {
        return mySelectedId;
    }

    public synchronized void selectLocation(String id) {
        selectLocation(id, false);
    }

	/**
	 * Selects location and adds it to the recents list unless skipRecents is set.
	 * @param id
	 */
	public synchronized void selectLocation(String id, boolean skipRecents) {
	    Log2.log(LOG_TAG, "selectLocation: id=%s, sr=%b", id, skipRecents);
		// Reselecting the current id is a no-op and produces no delta. The comparison uses the raw
		// id, so ID_HOME and the id it resolves to count as different selections.
		if (ObjectUtils.equal(mySelectedId, id)) return;

		mySelectedId = id;
		String resolvedId = resolveId(id);
		if (resolvedId != null && !skipRecents) {
            // The check uses the unresolved id. Home itself never enters recents; in release
            // builds the error is reported and its resolved id is added.
            if (Location.ID_HOME.equals(id)) {
                if (Log2.debug) throw new RuntimeException("Home location not allowed in recents");
                
                Log2.reportError("Home location not allowed in recents", ObjectUtils.formatStackTrace(Thread.currentThread().getStackTrace()));
            }
	        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
	        if (info == null) {
	            String error = "location info can NOT be null for recent " + resolvedId;
	            // In debug builds the bad state throws; in release builds it is only reported and
	            // the id is still added to recents.
	            if (Log2.debug) throw new RuntimeException(error);
	            
	            Log2.reportError(error, ObjectUtils.formatStackTrace(Thread.currentThread().getStackTrace()));
	        }
	        putToRecents(resolvedId);
			purgeOldRecents();
		}
		LocationManagerDelta delta = requestDelta();
		delta.selection = true;
	}

    private synchronized void putToRecents(String id) {
        Log2.log(LOG_TAG, "putToRecents: %s", id);
        if (TextUtils.isEmpty(id)) {
            if (Log2.debug) throw new RuntimeException("locationId can't be null or empty");
            Log2.error("locationId can't be null or empty");
        }
        if (Location.ID_HOME.equals(id)) {
            if (Log2.debug) throw new RuntimeException("Home location not allowed in recents");
            Log2.reportError("Home location not allowed in recents", ObjectUtils.formatStackTrace(Thread.currentThread().getStackTrace()));

            // In release builds, home is replaced by its resolved id so the literal ID_HOME is
            // never stored.
            id = resolveId(id);
        }

        int location = -1;
        boolean isNewLocation = !myRecentLocationMap.containsKey(id);
        if (!isNewLocation) {
            RecentLocation rl = myRecentLocationMap.get(id);
            if (rl.isFavorite) {
                // An id already marked favourite keeps its place; only non-favourites are moved
                // back to just after the favourites block.
                return;
            }
            myRecentLocations.remove(id);
        }
        location = findLastFavoriteLocationIndex();
        // Example: with favourites at indices 0 and 1, findLastFavoriteLocationIndex returns 1, so
        // the id is inserted at 2; with no favourites it goes to 0.
        int to = location >= 0 ? (location + 1) : 0;
        myRecentLocations.add(to, id);
        if (isNewLocation) {
            myRecentLocationMap.put(id, new RecentLocation());
        }
    }

    public synchronized void removeRecent(String id) {
        Log2.log("LocationManager", "removeRecent: %s", id);
        myRecentLocations.remove(id);
        myRecentLocationMap.remove(id);
        requestDelta().recents = true;
    }

    public synchronized void setFavoriteLocation(String id, boolean isFavorite) {
        Log2.log("LocationManager", "setFavoriteLocation: %s, %b", id, isFavorite);
        if (Location.ID_HOME.equals(id)) {
            throw new RuntimeException("Home location not allowed in favorites");
        }
        String locationId = resolveId(id);
        if (TextUtils.isEmpty(locationId)) {
            if (Log2.debug) throw new RuntimeException("locationId can't be null or empty");
            Log2.error("locationId can't be null or empty");
        }
        // The id must already be in recents; favouring an unknown id throws rather than adding it.
        if (!myRecentLocationMap.containsKey(locationId)) {
            throw new RuntimeException("unknown location id" + locationId);
        }
        RecentLocation rl = myRecentLocationMap.get(locationId);
        if (rl.isFavorite == isFavorite) {
            return;
        }

        rl.isFavorite = isFavorite;
        // The index is taken before removal, so from and to describe the move in list terms.
        // Example: from 5 to 2 when two favourites precede it after the flag change.
        int from = myRecentLocations.indexOf(locationId);
        myRecentLocations.remove(locationId);
        // Computed after rl.isFavorite is already updated and the id removed, so an item just made
        // favourite lands at the end of the favourites block and one just unfavourited lands right
        // after it.
        int target = findLastFavoriteLocationIndex();
        int to = target >= 0 ? (target + 1) : 0;
        myRecentLocations.add(to, locationId);

        // Listeners get the move synchronously on the calling thread, while the delta is only
        // delivered later through apply().
        onRecentMoved.dispatch(new RecentMoved(from, to));
        requestDelta().selection = true;
    }

    // Favorites are kept at the head of the list; returns the index of the last one, or -1.
    private int findLastFavoriteLocationIndex() {
        int location = -1;
        int n = myRecentLocations.size();
        for (int i = 0; i < n; i++) {
            String locationId = myRecentLocations.get(i);
            RecentLocation rl = myRecentLocationMap.get(locationId);
            if (!rl.isFavorite) {
                break;
            }

            location = i;
        }
        return location;
    }

    public synchronized void readRecentLocationsJson(JSONObject settingsJson) throws JSONException {
        readRecentLocationsJson(settingsJson, false);
    }

    public synchronized void readRecentLocationsJson(JSONObject settingsJson, boolean setAllFavorite) throws JSONException {
        if (settingsJson == null) return;

        JSONArray recents = JsonUtil.toJSONArray(settingsJson.get("location"));
        // At most MAX_RECENTS_SIZE entries are read; the rest of the saved array is ignored.
        int n = Math.min(recents.length(), MAX_RECENTS_SIZE);

		// The list is replaced but the map is not cleared, so entries from earlier reads stay in
		// the map.
		myRecentLocations = new ArrayList<String>();
        Log2.log(LOG_TAG, "readRecentLocationsJson: %d", n);

        for (int i = 0; i < n; i++) {
            Object ob = recents.get(i);
            // Non-object elements are reported and skipped rather than failing the whole read.
            if (!(ob instanceof JSONObject)) {
                Log2.reportError("LocationManager.readRecentLocationsJson()", "ob=" + ob);
                continue;
            }
            JSONObject o = recents.getJSONObject(i);
            String id = JsonUtil.getString(o, "id");
            boolean isFavorite = JsonUtil.getBoolean(o, "isFavorite", false);
            if (setAllFavorite) {
                isFavorite = true;
            }
            // Ids are normalized before storage so they match keys produced by resolveId.
            id = LocationUtil.normalizeId(id);
            myRecentLocations.add(id);
            myRecentLocationMap.put(id, new RecentLocation(isFavorite));
        }

        // The delta is stored back in myDelta; requestDelta already did this, so the assignment
        // changes nothing.
        myDelta = requestDelta();
        myDelta.all = true;
    }

    public synchronized void readFavoriteLocationsJson(JSONObject settingsJson) throws JSONException {
        if (settingsJson == null) return;

        // Home and selection are reset first, so a missing key leaves them null rather than stale.
        myHomeId = null;
        mySelectedId = null;

        myIsGeoLocationEnabled = JsonUtil.getBoolean(settingsJson, "geoLocationEnabled", false);

        JSONObject geoLocationJson = null;
        if (settingsJson.has("geoLocation")) {
            geoLocationJson = settingsJson.getJSONObject("geoLocation");
        }
        JSONObject lastGeoLocationJson = null;
        if (settingsJson.has("lastGeoLocation")) {
            lastGeoLocationJson = settingsJson.getJSONObject("lastGeoLocation");
        }
        // GeoLocationInfo is only touched when at least one of the two keys is present.
        if (geoLocationJson != null || lastGeoLocationJson != null) {
            myGeoLocationInfo.readJson(geoLocationJson, lastGeoLocationJson);
            myGeoLocationInfo.apply();
        }

        if (settingsJson.has("ipLocation")) {
            JSONObject ob = settingsJson.getJSONObject("ipLocation");
            if (myIpLocationInfo == null) {
                myIpLocationInfo = new IpLocationInfo();
            }
            myIpLocationInfo.readJson(ob);
        }

        String homeId = JsonUtil.getString(settingsJson, "homeLocationId");
        if (homeId != null) {
            // A home id without a loaded LocationInfo is dropped and logged, so home stays null.
            if (LocationInfoCollection.geti().get(homeId) == null) {
                Log2.severe("home not found in LocationInfoCollection, homeId=" + homeId);
            } else {
                setHomeId(homeId);
            }
        }

        String selectedId = JsonUtil.getString(settingsJson, "selectedId");
        if (selectedId != null) {
            // Existence is checked on the resolved id, but the raw id is stored, so ID_HOME is
            // kept symbolic.
            String resolvedId = resolveId(selectedId);
            if (LocationInfoCollection.geti().get(resolvedId) == null) {
                Log2.severe("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedId);
                // Falls back to the home id restored above, which may itself be null.
                mySelectedId = myHomeId;
            } else {
                mySelectedId = selectedId;
            }
        }
        
        myDelta = requestDelta();
        myDelta.all = true;
    }

    public synchronized void writeRecentLocationsJson(JSONObject json) {
        Log2.log(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
        JSONArray recents = new JSONArray();
        JsonUtil.putArray(json, "location", recents);
        for (int i = 0; i < myRecentLocations.size(); i++) {
            String id = myRecentLocations.get(i);
            RecentLocation rl = myRecentLocationMap.get(id);
            LocationInfo info = LocationInfoCollection.geti().get(id);
            // Every recent id must have a LocationInfo loaded; a missing one throws and aborts the
            // write.
            if (info == null) throw new RuntimeException("location info is null for " + id);
            JSONObject o = new JSONObject();
            JsonUtil.putString(o, "id", id);
            // Only true is written; on reading, a missing key defaults to false.
            if (rl.isFavorite) {
            	JsonUtil.putBoolean(o, "isFavorite", true);
            }
            try {
                recents.put(recents.length(), o);
            } catch (JSONException e) {
            }
        }
    }

    public synchronized void writeFavoriteLocationsJson(JSONObject json) {
        JsonUtil.putBoolean(json, "geoLocationEnabled", myIsGeoLocationEnabled);

        JsonUtil.putString(json, "homeLocationId", myHomeId);
        JsonUtil.putString(json, "selectedId", mySelectedId);

        JSONObject geoLocationJson = new JSONObject();
        myGeoLocationInfo.writeJson(geoLocationJson);
        JsonUtil.putObject2(json, "geoLocation", geoLocationJson);

        if (myIpLocationInfo != null) {
            JSONObject ob = new JSONObject();
            myIpLocationInfo.writeJson(ob);
            JsonUtil.putObject2(json, "ipLocation", ob);
        }
    }

    public synchronized GeoLocationInfo getGeoLocationInfo() {
        return myGeoLocationInfo;
    }

    public synchronized IpLocationInfo getIpLocationInfo() {
        return myIpLocationInfo;
    }

    /**
     * Resolves given location id to the server id.
     * @return for the home id: last geo location id (if enabled), home id, ip location id, else the default id (2640729)
     */
    public synchronized String resolveId(String id) {
        if (id == null) {
            return null;
        }
        if (Location.ID_HOME.equals(id)) {
            if (myIsGeoLocationEnabled) {
                String lastGeoLocationId = myGeoLocationInfo.getLocationId();
                if (lastGeoLocationId != null) return lastGeoLocationId;
            }
			if (myHomeId != null) return myHomeId;
            // If IP info exists but holds no id, this returns that null without reaching the
            // fallback.
            if (myIpLocationInfo != null) return myIpLocationInfo.getLocationId();
            return "2640729";
        }
        return LocationUtil.normalizeId(id);
    }
    
    /**
     * Resolves home location id. 
     * @return last geo location, home location, ip location, default id
     */
    public synchronized String resolveHomeId() {
        return resolveId(Location.ID_HOME);
    }

    public synchronized String getHomeId() {
        return myHomeId;
    }

    public synchronized void setHomeId(String homeId) {
        setHomeId(homeId, false);
    }

    public synchronized void setHomeId(String newId, boolean expandVariables) {
        if (ObjectUtils.equal(myHomeId, newId)) {
            return;
        }

        if (newId == null) {
            Log2.severe("setHomeId(), myHomeId is null");
        }
        String oldId = myHomeId;
        myHomeId = newId;
        // The previous home is pushed into recents only when replacing one non-null home with
        // another; clearing home or setting the first home adds nothing.
        if (newId != null && oldId != null) {
        	putToRecents(oldId);
        }
		LocationManagerDelta delta = requestDelta();
		delta.home = true;
    }

	public synchronized String getLastGeoLocationId() {
		return myGeoLocationInfo.getLocationId();
	}

    public void setGeoLocationEnabled(boolean enabled) {
        // The flag and delta change under the lock; the monitor is updated outside it so listener
        // registration does not run while holding this object.
        synchronized (this) {
            if (myIsGeoLocationEnabled == enabled) return;
        
            myIsGeoLocationEnabled = enabled;

            LocationManagerDelta delta = requestDelta();
            delta.home = true;
        }

        // Requires a monitor to have been set via setGeoLocationMonitor whenever the monitoring
        // state actually changes.
        updateGeoLocationWatching();
    }

    public synchronized boolean isGeoLocationEnabled() {
        return myIsGeoLocationEnabled;
    }

    /**
     * Takes and clears the pending delta under the lock, so each set of changes is dispatched
     * once. The dispatch is always posted to the main thread, even when called there. Returns
     * false when nothing changed.
     */
    public boolean apply() {
        LocationManagerDelta delta = null;
        ThreadController2 threadController = AndroidHost.geti().mainThreadController;
        synchronized (this) {
            if (myDelta == null) return false;
            
            delta = myDelta;
            myDelta = null;
        }

        final LocationManagerDelta finalDelta = delta;
        threadController.post(new Runnable() {
            public void run() {
                dispatchOnChange(finalDelta);
            }
        });
        
        return true;
    }

    private void dispatchOnChange(LocationManagerDelta delta) {
        EventMessage m = new EventMessage("change", delta);
        onChange.dispatch(m);
    }

    public void addFirstAutoDetectedLocation(LocationInfo info) {
        String newId = null;
        if (info != null) {
            info.setIsAutoDetected(true);
            newId = info.getId();
            info.setLandscapeId("com.yowindow.village");
        }
        selectLocation(Location.ID_HOME, true);
        setHomeId(newId);
    }

    public void selectHomeLocation(LocationInfo info) {
        String locationId = info.getId();
        selectLocation(Location.ID_HOME, true);
        setHomeId(locationId);
    }

    public synchronized LocationManagerDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LocationManagerDelta();
        }
        return myDelta;
    }

    public synchronized void invalidate() {
        LocationManagerDelta delta = requestDelta();
        delta.all = true;
    }

    public GeoLocationMonitor getGeoLocationMonitor() {
        return myGeoLocationMonitor;
    }

    public synchronized boolean hasRecent(String id) {
        int i = myRecentLocations.indexOf(id);
        return i != -1;
    }

    public String getProviderId(String locationId, String requestType) {
        String resolvedId = resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if (info == null) {
            return null;
        }

        // For home, a station-backed current request uses the station's provider before the geo
        // override is considered.
        if (ObjectUtils.equal(locationId, Location.ID_HOME)) {
            if ("current".equals(requestType) && info.getStationInfo() != null) {
                return info.getCurrentProviderId();
            }
            if (myIsGeoLocationEnabled) {
                String out = myGeoLocationInfo.getProviderId(requestType);
                if (out != null) {
                    return out;
                }
            }
        }

        // A location matching the last geo location id uses the geo-specific provider even when
        // not addressed as home.
        if (myGeoLocationInfo != null && ObjectUtils.equal(locationId, myGeoLocationInfo.getLocationId())) {
            String out = myGeoLocationInfo.getProviderId(requestType);
            if (out != null) {
                return out;
            }
        }

        String out = info.getProviderId(requestType);
        if (out != null) {
            return out;
        }

        // Falls back to the global provider, which may be null.
        return WeatherManager.geti().getProviderId(requestType);
    }

    public String resolveProviderId(String locationId, String requestType) {
        String resolvedId = resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);

        String out = getProviderId(locationId, requestType);
        if (out != null) {
            return out;
        }

        out = WeatherManager.geti().getProviderId(requestType);
        if (out != null) {
            return out;
        }

        // Reached only when both earlier lookups return null. info must be non-null here or this
        // throws.
        out = info.getServerInfo().getProviderId(requestType);
        if (out != null) {
            return out;
        }

        if ("forecast".equals(requestType) && info.isUsa()) {
            out = WeatherManager.geti().getUsaForecastProviderId();
            if (out != null) {
                return out;
            }
        }

        out = WeatherManager.geti().resolveProviderId(requestType);

        return out;
    }

    public String resolveDefaultProviderId(String locationId, String requestType) {
        String resolvedId = resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);

        String out = null;
        // The location's own provider is only preferred for home while geo location is enabled.
        if (Location.ID_HOME.equals(locationId) && myIsGeoLocationEnabled) {
            out = info.getProviderId(requestType);
        }
        if (out != null) {
            return out;
        }

        out = WeatherManager.geti().getProviderId(requestType);
        if (out != null) {
            return out;
        }

        out = info.getServerInfo().getProviderId(requestType);
        if (out != null) {
            return out;
        }

        // Unlike resolveProviderId, this USA fallback applies to every request type.
        if (info.isUsa()) {
            out = WeatherManager.geti().getUsaForecastProviderId();
            if (out != null) {
                return out;
            }
        }

        out = WeatherManager.geti().resolveProviderId(requestType);

        return out;
    }

    public WeatherRequest createWeatherRequest(String locationId, String requestType) {
        // Null input gives null. Request types other than "current" and "forecast" throw.
        if (locationId == null || requestType == null) {
            return null;
        }

        if ("current".equals(requestType)) {
            return createCurrentLoadRequest(locationId);
        }
        else if ("forecast".equals(requestType)) {
            return createForecastLoadRequest(locationId);
        }
        else {
            throw new RuntimeException("Unexpected request=" + requestType);
        }
    }

    private WeatherRequest createCurrentLoadRequest(String locationId) {
        String resolvedId = resolveId(locationId);
        WeatherRequest request = new WeatherRequest(resolvedId, "current");
        request.params = new HashMap<String, String>();
        request.providerId = getProviderId(locationId, "current");
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        if (info != null) {
            StationInfo sinfo = info.getStationInfo();
            request.stationId = sinfo != null ? sinfo.getId() : null;
            String icao = info.getIcao();
            if (icao != null) {
                request.params.put("icao", icao);
            }
        }
        return request;
    }

    private WeatherRequest createForecastLoadRequest(String locationId) {
        String resolvedId = resolveId(locationId);
        WeatherRequest request = new WeatherRequest(resolvedId, "forecast");
        request.providerId = getProviderId(locationId, "forecast");
        return request;
    }

    public void updateWeatherFromCache(String locationId, String requestType, final String stamp) {
        final WeatherRequest r = createWeatherRequest(locationId, requestType);
        final WeatherLoadFromCacheTask cacheLoadTask = new WeatherLoadFromCacheTask(r);
        cacheLoadTask.onFinishCallback = new Task.FinishCallback() {
            @Override
            public void onFinish(TaskEvent e) {
                WeatherCacheEntity e2 = cacheLoadTask.getEntity();
                if (e2 != null && !e2.isExpired()) {
                    return;
                }
            }

        };
        cacheLoadTask.start();
    }

    public ServerLocationInfoLoadTask startIpLocationDetectTask() {
        if (myIpLocationInfo != null) {
            // Only one detection per lifetime: a second start after IP info is known throws.
            throw new IllegalStateException("myIpLocactionInfo is already known");
        }

        ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
        myIpLocationDetectTask = new ServerLocationInfoLoadTask(request, this);
        myIpLocationDetectTask.onFinishSignal.add(onIpLocationDetectFinish);
        myIpLocationDetectTask.start();

        return myIpLocationDetectTask;
    }

    public boolean isIpLocationDetectTaskPending() {
        return myIpLocationDetectTask != null && myIpLocationDetectTask.isRunning();
    }

    private EventListener onIpLocationDetectFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Unsubscribes and clears the task reference first, so an error result still leaves no
            // pending task.
            ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)((TaskEvent)e).getTask();
            task.onFinishSignal.remove(onIpLocationDetectFinish);
            myIpLocationDetectTask = null;
            
            LocationInfo info = task.getInfo();
            if (task.getError() != null) {
                Log2.severe("ipLocationDetect task error..." + "\n" + task.getError() + ", url=" + task.getUrl());
                return;
            }
            
            if (myIpLocationInfo != null) {
                // A result arriving after IP info was set some other way is treated as a fatal
                // state error.
                throw new IllegalStateException("IpLocation is not null, log...\n" + Log2.getLogText());
            }

            myIpLocationInfo = new IpLocationInfo();
            myIpLocationInfo.setLocationId(info.getServerInfo().getId());
            Log2.info("ip location detected...\n" + info);
            info.setLandscapeId("com.yowindow.village");
            info.setIsAutoDetected(true);
            info.apply();
            invalidate();
        }

    };

    public synchronized List<String> getRecentLocations() {
        // Returns the live list, not a copy, so callers see later changes and can mutate it
        // without the lock.
        return myRecentLocations;
    }

    public ServerLocationInfoLoadTask getIpLocationDetectTask() {
        return myIpLocationDetectTask;
    }

    @MainThread
    public String[] findLandscapesThatRequireNotification(String locationId) {
        if (locationId == null) return new String[0];
        // The null check returns before the thread check, so a null id is accepted from any
        // thread.
        if (AndroidHost.geti().mainThreadController.getThread() != Thread.currentThread()) throw new RuntimeException("Main thread required");
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        // The location must be loaded; a missing LocationInfo throws here.
        ServerLocationInfo.LandscapeItem[] items = info.getServerInfo().getLandscapeItems();
        if (items == null || items.length == 0) return new String[0];

        ArrayList<String> names = new ArrayList<String>();
        int n = items.length;
        for (int i = 0; i < n; i++) {
            ServerLocationInfo.LandscapeItem item = items[i];
            String landscapeId = PhotoLandscape.composeRemoteLandscapeId(item.shortId);
            LandscapeInfo linfo = LandscapeInfoCollection.geti().get(landscapeId);
            if (linfo == null) continue;
            LocalLandscapeInfo llinfo = linfo.getLocalInfo();
            if (llinfo == null) continue;
            // Landscapes not yet present locally, or already notified, are excluded.
            if (llinfo.isNotified()) continue;
            names.add(item.shortId);
        }
        String[] namesStr = names.toArray(new String[names.size()]);
        return namesStr;
    }

    @MainThread
    public void markAllLandscapesNotified(String locationId) {
        if (locationId == null) {
            return;
        }
        if (AndroidHost.geti().mainThreadController.getThread() != Thread.currentThread()) throw new RuntimeException("Main thread required");
        LocationInfo info = LocationInfoCollection.geti().get(locationId);
        ServerLocationInfo.LandscapeItem[] items = info.getServerInfo().getLandscapeItems();
        if (items == null || items.length == 0) return;
        boolean dirty = false;

        for (ServerLocationInfo.LandscapeItem item: items) {
            String landscapeId = PhotoLandscape.composeRemoteLandscapeId(item.shortId);
            LandscapeInfo linfo = LandscapeInfoCollection.geti().get(landscapeId);
            if (linfo == null) continue;
            LocalLandscapeInfo llinfo = linfo.getLocalInfo();
            if (llinfo == null) continue;
            if (llinfo.isNotified()) continue;
            llinfo.setNotified(true);
            dirty = true;
        }

        // A single change event is sent for all flags set, and only when at least one changed.
        if (dirty) {
            LandscapeInfoCollection.geti().dispatchLocalChange();
        }
    }

    public boolean isAndroidGeoLocationEnabled() {
        // API 19+ reads LOCATION_MODE; if the setting is missing, modeOff stays true and this
        // reports disabled.
        if (Build.VERSION.SDK_INT >= 19) {
            boolean modeOff = true;
            try {
                modeOff = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE) == Settings.Secure.LOCATION_MODE_OFF;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return !modeOff;
        }
        else {
            String allowedProviders = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            // Older APIs count location as on when any provider is listed as allowed.
            return !TextUtils.isEmpty(allowedProviders);
        }
    }

}
