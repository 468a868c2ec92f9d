/*
 * Keeps weather JSON entities in memory, keyed by location, request and provider, and writes
 * changed ones to a database in the background. Finished weather load tasks feed update(), which
 * stores the response or the error and refreshes the location's server info and a global GMT
 * correction. It then flags the entity as updated, invalidates the cache and dispatches a change
 * event. Validation calls save(), which purges old entries, collects the flagged entities and runs
 * at most one SaveTask at a time. A save requested while another is running is deferred and
 * started again from the finish listener.
 */
package yo.lib.model.weather.cache;

import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.UiThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.data.DataCache;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.BackgroundTask;
import rs.lib.task.Task;
import rs.lib.time.DateUtils;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherRequest;

/**
 * The data map is a ConcurrentHashMap, but the methods that read or change it directly check that
 * they run on the main thread first.
 */
public class WeatherCache extends DataCache<Map<String, WeatherCacheEntity>> {

	/**
	 * Supplies the set of location ids in use for purge(); when no provider is set, purge() logs a
	 * warning and removes nothing.
	 */
	public static abstract class UsedLocationIdsProvider {
		public abstract Set<String> provideUsedLocationIds();
	}

	private static final String LOG_TAG = "WeatherCache";
	/**
	 * 24L*3600*1000 is 86,400,000 ms, one day. It applies to every request id that does not start
	 * with "forecast", and purge() compares it against the successful download time.
	 */
	private static long CURRENT_WEATHER_EXPIRATION_MS = 24L*3600*1000L;
	/**
	 * Three days, 259,200,000 ms, for request ids that start with "forecast".
	 */
	private static long FORECAST_WEATHER_EXPIRATION_MS = 3*24L*3600*1000L;
	/**
	 * Set when save() is called while a save task is running. The finish listener consumes it and
	 * starts one more save, so any number of requests made during one save turn into a single
	 * follow-up save.
	 */
	private boolean myIsSavePending;
	private Task myRunningSaveTask;
	public UsedLocationIdsProvider usedLocationIdsProvider;


	/**
	 * Runs when a save task finishes. It detaches itself and clears myRunningSaveTask before
	 * checking the pending flag, so a later save() sees that no save is running. The follow-up
	 * save collects entities without calling purge() first.
	 */
	private EventListener onSaveTaskFinish = new EventListener() {
		@Override
		@MainThread
		public void onEvent(Event event) {
			long dt = System.currentTimeMillis() - myRunningSaveTask.getStartMs();
			log("onEvent: save complete, time=" + dt + " ms");
			myRunningSaveTask.onFinishSignal.remove(onSaveTaskFinish);
			myRunningSaveTask = null;
			if (!myIsSavePending) {
				return;
			}
			myIsSavePending = false;
			log("restarting save task ...");
			// getEntitiesForSaving() picks up only the entities flagged since the previous
			// collection, that is, those changed while the last save was running.
			myRunningSaveTask = new SaveTask(getEntitiesForSaving());
			myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
			try {
				myRunningSaveTask.start();
			}
			catch (OutOfMemoryError e) {
				Log2.error("WeatherCache, myRunningSaveTask.start(), OutOfMemory");
			}
		}
	};

	public EventDispatcher onWeatherChange = new EventDispatcher();

	private String path = null;

	public WeatherCache() {
		super(new ConcurrentHashMap<String, WeatherCacheEntity>());
	}

	@Override
	@MainThread
	protected void doValidate() {
		log("doValidate");
		// Persisting right after the base validation means every invalidate() in this class
		// eventually ends in a database save.
		super.doValidate();
		save();
	}

