/*
 * Checks the static helpers of DateUtils and the TimeFormat patterns against fixed dates and
 * expected text. Before each test the default zone is set to Asia/Tokyo, and after it the saved
 * zone is put back. Test dates are built from device-zone fields, so most expected values are
 * worked out from a nine-hour offset to GMT. The tests cover ISO parsing and writing, hour
 * offsets, offset text, wrapping hour ranges, day counts and 12- or 24-hour time text.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {
	/**
	 * The zone that was the default before the test, kept so that tearDown can put it back;
	 * otherwise later tests in the same JVM would run in Tokyo.
	 */
	private TimeZone myZone;

	@Before
	public void setUp() {
		// A fixed zone away from UTC and without daylight saving, so a lost or flipped device
		// offset shows.
		myZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(myZone);
	}

	/**
	 * Turns a calendar year and a 1-based month into Date's years-since-1900 and 0-based month;
	 * the fields are read in the default zone, so date(2021, 1, 1, 12, 0, 0) here is 03:00 GMT.
	 */
	private static Date date(int year, int month, int day, int hours, int minutes, int seconds) {
		return new Date(year - 1900, month - 1, day, hours, minutes, seconds);
	}

	@Test
	public void isoTextWithAnOffsetIsReadAsGmtAndWrittenBack() {
		// An offset is subtracted to reach GMT: 05:06:07 minus 3:30 gives 01:36:07.
		assertEquals("2021-03-04T01:36:07Z", DateUtils.toIsoString(DateUtils.parseIsoDateTime("2021-03-04T05:06:07+03:30")));
		// Subtracting 3 hours from 01:00 on March 1 falls back to 22:00 on February 28, since 2021
		// is not a leap year.
		assertEquals("2021-02-28T22:00:00Z", DateUtils.toIsoString(DateUtils.parseIsoDateTime("2021-03-01T01:00:00+03:00")));
		// A negative offset is added instead: 18:00 plus 5:30 is 23:30.
		assertEquals("2021-12-31T23:30:00Z", DateUtils.toIsoString(DateUtils.parseIsoDateTime("2021-12-31T18:00:00-05:30")));
		// Single-digit fields, a missing seconds field and a lower-case z are all accepted.
		assertEquals("2021-07-09T08:05:00Z", DateUtils.toIsoString(DateUtils.parseIsoDateTime("2021-7-9T8:05z")));
		assertEquals("2021-07-09T00:00:00Z", DateUtils.toIsoString(DateUtils.parseIsoDateTime("2021-07-09")));
		// The offset is kept in hours, so -05:30 becomes -5.5.
		assertEquals(-5.5f, DateUtils.parseIsoParts("2021-12-31T18:00:00-05:30").gmtOffset, 0);

		assertNull(DateUtils.parseIsoDateTime("2021/03/04"));
		assertNull(DateUtils.parseIsoDateTime(""));
		assertNull(DateUtils.parseIsoParts(null));
	}

	@Test
	public void hourOffsetIsAppliedAndRemovedInHoursOrWithTheDeviceZone() {
		Date d = date(2021, 1, 1, 12, 0, 0);
		long t = d.getTime();
		// 5.5 hours is 5.5 × 3,600,000 = 19,800,000 ms; the getHours check below reads d itself,
		// which shows that these calls shift d in place and return it.
		assertEquals(t + 19800000L, DateUtils.applyHourOffset(d, 5.5f).getTime());
		assertEquals(t, DateUtils.removeHourOffset(d, 5.5f).getTime());
		assertEquals(t - 7200000L, DateUtils.applyHourOffset(d, -2).getTime());
		// The result isn't checked; the call moves d back to t for the NaN checks.
		DateUtils.removeHourOffset(d, -2);

		// NaN stands for the device zone: Tokyo is 9 hours ahead of GMT.
		assertEquals(t + 9 * 3600000L, DateUtils.applyHourOffset(d, Float.NaN).getTime());
		// 12:00 in Tokyo shifted by the device zone's 9 hours reads 21:00 in d's own fields.
		assertEquals(21, d.getHours());
		assertEquals(t, DateUtils.removeHourOffset(d, Float.NaN).getTime());
		assertNull(DateUtils.applyHourOffset(null, 1));
	}

	@Test
	public void offsetTextIsParsedAndFormatted() {
		// Minutes become a fraction of an hour: 5 + 30/60 = 5.5.
		assertEquals(5.5f, DateUtils.parseOffset("5:30"), 0);
		assertEquals(-1.5f, DateUtils.parseOffset("-1:30"), 0);
		// Spaces after the sign and a seconds field are allowed.
		assertEquals(-3f, DateUtils.parseOffset("- 03:00:00"), 0);
		assertTrue(Float.isNaN(DateUtils.parseOffset("5h")));
		assertTrue(Float.isNaN(DateUtils.parseOffset(null)));

		assertEquals("5:30", DateUtils.formatOffset(5.5f));
		assertEquals("-5:30", DateUtils.formatOffset(-5.5f));
		// 0.75 of an hour is written as 45 minutes.
		assertEquals("12:45", DateUtils.formatOffset(12.75f));
		assertEquals("-3:00", DateUtils.formatOffset(-3f));
		// The minus sign covers the whole value: -2.25 is 2 hours 15 minutes back, not -2 plus 15
		// minutes.
		assertEquals("-2:15", DateUtils.formatOffset(-2.25f));
		assertNull(DateUtils.formatOffset(Float.NaN));
	}

	@Test
	public void hourRangesWrapPastMidnightAndDaysFollowTheLocalDate() {
		// The start hour itself counts as outside the range: 6 is not inside 6..20.
		assertTrue(DateUtils.isHourInRange(12, 6, 20));
		assertFalse(DateUtils.isHourInRange(21, 6, 20));
		assertFalse(DateUtils.isHourInRange(6, 6, 20));
		// When the start is greater than the end, the range wraps past midnight, so 22..2 holds 23
		// and 1 but not 3 or 12.
		assertTrue(DateUtils.isHourInRange(23, 22, 2));
		assertTrue(DateUtils.isHourInRange(1, 22, 2));
		assertFalse(DateUtils.isHourInRange(12, 22, 2));
		assertFalse(DateUtils.isHourInRange(3, 22, 2));

		// In Tokyo 00:30 and 08:30 local are still on the previous GMT day.
		assertEquals(1, DateUtils.daysBetween(date(2021, 3, 1, 0, 30, 0), date(2021, 2, 28, 23, 30, 0)));
		// Both times fall on the same local date, so the 23-hour gap still counts as zero days.
		assertEquals(0, DateUtils.daysBetween(date(2021, 3, 1, 0, 30, 0), date(2021, 3, 1, 23, 59, 0)));
		// In GMT these are Dec 31 2020 23:30 and Jan 1 2022 01:00, which is 366 days apart;
		// counting by local dates gives 365 instead, and the earlier first argument makes it
		// negative.
		assertEquals(-365, DateUtils.daysBetween(date(2021, 1, 1, 8, 30, 0), date(2022, 1, 1, 10, 0, 0)));
	}

	@Test
	public void timePatternsGiveTwelveOrTwentyFourHourText() {
		TimeFormat twelve = TimeFormat.parse("h:mm:ss");
		assertFalse(twelve.is24Hour());
		// The first flag adds seconds and the second adds the am/pm text.
		assertEquals("9:05:07 am", twelve.formatTimeWithAmPm(date(2021, 1, 1, 9, 5, 7), true, true));
		// In 12-hour mode hour 0 is written as 12 and hour 13 as 1.
		assertEquals("12:05", twelve.formatTimeWithAmPm(date(2021, 1, 1, 0, 5, 7), false, false));
		assertEquals("1:05", twelve.formatTimeWithAmPm(date(2021, 1, 1, 13, 5, 7), false, false));
		assertEquals("12", twelve.formatHour(date(2021, 1, 1, 12, 0, 0)));

		TimeFormat twentyFour = TimeFormat.parse("HH.mm");
		assertTrue(twentyFour.is24Hour());
		// HH pads the hour to two digits, and the pattern's "." separator is also used before the
		// seconds.
		assertEquals("09.05.07", twentyFour.formatTimeWithAmPm(date(2021, 1, 1, 9, 5, 7), true, false));
		// A 24-hour pattern gives an empty am/pm text.
		assertEquals("", twentyFour.formatAmPm(date(2021, 1, 1, 9, 5, 7)));
		assertEquals("13:00", TimeFormat.parse("H:mm:ss").formatTime(date(2021, 1, 1, 13, 5, 7)));
		// A pattern that puts seconds before minutes is rejected with null.
		assertNull(TimeFormat.parse("h:ss:mm"));
	}
}
