package yo.lib.model.location.climate;

/**
 * A climatic season that starts on a day of the year.
 */
public class SeasonMapItem {
	public String seasonId;
	public int startMonth;
	public int startDay;

	public SeasonMapItem(String seasonId, int startMonth, int startDay) {
		this.seasonId = seasonId;
		this.startMonth = startMonth;
		this.startDay = startDay;
	}

	/**
	 * Days from the start of the year, with 31-day months so order is kept.
	 */
	int getStartIndex() {
		// For example, March 1 is 2 * 31 + 1 = 63. startMonth is 0-based.
		return startMonth * 31 + startDay;
	}

	@Override
	public String toString() {
		// The month is shown 1-based, as the server writes it.
		return seasonId + " from " + (startMonth + 1) + "-" + startDay;
	}
}
