package rs.lib.time;

/**
 * A span of a local day, its start and end as hours of the day (6.5 is half past six); NaN where
 * the day has none.
 */
public interface RsDateTime {
	/**
	 * Test for no span with Float.isNaN, since NaN never equals itself.
	 */
	float getStart();

	float getEnd();
}