	@MainThread
	private void save() {
		log("save");
		if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		// Only one SaveTask may run at a time; a later request is recorded here and handled by
		// onSaveTaskFinish.
		if (myRunningSaveTask != null) {
			log("save: Attemt to save while saving");
			myIsSavePending = true;
			return;
		}
		// Purging first removes expired entries from the map, so they are not collected for
		// saving; their database rows are deleted on a separate background task.
		purge();
		myRunningSaveTask = new SaveTask(getEntitiesForSaving());
		myRunningSaveTask.onFinishSignal.add(onSaveTaskFinish);
		try {
			myRunningSaveTask.start();
		}
		catch (OutOfMemoryError e) {
			// out of memory on start is ignored here
		}
	}

	/**
	 * Builds the list from entries whose updated flag is set and clears each flag as it goes, so
	 * each change is collected once. For example, with 5 entries of which 2 are flagged, it
	 * returns 2 entities and all 5 end up unflagged.
	 */
	private List<WeatherCacheEntity> getEntitiesForSaving() {
		Map<String, WeatherCacheEntity> map = getData();
		List<WeatherCacheEntity> list = new ArrayList<WeatherCacheEntity>(map.size());
		for(String key : map.keySet()) {
			WeatherCacheEntity entity = map.get(key);
			if (entity.isUpdated()) {
				list.add(map.get(key));
				entity.setUpdated(false);
			}
		}
		log("getUpdatedEntities: total=%d, updated=%d", map.size(), list.size());
		return list;
	}


