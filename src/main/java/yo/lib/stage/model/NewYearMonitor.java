/*
 * Keeps one cached flag for whether the moment model's local day falls in the New Year season. The
 * flag is recomputed each time the day changes, and onChange fires only when the flag actually
 * flips. The constructor subscribes to day changes first and then sets the starting value without
 * an event.
 */
package yo.lib.stage.model;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;

import yo.lib.model.location.moment.MomentModel;

/**
 * Whether the local day is in the New Year season, from December 20 to January 10, and onChange
 * when that turns.
 */
public class NewYearMonitor {
	public final EventDispatcher onChange = new EventDispatcher();
	private final MomentModel myMomentModel;
	private boolean myIsNewYear;

	private final EventListener onDayChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			boolean value = computeNewYear();
			// An unchanged result sends nothing, so listeners hear only real turns.
			if (value == myIsNewYear) return;
			myIsNewYear = value;
			onChange.dispatch(new Event("change"));
		}
	};

	public NewYearMonitor(MomentModel momentModel) {
		myMomentModel = momentModel;
		momentModel.day.onChange.add(onDayChange);
		// The first value is stored silently; nobody can be listening to onChange yet.
		myIsNewYear = computeNewYear();
	}

	public boolean isNewYear() {
		return myIsNewYear;
	}

	private boolean computeNewYear() {
		Date date = myMomentModel.day.getDate();
		if (date == null) return false;
		int month = date.getMonth();
		int day = date.getDate();
		return (month == 11 && day >= 20) || (month == 0 && day <= 10);
	}
}
