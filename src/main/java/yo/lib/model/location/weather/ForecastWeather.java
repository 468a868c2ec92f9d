/*
 * Keeps one location's weather forecast as a chain of WeatherPoint intervals plus an hour grid
 * that maps each whole hour since the first interval's start hour to a point index. Listeners on
 * WeatherManager move their work onto the location's thread controller. A cache change for this
 * location's "forecast" request runs update(). update() reads the cache entity on the host thread,
 * then parses a copy on the location thread, rebuilds the points, hour grid and expiration timer,
 * and dispatches onChange. Time lookups index the hour grid, and temperature lookups also
 * interpolate toward the next point. dispose() unhooks the listeners at once and releases the
 * updater and location later on the host thread.
 */
package yo.lib.model.location.weather;

import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.AndroidHost;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;
import rs.lib.time.TimeRange;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.task.TaskWrapper;
import rs.lib.thread.ThreadController2;

import yo.lib.model.location.Location;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
	/**
	 * 60 * 60 * 14 = 50400 seconds, or 14 hours after the forecast's update time. updateExpired()
	 * arms the timer for whatever part of this age remains.
	 */
	private static final long EXPIRATION_AGE_SEC = 60 * 60 * 14;
	private static final String LOG_TAG = "ForecastWeather";
	private TimeRange myTimeRange;
	private Date myUpdateTime;
	private String myUserPageUrl;
	private Date myFinishTime;
	private Location myLocation;
	/**
	 * Entry k is the index into forecastPoints of the point covering hour k after the first
	 * point's start hour. It is null until buildHourGrid() runs for a non-empty forecast.
	 */
	private List<Long> myHourGrid;
	private String myLastResponseProviderId;
	private boolean myIsDisposed;
	public RsError error;

	public EventListener onLocationInfoReady = new EventListener() {
		@Override
		public void onEvent(Event e) {
		}
	};

	/**
	 * Reads the request on the dispatching thread. It compares ids only after posting to the
	 * location thread, and re-dispatches through onNewTask only forecast tasks whose location id
	 * equals this location's resolved id.
	 */
	private EventListener onLoadTaskLaunch = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposed) {
				return;
			}
			TaskEvent te = (TaskEvent)event;
			final WeatherTask forecastTask = (WeatherTask)te.getTask();
            final WeatherRequest request = forecastTask.getRequest();
			final String resolvedId = request.locationId;
			final String requestId = request.requestId;
			myLocation.getThreadController().post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					TaskWrapper taskWrapper = new TaskWrapper(forecastTask);
					if (getResolvedId() == null) return;
					boolean forThisForecast = (ObjectUtils.equals(resolvedId, getResolvedId())) && (requestId.equals("forecast"));
					if (!forThisForecast) return;
					NewTaskEvent taskEvent = new NewTaskEvent(taskWrapper);
					onNewTask.dispatch(taskEvent);
				}
			});
		}
	};

	/**
	 * Ignores changes that lack a location or request id. A missing thread controller throws here,
	 * while onGlobalProviderChange only logs and returns.
	 */
	private EventListener onWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final WeatherCache.WeatherChangeEvent wce = (WeatherCache.WeatherChangeEvent)event;
			final String locationId = wce.locationId;
			final String requestId = wce.requestId;
			if (locationId == null || requestId == null) return;
			ThreadController2 threadController = myLocation.getThreadController();
			if (threadController == null) throw new RuntimeException("threadController is null, skipped");
			threadController.post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					String rid = getResolvedId();
					// If rid is null, equals returns false, so update() never runs and cannot hit
					// its null resolved-id exception.
					boolean isItForUs = locationId.equals(rid) && (requestId.equals("forecast"));
					if (!isItForUs) return;
					update();
				}
			});

		}
	};

	/**
	 * The provider is part of the request, so the updater gets a fresh request and the cache is
	 * re-read for the new provider. A reload is then queued on the host thread and listeners are
	 * told of the change.
	 */
	private EventListener onGlobalProviderChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ThreadController2 threadController = myLocation.getThreadController();
			if (threadController == null) {
				Log2.w("threadController is null, skipped");
				return;
			}
			threadController.post(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					if (myLocation.getId() == null) {
						return;
					}
					myAutoUpdater.setRequest(createLoadRequest());
					update();
					// reload is marked @UiThread, so it is posted to the host controller. Disposal
					// is checked again because the post runs later.
					AndroidHost.geti().threadController.post(new Runnable() {
						@Override
						public void run()
						{
							if (myIsDisposed) return;
							reload(false);
						}
					});
					EventMessage m = new EventMessage("change", new Object());
					onChange.dispatch(m);
				}
			});

		}
	};

	/**
	 * Fired once by the expiration timer that updateExpired() arms.
	 */
	private EventListener tickExpired = new EventListener() {
		@Override
		public void onEvent(Event e) {
			setExpired(true);
		}
	};

	/**
	 * Counts the pooled WeatherPoint objects handed out in the current parse. update() resets it
	 * to 0 so the pool is reused from its start.
	 */
	public int myForecastPointCacheTail = 0;

	private Object myData = null;

	public JSONObject myDebugJson;

	private boolean myIsAutoUpdate = false;

	private WeatherUpdater myAutoUpdater;
	private WeatherLink myWeatherLink;

	private boolean myIsExpired = false;

	private Timer myExpirationTimer;

	private YoNumber myTempYoNumber = new YoNumber();

	public ArrayList<WeatherPoint> forecastPoints;

    /**
     * Pool of WeatherPoint objects reused across parses. A point returned earlier by a lookup may
     * be overwritten by a later update().
     */
    public ArrayList<WeatherPoint> myForecastPointCache;

	public EventDispatcher onChange;

    public EventDispatcher onNewTask;

	/**
	 * Subscribes to three WeatherManager dispatchers, which dispose() must remove. The timer's
	 * 1000 ms delay is replaced by updateExpired() before it ever starts.
	 */
	public ForecastWeather(Location location) {
		myLocation = location;//the owner
		forecastPoints = new ArrayList<WeatherPoint>();
        myForecastPointCache = new ArrayList<WeatherPoint>();
		myAutoUpdater = new WeatherUpdater(location);
		myAutoUpdater.name = "forecast/" + myLocation.name;
		myWeatherLink = new WeatherLink();

		WeatherManager.geti().onNewTask.add(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.add(onWeatherChange);
		WeatherManager.geti().onProviderChange.add(onGlobalProviderChange);
		myExpirationTimer = new Timer(1000, 1);
		myExpirationTimer.onTick.add(tickExpired);

		onChange = new EventDispatcher();
        onNewTask = new EventDispatcher();
	}

	/**
	 * The flag is set first so every runnable already posted returns early. The updater is
	 * disposed on the host thread, the same thread where setAutoUpdate() runs it.
	 */
	public void dispose() {
		myIsDisposed = true;

		WeatherManager.geti().onNewTask.remove(onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(onGlobalProviderChange);
		myExpirationTimer.onTick.remove(tickExpired);
		myExpirationTimer.stop();
		myExpirationTimer = null;

		forecastPoints = null;
        myForecastPointCache = null;

        AndroidHost.geti().threadController.post(new Runnable() {
			@Override
			public void run() {
				myAutoUpdater.dispose();
				myAutoUpdater = null;
				myLocation = null;
			}
        });
	}

	/**
	 * The location id may have changed, so the updater's request is rebuilt before re-reading.
	 * update() throws if the resolved id is null.
	 */
	public void onLocationChange() {
		myAutoUpdater.setRequest(createLoadRequest());
		update();
	}

	/**
	 * Asks the cache about the current request key (location id, "forecast", provider). The points
	 * held in memory play no part.
	 */
	public boolean needUpdate() {
		WeatherRequest request = createLoadRequest();
		return WeatherManager.geti().getCache().isExpired(request.locationId, request.requestId, request.providerId);
	}

	@Nullable
	@UiThread
	public WeatherTask reload(boolean plannedUpdate) {
		if (YoServer.geti() == null) {
			return null;
		}

		WeatherRequest request = createLoadRequest();
		request.ignoreLocalCache = plannedUpdate;
		request.ignoreServerCache = plannedUpdate;
		WeatherTask task = WeatherManager.geti().findWeatherTask(getResolvedId(), "forecast");
		if (task != null) return task;
		task = new WeatherTask(request);
		task.manual = plannedUpdate;
		task.start();
		return task;
	}

	/**
	 * Uses the raw location id, not the resolved id, and attaches the location's client item.
	 */
	public WeatherRequest createLoadRequest() {
		String locationId = myLocation.getId();
		WeatherRequest request = myLocation.getManager().createWeatherRequest(locationId, "forecast");
		request.clientItem = myLocation.clientItem;
		return request;
	}

	/**
	 * Example: an update time 10 hours ago gives age 36000 and delaySec 14400, so the timer fires
	 * after 14401 s. An update time older than 14 hours marks the forecast expired at once. A null
	 * or future update time leaves it unexpired with no timer.
	 */
	private void updateExpired() {
		setExpired(false);
		myExpirationTimer.stop();
		Date ut = getUpdateTime();
		if (ut == null) return;
		long age = (long)((DateUtils.getNow().getTime() - ut.getTime())/1000f);
		if (age < 0L) return;
		long delaySec = (EXPIRATION_AGE_SEC - age);
		long delay = delaySec * 1000L;
		if (delay < 0L) {
			setExpired(true);
			return;
		}
		myExpirationTimer.setDelay(delay + 1000);
		myExpirationTimer.setRepeatCount(1);
		myExpirationTimer.start();
	}

	/**
	 * onChange fires only on a real transition, so repeated calls with the same value stay silent.
	 */
	public void setExpired(boolean value) {
		if (myIsExpired == value) return;
		myIsExpired = value;
		EventMessage m = new EventMessage("change", new Object());
		onChange.dispatch(m);
	}

	public boolean isExpired() {
		return myIsExpired;
	}

	/**
	 * Captures the ids on the calling thread, reads the cache on the host thread, then parses on
	 * the location thread. A null entity still clears all state and dispatches change, so
	 * listeners see an empty forecast.
	 */
	private void update() {
		if (getResolvedId() == null) {
			throw new RuntimeException("resolvedId is null");
		}

		final String resolvedId = getResolvedId();
		final String providerId = myLocation.getProviderId("forecast");
		AndroidHost.geti().threadController.post(new Runnable() {
			@Override
			public void run() {
				if (myIsDisposed) {
					return;
				}
				if (myLocation.isDisposed()) {
					return;
				}
				WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(resolvedId, "forecast", providerId, false);
				if (myDebugJson != null) {
					entity = new WeatherCacheEntity("debug", "debug", "debug");
					entity.setJson(myDebugJson);
				}
				// The location thread parses its own copy instead of the cache's instance.
				final WeatherCacheEntity glEntity = entity != null ? (WeatherCacheEntity)entity.clone() : entity;
				myLocation.getThreadController().post(new Runnable() {
					@Override
					public void run() {
						if (myIsDisposed) return;
						// Clears the state before parsing, so a partial or failed parse leaves
						// nothing from the previous forecast. Resetting the tail lets the point
						// pool be reused from its start.
						myData = null;
						error = null;
						myHourGrid = null;
						myTimeRange = null;
						myFinishTime = null;
						forecastPoints = new ArrayList<WeatherPoint>();
                        myForecastPointCacheTail = 0;

						if(glEntity != null) {
                            long profileTime = System.currentTimeMillis();
                            Log2.d(LOG_TAG, "readForecastNode: started");
                            readForecastNode(glEntity);
                            Log2.d(LOG_TAG, "readForecastNode: finished in %d ms", System.currentTimeMillis() - profileTime);

                            buildHourGrid();
							updateExpired();
						}
						EventMessage m = new EventMessage("change", new Object());
						onChange.dispatch(m);
					}
				});
			}
		});

	}

	/**
	 * An entity error is stored, but parsing continues. Each point ends where the next read point
	 * starts. Example: starts of 00:00, 03:00 and 06:00 with a final finish of 09:00 give ends of
	 * 03:00, 06:00 and 09:00, and a time range of 00:00–09:00.
	 */
	private void readForecastNode(WeatherCacheEntity entity) {
		JSONObject json = entity.getJson();
		RsError nodeError = entity.getError();
		if (nodeError != null) {
			this.error = nodeError;
		}

		JSONObject metaNode = JsonUtil.getJSONObject(json, "provider");
		myLastResponseProviderId = JsonUtil.getString(metaNode, "id");
		JSONObject linkNode = JsonUtil.getJSONObject(json, "link");
		myWeatherLink.readJson(linkNode);
		JSONObject linkJsonObject = JsonUtil.getJSONObject(json, "link");
   		myUserPageUrl =  JsonUtil.getString(linkJsonObject, "url");
		JSONObject updateTimeJson = JsonUtil.getJSONObject(json, "updateTime");
		myUpdateTime = DateUtils.parseIsoDateTime(JsonUtil.getString(updateTimeJson, "value"));
		JSONObject intervalsNode = JsonUtil.getJSONObject(json, "intervals", false);
		JSONArray intervalArray = JsonUtil.getJSONArray(intervalsNode, "interval", false);
		if (intervalArray == null) return;
		long t = System.currentTimeMillis();
		int ln = intervalArray.length();
		JSONObject n = null;
		WeatherPoint p = null;
		boolean isFirst = true;
		for (int i = 0; i < ln; i++) {
            try {
                // A JSONException ends the loop, keeping the points read so far.
                n = (JSONObject)intervalArray.get(i);
            } catch (JSONException e) {
                Log2.error(e);
                break;
            }
            // A skipped node creates no point, so the previous point's end stretches to the next
            // read start and covers the gap.
            if (JsonUtil.getString(n, "unknown") != null) {
                continue;
            }
			WeatherPoint forecastPoint = requestForecastPointFromNode(n);
            if (p != null) {
                p.setEnd(DateUtils.copyDate(forecastPoint.getStart()));
                p.setNext(forecastPoint);
                if (isFirst){
                    isFirst = false;
                }
            }
            forecastPoints.add(forecastPoint);
            p = forecastPoint;
		}

		// The check on p stops here when every interval was skipped. Only the last read node
		// supplies the final end time.
		if (p == null) return;
		p.setEnd(DateUtils.parseIsoDateTime(JsonUtil.getString(n, "finish")));
		WeatherPoint first = forecastPoints.get(0);
		if (first.getStart() == null || p.getEnd() == null) {
			Log2.e("ForecastWeather.update(), start or end time is missing");
			return;
		}
		// Copies the dates so that reusing pooled points later does not move the range.
		// myFinishTime comes from the intervals node and is separate from the last point's end.
		myTimeRange = new TimeRange(DateUtils.copyDate(first.getStart()),DateUtils.copyDate(p.getEnd()));
		myFinishTime = DateUtils.parseIsoDateTime(JsonUtil.getString(intervalsNode, "finish"));
	}

	/**
	 * Pushes each point's index once for every hour-index step it spans. Example: 00:00–03:00 and
	 * 03:00–06:00 give [0,0,0,1,1,1]. Building stops at the first point with a null end or an end
	 * before its start. More than 500 points throws.
	 */
	private void buildHourGrid() {
		int forecastPointCount = forecastPoints.size();
		if (forecastPointCount == 0) return;

		myHourGrid = new ArrayList<Long>();
        WeatherPoint wp = forecastPoints.get(0);
        Date firstHour = wp.getStart();
        long firstHourIndex = DateUtils.getHourIndex(firstHour);

		if (forecastPointCount > 500 || forecastPointCount < 0) {
			throw new RuntimeException("forecastPointCount is too big, value=" + forecastPointCount);
		}

		for (int i = 0; i < forecastPointCount; i++) {
			wp = forecastPoints.get(i);
			Date from = wp.getStart();
			if (Log2.debug && from.getYear() == 1970) {
                throw new RuntimeException("unexpected year, from=" + from + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName() + ", from text=" + wp.getStartText());
			}
			Date to = wp.getEnd();
			if (to == null) break;
			if (from.getTime() > to.getTime()) {
				Log2.e("forecast interval, from > to");
				break;
			}
			
	        long from_hi = DateUtils.getHourIndex(from);
			long to_hi = DateUtils.getHourIndex(to);
			// The grid should grow contiguously. A mismatch is only logged, and the building goes
			// on.
			long expected_index = (from_hi - firstHourIndex);
			if (expected_index != myHourGrid.size()) {
				Log2.e("ForecastWeather.buildHourGrid(), index mismatched, expectedIndex=" + expected_index + ", grid.length=" + myHourGrid.size());
			}

	        long nhours = (to_hi - from_hi);
            // An interval longer than 100 hours throws in debug builds. Otherwise it adds no grid
            // entries.
            if (nhours > 100) {
                if (Log2.debug) {
                    Date parsed = DateUtils.parseIsoDateTime(wp.getStartText());
                    throw new RuntimeException("nhours is too big, value=" + nhours + ", from=" + from + ", from.text=" + wp.getStartText() + ", parsed=" + parsed + ", to=" + to + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName());
                }
            } else {
                pushPointIndexToHourGrid(nhours, i);
            }
		}
	}
	
	/**
	 * nhours of 0 or less adds nothing, so an interval that starts and ends within the same hour
	 * gets no slot.
	 */
	private void pushPointIndexToHourGrid(long nhours, long index) {
		for (int i = 0; i < nhours; i++) {
			myHourGrid.add(index);
		}
		
	}

	/**
	 * Returns null before the first successful parse, when no hour grid exists.
	 */
	public WeatherPoint findForecastPointForGmt(Date date) {
		if (myHourGrid == null) return null;
		int fi = findForecastPointIndexForGmt(date);
		if (fi == -1) return null;
		return forecastPoints.get(fi);
	}

	public WeatherPoint findForecastPointForGmtMs(long timeMillis) {
		int fi = findForecastPointIndexForGmtMs(timeMillis);
		if (fi == -1) return null;
		return forecastPoints.get(fi);
	}

	/**
	 * Returns NaN when no point covers the date. The fraction is elapsed time over the point's
	 * duration: at 01:30 in a 00:00–03:00 point it is 0.5. One YoNumber instance is reused, so
	 * overlapping calls share it.
	 */
	public float findTemperatureForGmt(Date date) {
		WeatherPoint wp = findForecastPointForGmt(date);
		if (wp == null) return Float.NaN;
		Weather w = wp.getWeather();
		YoNumber t = myTempYoNumber;
		t.setValue(w.temperature.getValue());
		if(wp.getNext() != null) {
            float fraction = (float)(date.getTime() - wp.getStart().getTime()) / (wp.getEnd().getTime() - wp.getStart().getTime());
            Weather nextWeather = wp.getNext().getWeather();
            t.interpolate(nextWeather.temperature, fraction);
		}
		return t.value;
	}

	public Weather findWeatherForGmt(Date date) {
		WeatherPoint p = findForecastPointForGmt(date);
		if (p == null) return null;
		return p.getWeather();
	}
	
	public int findForecastPointIndexForGmt(Date date) {
		if (date == null) return -1;
		long dateMs = date.getTime();
		return findForecastPointIndexForGmtMs(dateMs);
	}

	/**
	 * Floors the hours elapsed since the range start. For example, 90 minutes gives 1.5, which
	 * floors to slot 1. Dates before the start or past the last grid slot return -1.
	 */
	public int findForecastPointIndexForGmtMs(long dateMs) {
		if (myTimeRange == null) return -1;
		long startMs = myTimeRange.start.getTime();
		int dhours = (int)Math.floor((dateMs - startMs)/1000f/60/60);
		if (dhours < 0 || dhours > myHourGrid.size() - 1) return -1;
		return (int) (long) myHourGrid.get(dhours);
	}
	
	public Object getData() {
		return myData ;
	}
	
	public boolean have() {
		return forecastPoints.size() != 0;
	}

	public Date getUpdateTime() {
		return myUpdateTime;
	}

	public String resolveProviderId() {
		return myLocation.resolveProviderId("forecast");
	}

	/**
	 * Takes a point from the pool. A missing "start" throws with the node dumped, and a parsed
	 * year of 1970 is treated as a failed parse and throws. A precipitation rate sets the
	 * intensity only when the node gave none. apply() runs after every field is set.
	 */
	private WeatherPoint requestForecastPointFromNode(JSONObject n) {
		WeatherPoint w = requestForecastPoint();
		String start = JsonUtil.getString(n, "start");
        if (start == null) {
            throw new RuntimeException("start missing, n...\n" + JsonUtil.toJsonString(n));
        }
        w.setStartText(start);
        w.setStart(DateUtils.parseIsoDateTime(start));
        if (w.getStart().getYear() == 1970) {
            throw new RuntimeException("parseIsoDateAndTime() produced 1970 year");
        }
		w.getWeather().reflectJson(n);
		JSONObject precipNode = JsonUtil.getJSONObject(n, "sky/precipitation", false);
		if (precipNode != null) {
			Precipitation precipJs = w.getWeather().sky.precipitation;
			JSONObject amountNode = JsonUtil.getJSONObject(precipNode, "amount");
			if (amountNode != null) {
				String rateText = JsonUtil.getString(amountNode, "value");
				if (rateText != null) {
					float rate = JsonUtil.getFloat(amountNode, "value");
					if (!Float.isNaN(rate)) {
						if (precipJs.intensity == null) {
							precipJs.intensity = WeatherUtil.mapRainRateToIntensity(rate);
						}
						precipJs.rate = rate;
					}
				}
			}

		}
		w.getWeather().apply();
		return w;
	}
	
	/**
	 * A reused point has its next link cleared because it may still point into the previous parse.
	 * Its end is set again later by readForecastNode. Example: after a 40-point parse, a 30-point
	 * parse reuses the first 30, and the pool stays at 40.
	 */
	private WeatherPoint requestForecastPoint() {
		WeatherPoint w;
		 if (myForecastPointCacheTail < myForecastPointCache.size()) {
			 w = myForecastPointCache.get(myForecastPointCacheTail);
			 w.setNext(null);
		 }
		 else {
			 w = new WeatherPoint();
			 myForecastPointCache.add(w);
		 }
		 myForecastPointCacheTail++;
		 return w;
	}
	
	public String getUserPageUrl() {
		return myUserPageUrl;
	}

	public TimeRange getTimeRangeGmt() {
		return myTimeRange;
	}
	
	public Date getFinishTime() {
		return myFinishTime;
	}

	private String getResolvedId() {
		return myLocation.getResolvedId();
	}

	/**
	 * Repeated calls with the same value are ignored. The updater runs on the host thread and is
	 * null-checked because dispose() clears it there.
	 */
	public void setAutoUpdate(final boolean value) {
		if (myIsAutoUpdate == value) return;
		myIsAutoUpdate = value;
		AndroidHost.geti().threadController.post(new Runnable() {
			@Override
			public void run() {
				WeatherUpdater weatherUpdater = myAutoUpdater;
				if (weatherUpdater != null) {
					weatherUpdater.run(value);
				}
			}
		});
	}

	public WeatherUpdater getAutoUpdater() {
		return myAutoUpdater;
	}

	/**
	 * The debug JSON replaces the cache entity in every later update() until it is set to null.
	 * Calling this requires a non-null resolved id, because update() throws otherwise.
	 */
	public void setDebugJson(JSONObject json) {
		myDebugJson = json;
		update();
	}

	public boolean isDebugJson() {
		return myDebugJson != null;
	}

	public String getDataProviderId() {
		return myLastResponseProviderId;
	}

	public WeatherLink getWeatherLink() {
		return myWeatherLink;
	}

	/**
	 * Creates a string representation of this forecast weather
	 * @return formatted text
     */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		for(int i = 0; i < forecastPoints.size(); i++) {
			WeatherPoint point = forecastPoints.get(i);
			builder.append(i);
			builder.append("  ");
			builder.append(point.toStringShallow());
			builder.append("\n\n");
		}

		return builder.toString();
	}
}