	public void update(WeatherLoadTask task) {
		if (Log2.verbose) Log2.trace("WeatherManager.update()");
		log("update: %s", task);
		// A cancelled task is dropped before the thread check, leaving the cache untouched.
		if (task.isCancelled()) return;
		if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		WeatherRequest request = task.getRequest();
		String locationId = request.locationId;
		String requestId = request.requestId;
		String providerId = request.providerId;
		JSONObject response = task.getJson();
		// The provider id reported by the server, read from the "weather/provider" node, which may
		// differ from the one requested.
		String gotProviderId = JsonUtil.getString(JsonUtil.getJSONObject(response, "weather/provider"), "id");
		StationInfo stationInfo = null;
		// Station info is only read from "current" responses; for any other request it stays null.
		if (ObjectUtils.equal(requestId, "current")) {
			JSONObject stationJson = JsonUtil.getJSONObject(response, "weather/station");
			stationInfo = StationInfo.fromJson(stationJson);
		}

		if (Log2.verbose) Log2.trace("WeatherManager.update(), locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId);
		if (task.isSuccess()) {
			updateServerLocationInfo(request, response, gotProviderId, stationInfo);
		}

		// The GMT correction is attempted for every "current" response, even a failed one;
		// updateLocalGmtCorrection returns early when there is no response or no parsable
		// serverTime.
		if (ObjectUtils.equal(requestId, "current")) {
			updateLocalGmtCorrection(response);
		}

		Date gmt = DateUtils.getNow();

		RsError error = task.getError();
		WeatherCacheEntity weatherEntity;
		// On error, the entity is fetched or created and keeps its previous JSON; only the error
		// is set. It then goes through the shared tail below (download time, station, updated
		// flag, event).
		if (error != null) {
			weatherEntity = getEntity(locationId, requestId, providerId, true);
			weatherEntity.setError(error);
		}
		else {
			if (response == null) {
				String message = "url=" + task.getUrl() + ", error=" + error + ", task.cancelled=" + task.isCancelled();
				if (Log2.debug) {
					throw new RuntimeException("WeatherCache.update(), response is null\n" + message);
				}
				else {
					Log2.severeWithDetails("WeatherCache.update(), response is null", message);
				}
			}
			JSONObject weatherNode = JsonUtil.getJSONObject(response, "weather");
			// When the "weather" node is missing and debug is off, the method logs and returns
			// without changing any entity or sending an event.
			if (weatherNode == null) {
				String message = "weather is null, response...\n" + response + ", response.data..." + task.debugGetData() + "\nurl=" + task.getUrl();
				if (Log2.debug) {
					throw new RuntimeException(message);
				}
				else {
					Log2.severe(message);
					return;
				}
			}

			// Debug-only check of forecast intervals. Any cloud value outside clear, fair,
			// partlyCloudy, mostlyCloudy and overcast throws, and so does any precipitation
			// intensity outside unknown, heavy, regular and light.
			if (Log2.debug && requestId == "forecast") {
				JSONObject intervalsNode = JsonUtil.getJSONObject(weatherNode, "intervals", false);
				JSONArray intervals = JsonUtil.getJSONArray(intervalsNode, "interval", false);
				if (intervals != null) {
					int count = intervals.length();
					for (int i = 0; i < count; i++) {
						JSONObject item;
						try {
							item = (JSONObject) intervals.get(i);
						} catch (JSONException e) {
							Log2.logException(e);
							// A non-object interval ends the check, so the remaining intervals are
							// not validated.
							break;
						}
						String cloudsLabel = JsonUtil.getString(JsonUtil.getJSONObject(item, "sky/clouds", false), "value");
						if (cloudsLabel != null
								&& !ObjectUtils.equal(cloudsLabel, "clear")
								&& !ObjectUtils.equal(cloudsLabel, "fair")
								&& !ObjectUtils.equal(cloudsLabel, "partlyCloudy")
								&& !ObjectUtils.equal(cloudsLabel, "mostlyCloudy")
								&& !ObjectUtils.equal(cloudsLabel, "overcast")) {
							throw new RuntimeException("unexpected cloud value, value=\"" + cloudsLabel + "\"\nurl=" + task.getUrl());
						}
						JSONObject precipitationNode = JsonUtil.getJSONObject(item, "sky/precipitation", false);
						if (precipitationNode != null) {
							String precipitationLabel = JsonUtil.getString(precipitationNode, "intensity");
							if (precipitationLabel != null
									&& !ObjectUtils.equal(precipitationLabel, "unknown")
									&& !ObjectUtils.equal(precipitationLabel, "heavy")
									&& !ObjectUtils.equal(precipitationLabel, "regular")
									&& !ObjectUtils.equal(precipitationLabel, "light")) {
								throw new RuntimeException("unexpected intensity value, value=\"" + precipitationLabel + "\"\nurl=" + task.getUrl());
							}
						}
					}
				}
			}

			// Stored without invalidating or notifying; the tail of this method does both once the
			// download time and the updated flag are set.
			weatherEntity = put(locationId, requestId, providerId, weatherNode, false, false);
			weatherEntity.setError(null);
			// The successful download time is what purge() uses for expiry; a failed download
			// never sets it.
			weatherEntity.setSuccessfulDownloadTime(DateUtils.copyDate(gmt));
			JSONObject httpHeaders = JsonUtil.getJSONObject(response, "httpHeaders");
			// Without httpHeaders the method returns here, so the new JSON stays in memory without
			// the updated flag, the download time or a change event.
			if (httpHeaders == null) {
				Log2.warning("WeatherCache.this.fillResponse(), httpHeaders missing");
				return;
			}
			weatherEntity.setExpireAgeSec(httpHeaders);
		}
		if (Log2.verbose) Log2.trace("WeatherCache.update(), before entity.setDownloadTime(), gmt=" + gmt + ", gmt.toString()=" + EntityTypeConverter.downloadTimeToString(gmt));
		// Shared by the error and success paths. The updated flag makes the next save collect this
		// entity, and invalidate() leads to that save through doValidate().
		weatherEntity.setDownloadTime(gmt);
		weatherEntity.setStationId(request.stationId);
		weatherEntity.setUpdated(true);
		invalidate();
		WeatherChangeEvent event = new WeatherChangeEvent(locationId, requestId, providerId);
		this.onWeatherChange.dispatch(event);
	}

	@MainThread
	public WeatherCacheEntity put(String locationId, String requestId, String providerId, JSONObject json) {
		return this.put(locationId, requestId, providerId, json, true, true);
	}

	@MainThread
	public WeatherCacheEntity put(String locationId, String requestId, String providerId, JSONObject json, boolean doInvalidate, boolean doNotify) {
		if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		locationId = LocationUtil.normalizeId(locationId);
		log("put: locationId=%s, requestId=%s, providerId=%s, invalidate=%b, notifyChange=%b", locationId, requestId, providerId, doInvalidate, doNotify);
		String key = createCacheKey(LocationUtil.normalizeId(locationId), requestId, providerId);
		Map<String, WeatherCacheEntity> data = getData();
		WeatherCacheEntity entity = data.get(key);
		// An existing entity is reused, so only its JSON is replaced and its error and time fields
		// stay as they were.
		if (entity == null) {
			entity = new WeatherCacheEntity(locationId, requestId, providerId);
		}
		entity.setJson(json);
		data.put(key, entity);
		// Only an invalidating put flags the entity; with doInvalidate false it is not collected
		// by the next save unless something else flags it.
		if (doInvalidate) {
			entity.setUpdated(true);
			log("put: invalidating ...");
			invalidate();
		}
		if (doNotify) {
			log("put: notifying ...");
			WeatherChangeEvent event = new WeatherChangeEvent(locationId, requestId, providerId);
			this.onWeatherChange.dispatch(event);
		}
		return entity;
	}

	@MainThread
	public void putEntity(@NonNull WeatherCacheEntity entity) {
		if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		log("putEntity: %s", entity);
		String key = createCacheKey(LocationUtil.normalizeId(entity.getLocationId()), entity.getRequestId(), entity.getProviderId());
		Map<String, WeatherCacheEntity> data = getData();
		data.put(key, entity);
		WeatherChangeEvent event = new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId(), entity.getProviderId());
		this.onWeatherChange.dispatch(event);
	}

