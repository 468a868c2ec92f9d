/*
 * Keeps one location's time, weather, astronomy and day state in step, and batches their changes
 * into single "change" events. A change source calls requestDelta(), which sets flags on one
 * shared MomentModelDelta and marks the deferred validate action invalid. When that action runs,
 * it applies the weather controller, astro and day in that order, then dispatches the collected
 * delta on onChange. Enabling subscribes to the location's change events and disabling
 * unsubscribes.
 */
package yo.lib.model.location.moment;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.event.Model;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.weather.model.Weather;

public class MomentModel extends Model {
	/**
	 * Counts constructed instances so that each model gets its own uin for log messages.
	 */
	private static long ourCounter;
	public Moment moment;
	public Weather weather;
	public MomentWeatherController weatherController;
	public MomentAstro astro;
	public MomentDay day;
	public Location location;
	public EventDispatcher onChange;
	private long myUin;
	private rs.lib.action.DeferredAction myValidateAction;

	private EventListener onLocationChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta)((EventMessage)event).data;
			// New location info may carry a different time zone, so the moment is re-zoned and the
			// location delta is recorded for listeners.
			if (delta.all || delta.info) {
				LocationInfo info = location.getInfo();
				if (info == null) throw new RuntimeException("info is null, id=" + location.getId() + ", resolvedId=" + location.getResolvedId());
				moment.setTimeZone(info.getTimeZone());
				moment.notifyChange();
				
				requestDelta().location = delta;
			}
			
			// Any weather change in the location marks the whole model dirty rather than a single
			// part.
			if(delta.weather != null)requestDelta().all = true;
		}};

	private Runnable validate = new Runnable() {

		@Override
		public void run() {
			// A mismatch with the constructing thread is only logged; validation still goes on.
			if (myThread != Thread.currentThread()) {
				Log2.severe("Thread mismatch, myThread=" + myThread + ", currentThread=" + Thread.currentThread());
			}
			// Sub-parts are brought up to date before the event goes out, so listeners read
			// consistent state.
			weatherController.apply();
			astro.apply();
			day.apply();
			if (myDelta == null) {
				Log2.severe("MomentModel.validate(), myDelta is null, uin=" + myUin);
				return;
			}
			// The delta is detached before dispatch, so requestDelta() calls made by listeners
			// start a new delta and schedule another validation instead of changing the one being
			// delivered.
			myCurrentEvent = new EventMessage("change", myDelta);
			myDelta = null;
			onChange.dispatch(myCurrentEvent);
		}
	};
	private EventMessage myCurrentEvent;
	private final Thread myThread;
	private String myName;
	
	private MomentModelDelta myDelta = null;
	private boolean myIsEnabled = false;

	public MomentModel(Location location, String name) {
		ourCounter ++;
		myUin = ourCounter;
		myThread = Thread.currentThread();
		myValidateAction = new rs.lib.action.DeferredAction(validate, "MomentModel.validate(), name=" + name + ", uin=" + myUin);
		myName = name;
		this.location = location;
		// setEnabled(true) builds the moment, weather and helpers, subscribes to the location and
		// requests a full delta.
		setEnabled(true);

		onChange = new EventDispatcher();

	}

	public void dispose() {
		onChange.removeAll();
		setEnabled(false);
		myValidateAction.cancel();
		myValidateAction.dispose();
		myValidateAction = null;
		if (moment == null) return;
		weatherController.dispose();
		weatherController = null;
		moment = null;
		weather.dispose();
		weather = null;
		astro.dispose();
		astro = null;
		day.dispose();
		day = null;
	}

	public boolean getEnabled() {
		return myIsEnabled;
	}

	public void setEnabled(boolean isEnabled) {
		// Repeating the current value does nothing, so listeners are never added twice.
		if (myIsEnabled == isEnabled) return;
		myIsEnabled = isEnabled;
		// Sub-objects are built on the first call and kept through later disable and enable
		// cycles.
		if (moment == null) {
			moment = new Moment(null);
			weather = new Weather();
			weatherController = new MomentWeatherController(this, weather);
			astro = new MomentAstro(this);
			day = new MomentDay(this);
		}
		// Without location info the time zone stays unset until onLocationChange sees an info
		// delta.
		if(isEnabled && location.getInfo() != null) {
			moment.setTimeZone(location.getInfo().getTimeZone());
			moment.notifyChange();
		}
		weatherController.setEnabled(isEnabled);
		astro.setEnabled(isEnabled);
		day.setEnabled(isEnabled);

		if (!isEnabled) {
			location.onChange.remove(onLocationChange);
			return;
		}

		location.onChange.add(onLocationChange);
		// Re-enabling marks everything dirty because location events were not heard while
		// disabled.
		requestDelta().all = true;

	}

	public void gotoMoment(Moment m) {
		moment.assign(m);
		moment.notifyChange();
	}

	public void apply() {
		myValidateAction.apply();
	}

	public boolean isNight() {
		return astro.isNight();
	}

	@Override
	public String toString() {
		return "Moment...\n" + moment.toString() + "\nWeather...\n" + weather.toString() + "\n";
	}

	public void invalidateAll() {
		requestDelta().all = true;
	}

	/**
	 * Returns the delta shared by all callers until the next validation, so flags from several
	 * sources merge into one event. Every call schedules validation, even one that sets no flag.
	 */
	public MomentModelDelta requestDelta() {
		if (myDelta == null) {
			myDelta = new MomentModelDelta();
		}
		myValidateAction.invalidate();

		return myDelta;
	}

	public String getName() {
		return myName;
	}

}
