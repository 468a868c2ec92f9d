package yo.lib.model.location.geo;

import android.content.Context;
import android.location.LocationListener;
import android.os.Looper;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.task.TaskEvent;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Follows the device's position through Android's location service while someone watches, finds
 * the location for each new position on the server and keeps it in the manager's GeoLocationInfo.
 * onLastGeoLocationChange is sent, with the LocationInfo as data, when that location is known.
 */
public class GeoLocationMonitor {
	public static boolean TRACE = false;
	/**
	 * The debug position is used in place of the device's.
	 */
	public static boolean DEBUG_LOCATION = false;
	/**
	 * These coordinates are used only while DEBUG_LOCATION is set.
	 */
	public static double debugLatitude = 51.75222;
	public static double debugLongitude = -1.25596;

	/**
	 * Android gives a new position at most every 15 minutes, after a move of 1 km at least.
	 */
	private static final long MIN_UPDATE_TIME_MS = 15 * 60 * 1000;
	private static final float MIN_UPDATE_DISTANCE_M = 1000;
	/**
	 * The network provider gives a coarse position from cell and Wi-Fi, without GPS.
	 */
	private static final String PROVIDER = android.location.LocationManager.NETWORK_PROVIDER;

	public EventDispatcher onLastGeoLocationChange = new EventDispatcher();

	private LocationManager myManager;
	private android.location.LocationManager mySystemManager;
	/**
	 * This counts the callers of requestWatching() that have not yet released. Updates run only
	 * while it is above 0.
	 */
	private int myWatchCount = 0;
	/**
	 * This can be false while the count is above 0 if permission was refused. A later
	 * requestWatching() then tries again.
	 */
	private boolean myIsUpdating = false;
	private ServerLocationInfoLoadTask myInfoTask;

	private LocationListener myPositionListener = new LocationListener() {
		@Override
		public void onLocationChanged(android.location.Location position) {
			onPosition(position.getLatitude(), position.getLongitude());
		}
	};

	private EventListener onInfoLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ServerLocationInfoLoadTask task = (ServerLocationInfoLoadTask)((TaskEvent)event).getTask();
			task.onFinishSignal.remove(this);
			// Only the current task is cleared, so a newer lookup stays in place.
			if (task == myInfoTask) myInfoTask = null;
			if (!task.isSuccess()) {
				// Only a failure that carries an error is logged.
				if (task.getError() != null) Log2.warning("GeoLocationMonitor, location lookup failed, " + task.getError() + ", url=" + task.getUrl());
				return;
			}
			ServerLocationInfoRequest request = task.getRequest();
			// The coordinates come from the request, already cut to float, not the device's double
			// position.
			locationInfoKnown(request.getLatitude(), request.getLongitude(), task.getInfo());
		}
	};

	public GeoLocationMonitor(LocationManager manager) {
		myManager = manager;
		mySystemManager = (android.location.LocationManager)AndroidHost.geti().getContext().getSystemService(Context.LOCATION_SERVICE);
	}

	public void dispose() {
		// Disposing drops every watcher at once, whatever the count.
		if (myWatchCount > 0) {
			mySystemManager.removeUpdates(myPositionListener);
			myWatchCount = 0;
			myIsUpdating = false;
		}
		if (myInfoTask != null) {
			myInfoTask.onFinishSignal.remove(onInfoLoadFinish);
			myInfoTask.cancel();
			myInfoTask = null;
		}
	}

	/**
	 * Watching goes on until each request is released.
	 */
	public void requestWatching() {
		myWatchCount++;
		// Later callers share the updates already running. The count grows even when permission
		// was refused.
		if (myIsUpdating) return;
		if (TRACE) Log2.log("GeoLocationMonitor.requestWatching(), start");
		try {
			// Updates are delivered on the main looper, so onPosition runs on the main thread.
			mySystemManager.requestLocationUpdates(PROVIDER, MIN_UPDATE_TIME_MS, MIN_UPDATE_DISTANCE_M, myPositionListener, Looper.getMainLooper());
			myIsUpdating = true;
		}
		catch (SecurityException e) {
			// the user has not allowed the app to know the position
			Log2.warning("GeoLocationMonitor.requestWatching(), " + e.getMessage());
		}
	}

	public void releaseWatching() {
		// More releases than requests throw, so an unbalanced caller shows at once.
		if (myWatchCount == 0) throw new IllegalStateException("GeoLocationMonitor, not watching");
		myWatchCount--;
		if (myWatchCount != 0) return;
		if (TRACE) Log2.log("GeoLocationMonitor.releaseWatching(), stop");
		mySystemManager.removeUpdates(myPositionListener);
		myIsUpdating = false;
	}

	/**
	 * Looks up the location of the last position Android knows now, if it knows one.
	 */
	void requestUpdate() {
		android.location.Location position;
		try {
			// The last known position may be old. When there is none, no lookup is made.
			position = mySystemManager.getLastKnownLocation(PROVIDER);
		}
		catch (SecurityException e) {
			Log2.warning("GeoLocationMonitor.requestUpdate(), " + e.getMessage());
			return;
		}
		if (position == null) return;
		onPosition(position.getLatitude(), position.getLongitude());
	}

	private void onPosition(double latitude, double longitude) {
		if (DEBUG_LOCATION) {
			latitude = debugLatitude;
			longitude = debugLongitude;
		}
		if (TRACE) Log2.log("GeoLocationMonitor.onPosition(), latitude=" + latitude + ", longitude=" + longitude);
		lookUp(latitude, longitude);
	}

	/**
	 * Finds the location of the position on the server; the host may hand this to a background
	 * job, which then tells locationInfoKnown.
	 */
	protected void lookUp(double latitude, double longitude) {
		// a newer position makes a lookup still under way useless
		if (myInfoTask != null) {
			myInfoTask.onFinishSignal.remove(onInfoLoadFinish);
			myInfoTask.cancel();
		}
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
		// The cast to float keeps about 7 significant digits, e.g. 51.75222 still fits.
		request.setCoordinates((float)latitude, (float)longitude);
		// On success the load task invalidates and applies the manager before this monitor hears
		// of it, so manager listeners see the record before geoInfo holds the new id.
		myInfoTask = new ServerLocationInfoLoadTask(request, myManager);
		myInfoTask.onFinishSignal.add(onInfoLoadFinish);
		myInfoTask.start();
	}

	/**
	 * The location for the position is known: it becomes the last geo location.
	 */
	public void locationInfoKnown(float latitude, float longitude, LocationInfo info) {
		if (TRACE) Log2.log("GeoLocationMonitor.locationInfoKnown(), latitude=" + latitude + ", longitude=" + longitude + ", id=" + info.getId());
		GeoLocationInfo geoInfo = myManager.getGeoLocationInfo();
		// The location is stored before the event is sent, so listeners read the new id from the
		// manager.
		geoInfo.setLocation(latitude, longitude, info.getId());
		geoInfo.apply();
		onLastGeoLocationChange.dispatch(new EventMessage("change", info));
	}
}
