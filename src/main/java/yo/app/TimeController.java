package yo.app;

import java.util.Date;

import rs.lib.time.Moment;

/**
 * The time the main screen shows: live, or a time the user moved it to.
 */
public class TimeController {
	private final Moment myMoment;

	public TimeController(Moment moment) {
		myMoment = moment;
	}

	/**
	 * Shows the GMT time in ms.
	 */
	public void setTime(long time) {
		// The change is told only after the new time is set, so listeners read the new time.
		myMoment.setGmt(new Date(time));
		myMoment.notifyChange();
	}

	/**
	 * Back to live time.
	 */
	public void reset() {
		myMoment.goLive();
	}
}
