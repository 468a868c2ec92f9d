package yo.host.widget;

import java.util.HashMap;

import rs.lib.event.EventDispatcher;
import rs.lib.time.Moment;
import rs.lib.util.ObjectUtils;

import yo.host.HostLocationState;

/**
 * What the home screen's widgets share: the location selected there with its moment, and the day
 * each forecast widget has selected. A moment saved for a location is told through onChange (a
 * HostLocationState), so every widget showing that location follows it.
 */
public class WidgetStore {
	public EventDispatcher onChange = new EventDispatcher();
	private String myLocationId;
	/**
	 * One instance is kept and assigned in place, so the object from getMoment follows each
	 * change.
	 */
	private Moment myMoment = new Moment();
	private HashMap<Integer, Integer> mySelectedDays = new HashMap<Integer, Integer>();

	public String getLocationId() {
		return myLocationId;
	}

	public Moment getMoment() {
		return myMoment;
	}

	public void select(String locationId, Moment moment) {
		// The id is set first, so saveMoment sees the location as selected and updates myMoment.
		myLocationId = locationId;
		saveMoment(locationId, moment);
	}

	public void saveMoment(String locationId, Moment moment) {
		if (ObjectUtils.equal(locationId, myLocationId)) {
			// Only the selected location's moment is kept here. Other locations' moments are only
			// dispatched.
			myMoment.assign(moment);
		}
		// Listeners get a copy, unaffected by later changes to the caller's moment or to myMoment.
		Moment copy = new Moment();
		copy.assign(moment);
		onChange.dispatch(new HostLocationState(locationId, copy));
	}

	/**
	 * 0, the first day, when the widget has selected none.
	 */
	public int getSelectedDay(int widgetId) {
		Integer day = mySelectedDays.get(widgetId);
		// The day is stored per widget id. Widgets share nothing but the location.
		return day == null ? 0 : day;
	}

	public void setSelectedDay(int widgetId, int day) {
		mySelectedDays.put(widgetId, day);
	}
}
