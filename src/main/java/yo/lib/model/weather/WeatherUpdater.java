/*
 * Schedules repeated weather downloads for one location, running everything that touches its state
 * on the main thread. A caller supplies a request with setRequest() and switches scheduling on
 * with run(true). After that, the one-second timer, screen-on and connectivity broadcasts,
 * internet-access lock changes, transient location changes and finished tasks all lead to
 * validate(). validate() either joins a running WeatherTask, starts a new one through
 * sendRequest(), or arms the timer for when the cached entry is due. Retry state (myRetryCount,
 * myLastErrorSource) is updated when a task finishes and is read when the cached entry holds an
 * error, to pick a delay from a retry table.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import androidx.annotation.MainThread;

import java.util.Date;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.AndroidHost;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.InternetAccess;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import rs.lib.thread.ThreadController2;
import rs.lib.thread.ImageCache;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WeatherUpdater {
	/**
	 * Error source codes; ERROR_SOURCE_NO means the last result had no error and resets the retry
	 * count.
	 */
	private static int ERROR_SOURCE_NO = -1;
	private static int ERROR_SOURCE_LAN = 1;
	private static int ERROR_SOURCE_NO_CONNECTION = 2;
	private static int ERROR_SOURCE_UNKNOWN = 0;
	/**
	 * validate() may run 50 more times inside one 5-second window after the window resets; the
	 * call that brings the counter to zero throws when Log2.debug is set.
	 */
	private static int INFINITE_LOOP_CHECK_COUNT = 50;
	private static int INFINITE_LOOP_CHECK_SECONDS = 5;

	/**
	 * Retry delays in seconds, indexed by retry count minus one and clamped to the last entry: a
	 * LAN error at myRetryCount 4 waits rs[3] = 10 s, and at count 20 it waits 300 s.
	 */
	private static int[] LAN_RETRY_INTERVALS = { 1, 1, 5, 10, 20, 60, 300 };
	private static int[] DEFAULT_SERVER_RETRY_INTERVALS = { 5, 10, 60, 300, 900, 1800 };
	/**
	 * These public tables are not read here; a caller can install one through
	 * setServerRetryIntervals().
	 */
	public static int[] LONG_CURRENT_RETRY_INTERVALS = { 300, 600, 900, 1800 };
	public static int[] LONG_FORECAST_RETRY_INTERVALS = { 600, 1200, 2400 };
	public String name;
	private WeatherTask myWeatherTask;
	private WeatherRequest myRequest;
	/**
	 * Timer ticks only prompt a check; validate() decides whether anything is due.
	 */
	private EventListener tick = new EventListener(){
		@Override
		public void onEvent(Event event) {
			if (Log2.verbose) Log2.info("WeatherUpdater.tick(), name=" + name);
			validate(); 
		}};

	/**
	 * Clears myWeatherTask before calling validate() so that validate() does not stop at the
	 * running-task check. A different error source restarts the count, so two UnknownHostException
	 * results give counts 1 and 2, and a following unknown error gives 1.
	 */
	private EventListener onWeatherTaskFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
            if (Log2.verbose) Log2.info("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + myRequest);
			WeatherTask task = (WeatherTask)((TaskEvent)event).getTask();
            if (Thread.currentThread() != AndroidHost.get().mainThreadController.getThread()) throw new RuntimeException("not in main thread, task.name=" + task.getName());
            // The listener is removed because the same listener may be added to a joined task
            // again later.
            task.onFinishSignal.remove(this);
			myWeatherTask = null;
			// Cancellation leaves the retry state untouched and rechecks at once.
			if (task.isCancelled()) {
				if (Log2.verbose) Log2.info("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
				validate();
				return;
			}
			String errorId = null;
			RsError error = task.getError();
			if (error != null) {
				errorId = error.getId();
                Log2.info("errorId=" + errorId);
			}
            int errorSource = findErrorSource(errorId);
            // a noConnection error is not counted as a retry while connection changes are detected
            if (errorSource != ERROR_SOURCE_NO && (errorSource != ERROR_SOURCE_NO_CONNECTION || !myIsConnectionDetectionSupported)) {
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0;
                }
                myRetryCount++;
            }
            else {
                myRetryCount = 0;
            }
			myLastErrorSource = errorSource;
            // validate() stopped the timer before this task started, so nothing reschedules until
            // a broadcast, lock change or setRequest() calls validate() again.
            if (errorSource == ERROR_SOURCE_NO_CONNECTION) {
				return;
			}
			if (Log2.verbose && errorSource != ERROR_SOURCE_NO) {
				Log2.info("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
			}
			validate();
		}
	};
	/**
	 * Copied into every request in sendRequest().
	 */
	public boolean background = false; 
	private long debugInitTime = 0;
	private long debugRequestsCount = 0;
	/**
	 * Call stack captured by setRequest(), printed in the infinite-loop exception.
	 */
	private Exception mySetRequestTrace;
	@SuppressWarnings("unused")
	private String debugSevereLog = "";
	private boolean myIsRunning = false;
	private int myLastErrorSource = ERROR_SOURCE_NO;
	private int myRetryCount = 0;
	private Timer myTimer;
	/**
	 * Used for every error except ERROR_SOURCE_LAN, which uses LAN_RETRY_INTERVALS.
	 */
	private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
	private Location myLocation;
	private boolean myIsConnected = false;
	/**
	 * When false, myIsConnected is forced to true and noConnection errors count as retries.
	 */
	private boolean myIsConnectionDetectionSupported = true;
	private boolean myIgnoreTransientLocations = false;
	private long myInifiniteLoopCheckStart;
	private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;

	/**
	 * Taken once at construction; the constructor throws if it is null.
	 */
	private ThreadController2 myThreadController = ImageCache.getController();

	public WeatherUpdater(Location location) {
		super();
		if (myThreadController == null) throw new RuntimeException("threadController is null");
		debugInitTime = System.currentTimeMillis();
		myLocation = location;
	}
	
	/**
	 * run(false) goes first, so the timer listener, broadcast receiver and lock listener are
	 * detached before the location reference is dropped; the location listener is removed only if
	 * setIgnoreTransientLocations(true) added it.
	 */
	@MainThread
	public void dispose() {
		run(false);
		if (myIgnoreTransientLocations) myLocation.onChange.remove(this.onLocationChange);
		myLocation = null;
		myThreadController = null;
		if (Log2.verbose) Log2.info("WeatherUpdater.dispose(), name=" + name);
        if (Thread.currentThread() != AndroidHost.get().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
	}
	
	/**
	 * Does nothing when the state does not change, so stopping before any start returns early and
	 * myTimer is never null on the stop path. The timer is created once and reused, and its
	 * listener is added again on each start.
	 */
	public void run(boolean b) {
		if (Log2.verbose) Log2.info("WeatherUpdater.validate(), run(), b=" + b + ", name=" + name);
		Context context = AndroidHost.get().getContext();
        if (Thread.currentThread() != AndroidHost.get().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
		if (myIsRunning == b) return;
		myIsRunning = b;
		if (!b) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			context.unregisterReceiver(myBroadcastReceived);
            InternetAccess.dispatcher.remove(onInternetAccessLockChange);
			return;
		}
		if (myTimer == null) {
			myTimer = new Timer(1000); // timer event is a nudge to let it check
										// is it time for a weatherTask
			myTimer.name = "WeatherUpdater/" + name;
		}
		myTimer.onTick.add(tick);

		// Connectivity changes and screen-on both trigger a recheck through myBroadcastReceived.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        context.registerReceiver(myBroadcastReceived, filter);

		myIsConnected = AndroidHost.get().isConnected();
		// Without connection detection, the updater assumes a network is present.
		if (!myIsConnectionDetectionSupported) myIsConnected = true;

        InternetAccess.dispatcher.add(onInternetAccessLockChange);
		validate();
	}

	/**
	 * Passes through ordered gates: running, transient location, internet lock, request present,
	 * then task in progress. Returns before the timer stop leave any armed timer running. After
	 * it, the timer stays stopped unless the end of this method restarts it.
	 */
	private void validate() {
        long now = System.currentTimeMillis();
        // The first call has a start time of zero, so it always opens a fresh window.
        if (now - myInifiniteLoopCheckStart > INFINITE_LOOP_CHECK_SECONDS * 1000) {
            myInifiniteLoopCheckStart = now;
            myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
        }
        else {
            myInfiniteLoopCounter--;
            if (myInfiniteLoopCounter == 0) {
                if (Log2.debug) throw new RuntimeException("Infinite loop, myRequest...\n" +  myRequest + ", mySetRequestTrace...\n" + ObjectUtils.stackTraceToString((Throwable)mySetRequestTrace) + ", log...\n" + Log2.getText());
            }
        }
        if (Thread.currentThread() != AndroidHost.get().mainThreadController.getThread()) throw new RuntimeException("not a main thread");
		if (Log2.verbose) Log2.info("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name + ", myWeatherTask=" + myWeatherTask);
		if (!myIsRunning) {
			if (Log2.verbose) Log2.info("skip a");
			return;
		}

		if (myIgnoreTransientLocations && myLocation.isTransient()) {
			Log2.info("WeatherUpdate.validate() skipped because location is transient, myRequest...\n" + myRequest);
			return;
		}

        // A locked state is left to onInternetAccessLockChange, which calls validate() again.
        if (InternetAccess.isLocked()) {
			return;
		}

		if (myRequest == null) {
			if (Log2.verbose) Log2.info("skip c");
			return;
		}
		
		myTimer.stop();

		if (myWeatherTask != null) {
			if (Log2.verbose) Log2.info("skip d");
			return;
		}

		String locationId = myRequest.locationId;
		String requestId = myRequest.requestId;
        String providerId = myRequest.providerId;
		// Joins a task that WeatherManager already runs for the same location, request and
		// provider instead of starting a duplicate.
		WeatherTask task = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);
		if (task != null) {
            task.onFinishSignal.add(onWeatherTaskFinish);
			myWeatherTask = task;
			if (Log2.verbose) Log2.info("skip e");
			return;
		}

		// An entity without a download time is handled like no entity: nextUpdateTime stays null
		// and a request goes out at once.
		WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(locationId, requestId, providerId, false);
		Date downloadTime = null;
		long httpCacheAgeSec = 0;
		Date nextUpdateTime = null;

        Date gmtNow = DateUtils.getNow();
        if (Log2.verbose) {
            if (entity == null) {
                Log2.info("entity is null");
            }
            else {
                Log2.info("entity.getDownloadTime()=" + entity.getDownloadTime());
            }
        }
		if (entity != null && entity.getDownloadTime() != null) {
			httpCacheAgeSec = entity.getExpireAgeSec();

            String cacheProviderId = entity.getProviderId();
            String cacheStationId = entity.getStationId();
            // Cached data from another provider or station does not match this request, so it is
            // fetched again immediately.
            if (!ObjectUtils.equal(cacheProviderId, myRequest.providerId) || !ObjectUtils.equal(cacheStationId, myRequest.stationId)) {
                if (Log2.verbose) {
                    Log2.info("before sendRequest(), cacheProviderId=" + cacheProviderId + ", myRequest.providerId=" +
                            myRequest.providerId + ", cacheStationId=" + cacheStationId + ", myRequest.stationId=" + myRequest.stationId);
                }
                sendRequest();
                return;
            }

			downloadTime = entity.getDownloadTimeAsDate();
			// If the stored download time cannot be turned into a Date, the current time is used,
			// so the next update counts from now.
			if (downloadTime == null) {
                downloadTime = DateUtils.getNow();
				Log2.warning("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
                log("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
			}
			
			RsError error = entity.getError();
			if (error != null) {
				Log2.info("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);

                int errorSource = findErrorSource(error.getId());
				// A cached error from a new source restarts the count and records that source.
				if (myLastErrorSource != errorSource) {
					myRetryCount = 0;
					myLastErrorSource = errorSource;
				}
				
				int[] rs = myServerRetryIntervals;
				if (errorSource == ERROR_SOURCE_LAN) rs = LAN_RETRY_INTERVALS;
				
				long intervalSec;
				// Counts 0 and 1 both map to the first entry; server errors at count 3 wait rs[2]
				// = 60 s with the default table.
				if (myRetryCount == 0) {
					intervalSec = rs[0];
				}
				else {
					int index = myRetryCount - 1;
					if (index > rs.length - 1) index = rs.length - 1;  
					intervalSec = rs[index];
				}
				
				Log2.info("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name + ", lastTime=" + downloadTime);
				nextUpdateTime = DateUtils.copyDate(downloadTime);
				nextUpdateTime.setTime(nextUpdateTime.getTime() + intervalSec*1000);
			}
			else {
                // A download time ahead of the clock would postpone the next update, so a request
                // is sent immediately.
                if (downloadTime.getTime() > gmtNow.getTime()) {
                    Log2.error("Download time is in the future, call instant update", "downloadTime=" + downloadTime + ", gmtNow=" + gmtNow);
                    sendRequest();
                    return;
                }
				// The refresh delay comes from the entry's HTTP expire age, converted by
				// WeatherCacheEntity.getUpdateDelaySec().
				long cacheDelaySec = WeatherCacheEntity.getUpdateDelaySec(httpCacheAgeSec); 
				nextUpdateTime = DateUtils.copyDate(downloadTime);
				nextUpdateTime.setTime(nextUpdateTime.getTime() + cacheDelaySec*1000);
			}
		}

		if (nextUpdateTime == null) {
			if (Log2.verbose) Log2.info("WeatherUpdater.validate(), nextUpdateTime is null, before sendRequest()");
			sendRequest();
			return;
		}
		
		long gmtNowTime = gmtNow.getTime();
		// Delay in milliseconds; a download at 10:00 with a 600 s interval, checked at 10:04,
		// gives 360000 ms. entity is non-null here because nextUpdateTime is only set when an
		// entity exists.
		long delay = nextUpdateTime.getTime() - gmtNowTime;
		if (Log2.verbose) Log2.info("WeatherUpdater.validate(), name=" + name + ", delay=" + (delay/1000/60) + " min, delay=" + delay + ", nextUpdateTime=" + nextUpdateTime + ", now=" + DateUtils.getNow() + ", downloadTime=" + downloadTime + ", downloadTimeText=" + entity.getDownloadTime() + ", httpCacheAgeSec=" + httpCacheAgeSec);
		if (delay <= 0) {
			if (Log2.verbose) Log2.info("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay);
            sendRequest();
			return;
		}

		myTimer.setDelay(delay);
		myTimer.start();
	}
	
	/**
	 * Changes the shared myRequest in place before wrapping it in a new WeatherTask, and forces
	 * ignoreLocalCache on.
	 */
	private void sendRequest() {
		if (Log2.verbose) Log2.info("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
        log("sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
		debugRequestsCount++;
		myRequest.background = background;
		myRequest.clientItem = myLocation.clientItem;
		myRequest.ignoreLocalCache = true;
		WeatherTask task = new WeatherTask(myRequest);
        task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
		// Set before start so that any validate() call reached from the start stops at the
		// running-task check.
		myWeatherTask = task; 

        // Added before start() so the finish signal cannot be missed.
        task.onFinishSignal.add(onWeatherTaskFinish);
        try {
			task.start();
		}
        catch (OutOfMemoryError oom) {
            // An OutOfMemoryError from start() is rethrown with the request count and the
            // updater's lifetime in hours.
            throw new RuntimeException("Looks like too many download threads, requestCount=" +  debugRequestsCount + ", lifeTime=" + (System.currentTimeMillis() - debugInitTime)/3600000.0 + " hours\ncaused by " + ObjectUtils.stackTraceToString(oom));
        }
	}

    // logging is disabled
    private void log(String s) {
    }

    /**
     * Maps task error ids: null means no error, UnknownHostException means LAN, "noConnection"
     * means no connection, and anything else is unknown.
     */
    private int findErrorSource(String errorId) {
        if (errorId == null) {
            return ERROR_SOURCE_NO;
        }
        if (ObjectUtils.equal(errorId, "java.net.UnknownHostException")) {
            return ERROR_SOURCE_LAN;
        }
        if (ObjectUtils.equal(errorId, "noConnection")) {
            return ERROR_SOURCE_NO_CONNECTION;
        }
        return ERROR_SOURCE_UNKNOWN;
    }


    /**
     * Only transient location deltas matter; validate() is posted to the main thread because it
     * throws anywhere else.
     */
    private EventListener onLocationChange = new EventListener(){
		@Override
		public void onEvent(Event event) {
            LocationDelta d = (LocationDelta)((EventMessage)event).data;
            if (d.transientLocation) {
                AndroidHost.get().mainThreadController.post(new Runnable(){
                    @Override
                    public void run() {
                        Log2.info("WeatherUpdater.onLocationChange()");
                        validate();
                    }});
            }
        }};

    /**
     * Rechecks when the internet-access lock changes, picking up work skipped while it was locked.
     */
    private EventListener onInternetAccessLockChange = new EventListener(){
        @Override
        public void onEvent(Event event) {
            Log2.info("WeatherUpdater.onInternetAccessLockChange()");
			validate();
		}};
	
	/**
	 * Screen-on rechecks directly; connectivity changes go through onConnectivityAction(), which
	 * filters out repeated states.
	 */
	private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if(action.equals(Intent.ACTION_SCREEN_ON)) {
				if (Log2.verbose) Log2.info("WeatherUpdater, onScreenOn()");
				validate();
	        }
	        else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
	        	onConnectivityAction(context);
	        }
		}
	};
	
	/**
	 * May be called from any thread. The stack is captured on the caller's thread, and the swap
	 * happens on the main thread. Retry count and loop window reset only when location, provider
	 * or station changes, so replacing a request for the same target keeps its backoff.
	 */
	public void setRequest(final WeatherRequest request) {
		mySetRequestTrace = new Exception();
		AndroidHost.get().mainThreadController.post(new Runnable(){
			@Override
			public void run() {
				if (myRequest == null || !ObjectUtils.equal(myRequest.locationId, request.locationId) || !ObjectUtils.equal(myRequest.providerId, request.providerId) || !ObjectUtils.equal(myRequest.stationId, request.stationId)) {
					myRetryCount = 0;
                    myInifiniteLoopCheckStart = System.currentTimeMillis();
                    myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
				}
				myRequest = request;
				if (Log2.verbose) Log2.info("WeatherUpdater.setRequest(), main thread, locationId=" + request.locationId);

				validate();
		
			}});
	}
	
	/**
	 * Takes effect at the next validate() and stores the array itself; it needs at least one entry
	 * because validate() reads element 0.
	 */
	public void setServerRetryIntervals(int[] intervals) {
		myServerRetryIntervals = intervals;
	}
	
	/**
	 * Without connection detection, every broadcast resets retries and rechecks.
	 */
	private void onConnectivityAction(Context context) {
		if (!myIsConnectionDetectionSupported) {
			myRetryCount = 0;
			if (Log2.verbose) Log2.info("WeatherUpdater.onConnectivityAction(), not supported");
			validate();
			return;
		}
		ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
		boolean isConnected = activeNetwork != null && activeNetwork.isConnected();
		// Repeated broadcasts of the same state are ignored.
		if (myIsConnected == isConnected) return;
		if (Log2.verbose) Log2.info("WeatherUpdater.onConnectivityAction(), connected=" + isConnected + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
		myIsConnected = isConnected;
		// Reconnecting restarts the backoff; losing the connection still rechecks so the schedule
		// follows the new state.
		if (myIsConnected) {
			myRetryCount = 0;
		}
		Log2.info("WeatherUpdater.onConnectivityAction(), end");
		validate();
	}
	
	/**
	 * Only reseeds myIsConnected and does not call validate(); the new value applies to the next
	 * broadcast or finished task.
	 */
	public void setConnectionDetectionSupported(boolean value) {
		if (myIsConnectionDetectionSupported == value) return;
		myIsConnectionDetectionSupported = value;
		if (myIsConnectionDetectionSupported) {
			myIsConnected = AndroidHost.get().isConnected();
		}
		else {
			myIsConnected = true;
		}
	}
	
	/**
	 * Subscribes onLocationChange only while transient locations are ignored, and needs myLocation
	 * to be set.
	 */
	public void setIgnoreTransientLocations(boolean value) {
		if (myIgnoreTransientLocations == value) return;
		myIgnoreTransientLocations = value;
		if (!value) myLocation.onChange.remove(onLocationChange);
		else myLocation.onChange.add(onLocationChange);
	}
}