	/**
	 * Copies the provider and station that the server chose into the location's server info, but
	 * only for fields the request left null. The location is applied only when the server info
	 * reports itself invalid.
	 */
	private void updateServerLocationInfo(WeatherRequest request, JSONObject response, String gotProviderId, StationInfo stationInfo) {
		boolean isCurrent = ObjectUtils.equal("current", request.requestId);
		boolean isForecast = ObjectUtils.equal("forecast", request.requestId);

		String locationId = request.locationId;
		String requestId = request.requestId;
		LocationInfo locationInfo = LocationInfoCollection.geti().get(locationId);
		if (locationInfo == null) {
			Log2.error("WeatherManager.updateLocationInfo(), info missing, id=" + locationId);
			return;
		}
		ServerLocationInfo serverInfo = locationInfo.getServerInfo();
		if (isCurrent) {
			if (request.providerId == null) {
				serverInfo.setCurrentProviderId(gotProviderId);
			}
			if (request.stationId == null) {
				serverInfo.setStationInfo(stationInfo);
			}
		} else if (isForecast) {
			if (request.providerId == null) {
				serverInfo.setForecastProviderId(gotProviderId);
			}
		}
		if (serverInfo.isInvalid()) {
			if (Log2.verbose)
				Log2.trace("WeatherCache.updateServerLocationInfo(), before serverInfo.apply(), locationId=" + locationId);
			serverInfo.apply();
			// The delta marks the server part as changed before locationInfo.apply() runs.
			locationInfo.requestDelta().server = true;
			locationInfo.apply();
		}
	}

	/**
	 * Builds a JSON node with "id" and "message". The id is the exception's class name, or the
	 * RsError id when the exception is an RsError.
	 */
	private JSONObject createErrorNode(Exception e) {
		JSONObject json = new JSONObject();
		try {
			String id;
			Class errorClass = e.getClass();
			id = errorClass.getName();
			RsError error = e instanceof RsError ? (RsError)e : null;
			if (error != null) {
				id = error.getId();
			}
			json.put("id", id);
			json.put("message", e.getMessage());
		}
		catch (Exception e2) {
			throw new RuntimeException(e2);
		}
		return json;
	}

