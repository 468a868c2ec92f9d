package rs.lib.astro;

import java.util.Date;

/**
 * The morning and evening times of a day at which it gets light and dark for people.
 */
public interface HumanDarkTime {
	/**
	 * @return morning time, null when there is none that day
	 */
	Date getRiseTime();

	/**
	 * @return evening time, null when there is none that day
	 */
	Date getSetTime();
}
