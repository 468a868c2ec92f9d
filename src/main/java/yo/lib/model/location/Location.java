package yo.lib.model.location;

import java.util.Date;

import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;
import rs.lib.util.ObjectUtils;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * The live location that a screen, a widget or the notification follows. Its id is a location id
 * or ID_HOME; the manager resolves it to the place it stands for now, whose LocationInfo and
 * weather the location holds. Changes come as "change" EventMessages with a LocationDelta, on the
 * thread that made the location.
 */
public class Location {
	/**
	 * Home: the device's position while geo location is on, else the home the user chose, else the
	 * place of the network address.
	 */
	public static final String ID_HOME = "#home";

	public String name;
	/**
	 * Who asks for the weather ("widget", "notification"...), sent with the weather requests.
	 */
	public String clientItem;
	public LocationWeather weather;
	public EventDispatcher onChange = new EventDispatcher();

	private LocationManager myManager;
	private ThreadController2 myThreadController;
	private String myId;
	private String myResolvedId;
	private LocationInfo myInfo;
	private boolean myIsTransient = false;
	private boolean myIsDisposed = false;
	private LocationDelta myDelta;
	private SunMoonStateComputer mySunMoonStateComputer;

	private EventListener onManagerChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final LocationManagerDelta delta = (LocationManagerDelta)((EventMessage)event).data;
			// Each change hops to the location's thread, where its deltas are built and
			// dispatched.
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					// By the time this runs the location may be disposed or have no id.
					if (myIsDisposed || myId == null) return;
					update(delta.all);
				}
			});
		}
	};

	private EventListener onInfoChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			final LocationInfoDelta delta = (LocationInfoDelta)((EventMessage)event).data;
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					requestDelta().info = true;
					// the info's providers, station and icao make the weather requests
					if (delta.all || delta.stationInfo) weather.onLocationChange();
					apply();
				}
			});
		}
	};

	private EventListener onCurrentWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposed) return;
			requestWeatherDelta().current = true;
			apply();
		}
	};

	private EventListener onForecastWeatherChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myIsDisposed) return;
			requestWeatherDelta().forecast = true;
			apply();
		}
	};

	public Location(LocationManager manager, String name) {
		myManager = manager;
		this.name = name;
		// Events are handled and dispatched on this thread.
		myThreadController = ImageCache.getController();
		weather = new LocationWeather(this);
		weather.current.onChange.add(onCurrentWeatherChange);
		weather.forecast.onChange.add(onForecastWeatherChange);
		myManager.onChange.add(onManagerChange);
	}

	public void dispose() {
		// The flag is set first, so runnables already queued on the thread do nothing.
		myIsDisposed = true;
		myManager.onChange.remove(onManagerChange);
		if (myInfo != null) {
			myInfo.onChange.remove(onInfoChange);
			myInfo = null;
		}
		weather.current.onChange.remove(onCurrentWeatherChange);
		weather.forecast.onChange.remove(onForecastWeatherChange);
		weather.dispose();
		myDelta = null;
	}

	public boolean isDisposed() {
		return myIsDisposed;
	}

	/**
	 * A location id or ID_HOME; null until set.
	 */
	public String getId() {
		return myId;
	}

	public void setId(String id) {
		// The same id changes nothing and sends no event.
		if (ObjectUtils.equal(myId, id)) return;
		myId = id;
		update(false);
	}

	/**
	 * The id of the place the location stands for now.
	 */
	public String getResolvedId() {
		return myResolvedId;
	}

	public LocationInfo getInfo() {
		// The info is looked up anew by the resolved id, not taken from the held myInfo.
		return LocationInfoCollection.geti().get(myResolvedId);
	}

	public LocationManager getManager() {
		return myManager;
	}

	/**
	 * The thread of the location: its events come there and its weather is read there.
	 */
	public ThreadController2 getThreadController() {
		return myThreadController;
	}

	/**
	 * The provider chosen for the request type, null for the default.
	 */
	public String getProviderId(String requestType) {
		return myManager.getProviderId(myId, requestType);
	}

	/**
	 * The provider the weather of the request type comes from.
	 */
	public String resolveProviderId(String requestType) {
		return myManager.resolveProviderId(myId, requestType);
	}

	/**
	 * The season the user chose for the place, null when it follows the climate.
	 */
	public String getSeasonId() {
		// This needs getInfo() non-null, that is, an id that resolves to a known place.
		return getInfo().getSeasonId();
	}

	/**
	 * Home following the device's position.
	 */
	public boolean isGeoLocation() {
		return ID_HOME.equals(myId) && myManager.isGeoLocationEnabled();
	}

	public GeoLocationInfo getGeoLocationInfo() {
		return myManager.getGeoLocationInfo();
	}

	/**
	 * A geo location is transient: the place it stands for moves with the device.
	 */
	public boolean isTransient() {
		return myIsTransient;
	}

	/**
	 * One computer for the location, made on the first request.
	 */
	public SunMoonStateComputer requestSunMoonStateComputer() {
		if (mySunMoonStateComputer == null) {
			mySunMoonStateComputer = new SunMoonStateComputer();
		}
		return mySunMoonStateComputer;
	}

	/**
	 * Night: the sun is below the horizon at the place at that GMT date.
	 */
	public boolean isNightAtGmt(Date date) {
		SunMoonStateComputer computer = requestSunMoonStateComputer();
		computer.setDate(date);
		// The shared computer gets its date on every call; night is a sun elevation below 0.
		return computer.getSunPosition(getInfo().getEarthPosition()).elevation < 0;
	}

	/**
	 * Resolves the id again. A new place switches the weather and changes all; a change of all
	 * the manager's data (all) renews the weather requests too.
	 */
	private void update(boolean all) {
		String resolvedId = myManager.resolveId(myId);
		// The ids are compared before myResolvedId is overwritten.
		boolean switched = !ObjectUtils.equal(myResolvedId, resolvedId);
		myResolvedId = resolvedId;

		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		// This is a reference compare, so a new info object swaps the listener even for the same
		// place.
		if (info != myInfo) {
			if (myInfo != null) myInfo.onChange.remove(onInfoChange);
			myInfo = info;
			if (myInfo != null) myInfo.onChange.add(onInfoChange);
			requestDelta().info = true;
		}

		boolean isTransient = isGeoLocation();
		if (myIsTransient != isTransient) {
			myIsTransient = isTransient;
			requestDelta().transientLocation = true;
		}

		// The info and transient flags set above are dropped along with the delta.
		if (resolvedId == null) {
			// no place, nothing to tell
			myDelta = null;
			return;
		}

		if (switched || all) {
			LocationDelta delta = requestDelta();
			delta.all = true;
			if (switched) {
				delta.switched = true;
				// Only a switch marks all the weather changed; all alone only renews the requests.
				requestWeatherDelta().all = true;
			}
			weather.onLocationChange();
		}
		apply();
	}

	private LocationDelta requestDelta() {
		// One delta gathers the flags until apply() sends it.
		if (myDelta == null) {
			myDelta = new LocationDelta();
		}
		return myDelta;
	}

	private LocationWeatherDelta requestWeatherDelta() {
		LocationDelta delta = requestDelta();
		if (delta.weather == null) {
			delta.weather = new LocationWeatherDelta();
		}
		return delta.weather;
	}

	private void apply() {
		if (myDelta == null) return;
		EventMessage e = new EventMessage("change", myDelta);
		// The delta is cleared before dispatch, so a listener that changes the location starts a
		// new delta instead of altering the one being sent.
		myDelta = null;
		onChange.dispatch(e);
	}
}