	/**
	 * A missing entity counts as expired; for example, a location that was never loaded returns
	 * true.
	 */
	public boolean isExpired(String locationId, String requestId, String providerId) {
		WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, false);
		if (entity == null) {
			return true;
		}
		return entity.isExpired();
	}

	/**
	 * With create set, a new empty entity is inserted into the map and its JSON, which may be
	 * null, is returned.
	 */
	public JSONObject getNode(String locationId, String requestId, String providerId, boolean create) {
		WeatherCacheEntity entity = getEntity(locationId, requestId, providerId, create);
		return entity == null ? null : entity.getJson();
	}

	/**
	 * Created entities go into the map without the updated flag, so they are not saved until a put
	 * or update flags them.
	 */
	public WeatherCacheEntity getEntity(String locationId, String requestId, String providerId, boolean create) {
		if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		locationId = LocationUtil.normalizeId(locationId);
		String key = createCacheKey(locationId, requestId, providerId);
		Map<String, WeatherCacheEntity> data = getData();
		WeatherCacheEntity entity = data.get(key);
		if (entity == null && create) {
			entity = new WeatherCacheEntity(locationId, requestId, providerId);
			data.put(key, entity);
		}
		return entity;
	}

	@NonNull
	private String createCacheKey(String locationId, String requestId, String providerId) {
		String key = locationId + "_" + requestId;
		if (providerId != null) key += "_" + providerId;
		return key;
	}

	private void purge()	{
		log("purge");
		Date gmt = DateUtils.getNow();
		if (this.usedLocationIdsProvider == null) {
			Log2.warning("WeatherCache.purge() skipp, usedLocationIdsProvider missing");
			return;
		}
		Set<String> usedLocationIds = this.usedLocationIdsProvider.provideUsedLocationIds();

		Map<String, WeatherCacheEntity> data = getData();

		final List<WeatherCacheEntity> toRemove = new ArrayList<WeatherCacheEntity>();
		Iterator<String> it = data.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			boolean isRemove = false;
			WeatherCacheEntity entity = data.get(key);
			String locationId =  entity.getLocationId();
			LocationInfo info = LocationInfoCollection.geti().get(locationId);
			String name = info == null ? "(deleted)" : info.getName();
			// Entries without JSON are kept as they are; they are never aged or removed here.
			if (entity.getJson() == null) {
				continue;
			}
			String requestId = entity.getRequestId();
			// A prefix test, so any request id starting with "forecast" gets the three-day limit.
			boolean isForecastRequest = requestId.indexOf("forecast") == 0;
			long expireMs = CURRENT_WEATHER_EXPIRATION_MS;
			if (isForecastRequest) {
				expireMs = FORECAST_WEATHER_EXPIRATION_MS;
			}
			Date downloadTime = entity.getSuccessfulDownloadTimeAsDate();
			// Entries that never had a successful download are removed whatever their age.
			if (downloadTime == null)
			{
				log("purge: successfullDownloadTime null so removing " + entity);
				it.remove();
				data.remove(key);
				toRemove.add(entity);
				continue;
			}

			// Age is measured from the last successful download. Downloaded 30 hours ago, the age
			// is 108,000,000 ms: a "current" entry is removed (more than 86,400,000) and a
			// "forecast" entry is kept.
			long diffMs = gmt.getTime() - downloadTime.getTime();
			boolean isExpired = diffMs > expireMs;
			if (isExpired) {
				isRemove = true;
				log("purge: Weather request removed because it is expired " + entity);
			}
			else {
				log("purge: request=" + entity.getRequestId() + ", expired=" + isExpired + ", age.hours=" + (long) (diffMs / (60 * 60 * 1000.0f)));
				usedLocationIds.contains(locationId);
			}

			if (isRemove) {
				it.remove();
				data.remove(key);
				toRemove.add(entity);
			}

		}
		// The removed entities are handed to a background task so the database delete runs off the
		// main thread.
		if (toRemove.isEmpty()) {
			return;
		}

		BackgroundTask task = new BackgroundTask()
		{
			@Override
			protected void doRun() {
				performDelete(toRemove);
			}
		};
		task.start();
	}

	private void performDelete(List<WeatherCacheEntity> entities) {
		log("performDelete: records to remove %d", entities.size());
		// Copies the list into an array for deleteAll.
		WeatherCacheEntity[] array = new WeatherCacheEntity[entities.size()];
		entities.toArray(array);
		WeatherDatabaseHolder.geti().deleteAll(array);
	}

	/**
	 * Holds the list built on the main thread at creation, so the background run never reads the
	 * live map.
	 */
	private class SaveTask extends BackgroundTask {
		private final List<WeatherCacheEntity> myEntities;

		public SaveTask(List<WeatherCacheEntity> entities) {
			myEntities = entities;
		}

		@Override
		protected void doRun() {
			performSave(myEntities);
		}
	}

	/**
	 * Runs on the save task's background thread and inserts the given entities in one insertAll
	 * call.
	 */
	private void performSave(List<WeatherCacheEntity> entities) {
		log("performSave");
		log("performSave: entities %d", entities.size());
		WeatherCacheEntity[] array = new WeatherCacheEntity[entities.size()];
		entities.toArray(array);
		WeatherDatabaseHolder.geti().insertAll(array);
	}

	/**
	 * calculates GMT correction in minutes from server's serverTime node and update GMT correction accordingly.
	 * @param response response from server
	 */
	@UiThread
	private void updateLocalGmtCorrection(JSONObject response) {
		if (Thread.currentThread() != AndroidHost.geti().mainThreadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}
		if (response == null) return;
		String serverTimeString = JsonUtil.getString(response, "serverTime");
		Date serverTime = DateUtils.parseIsoDateTime(serverTimeString);
		if (serverTime == null) return;

		// getTimezoneOffset() is in minutes (UTC minus local), so adding it times 60,000 ms shifts
		// the local clock reading to UTC.
		Date localTime = new Date();
		// converting it to UTC
		localTime.setTime(localTime.getTime() + localTime.getTimezoneOffset() * 60 * 1000);
		int deltaMinutes = (int) (DateUtils.getMinuteIndex(serverTime) - DateUtils.getMinuteIndex(localTime));
		// Rounds the server-minus-local difference to the nearest 30 minutes: 44 minutes gives
		// 1.47, which rounds to 1, so 30; 46 minutes gives 1.53, which rounds to 2, so 60; 10
		// minutes gives 0.
		float deltaHour = deltaMinutes / 30.0f;
		int gmtCorrection = 30 * Math.round(deltaHour);
		// Returns without logging or changing anything when the rounded correction equals the
		// offset already in use.
		if (DateUtils.getHourOffset() == gmtCorrection) {
			return;
		}

		String message = "Significant GMT difference between this computer and YoWindow server.\n";
		message += "delta: " + gmtCorrection + " min, gmt correction: " + gmtCorrection + " min\n";
		message += "serverGmt=" + serverTime + "\nlocalGmt=" + localTime;
		Log2.warning(message);

		// applying new gmt correction
		DateUtils.setHourOffset(gmtCorrection);
	}

	private void log(String message, Object... args) {
	}

	/**
	 * Carries the ids of the changed entry under the "change" type. put() passes the normalized
	 * location id, while update() passes the id exactly as it was requested.
	 */
	public static class WeatherChangeEvent extends Event {
		public String locationId;
		public String requestId;
		public String providerId;

		public WeatherChangeEvent(String locationId, String requestId, String providerId) {
			super("change");
			this.locationId = locationId;
			this.requestId = requestId;
			this.providerId = providerId;
		}
	}

}
