/*
 * Looks up Easter Sunday for a year from a fixed table covering 2018 through 2038, with one
 * western and one eastern date per year. It writes only the month and day into a caller-supplied
 * Date, leaving that Date's year and time of day as they were.
 */
package yo.lib.model.location.moment;

import java.util.Date;

public class EasterDateFinder {
	/**
	 * Indexed by year minus 2018, so its 21 entries reach 2038; months here are 1-based, e.g.
	 * index 1 (2019) holds western April 21 and eastern April 28.
	 */
	private static final Year[] ourDates = new Year[] {
	// 2018..2038, western and eastern Easter as (month, day)
		new Year(new EasterDate(4, 1), new EasterDate(4, 8)), new Year(new EasterDate(4, 21), new EasterDate(4, 28)), new Year(new EasterDate(4, 12), new EasterDate(4, 19)), new Year(new EasterDate(4, 4), new EasterDate(5, 2)), new Year(new EasterDate(4, 17), new EasterDate(4, 24)),
		new Year(new EasterDate(4, 9), new EasterDate(4, 16)), new Year(new EasterDate(3, 31), new EasterDate(5, 5)), new Year(new EasterDate(4, 20), new EasterDate(4, 20)), new Year(new EasterDate(4, 5), new EasterDate(4, 12)), new Year(new EasterDate(3, 28), new EasterDate(5, 2)),
		new Year(new EasterDate(4, 16), new EasterDate(4, 16)), new Year(new EasterDate(4, 1), new EasterDate(4, 8)), new Year(new EasterDate(4, 21), new EasterDate(4, 28)), new Year(new EasterDate(4, 13), new EasterDate(4, 13)), new Year(new EasterDate(3, 28), new EasterDate(5, 2)),
		new Year(new EasterDate(4, 17), new EasterDate(4, 24)), new Year(new EasterDate(4, 9), new EasterDate(4, 9)), new Year(new EasterDate(3, 25), new EasterDate(4, 29)), new Year(new EasterDate(4, 13), new EasterDate(4, 20)), new Year(new EasterDate(4, 5), new EasterDate(4, 5)),
		new Year(new EasterDate(4, 25), new EasterDate(4, 25)) };

	/**
	 * Writes the Easter month and day of the given year into date.
	 * Falls back to April 16 and returns false when the year is not in the table.
	 */
	public static boolean find(int year, Date date, boolean isWestern) {
		int i = year - 2018;
		if (i < 0 || i > ourDates.length - 1) {
			// The day is set to 1 before the month so that an existing day such as 31 cannot roll
			// the date into the following month when April is set.
			date.setDate(1);
			date.setMonth(3);
			date.setDate(16);
			return false;
		}
		Year r = ourDates[i];
		EasterDate easterDate;
		if (isWestern) easterDate = r.west;
		else easterDate = r.east;
		date.setDate(1);
		// Converts the table's 1-based month to the 0-based month Date expects, so 4 becomes 3
		// (April).
		date.setMonth(easterDate.month-1);
		date.setDate(easterDate.date);
		return true;
	}

	private static class Year {
		public final EasterDate west;
		public final EasterDate east;

		public Year(EasterDate west, EasterDate east) {
			this.west = west;
			this.east = east;
		}
	}

	private static class EasterDate {
		public final int month;
		public final int date;

		public EasterDate(int month, int date) {
			this.month = month;
			this.date = date;
		}
	}
}
