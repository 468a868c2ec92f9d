/*
 * Checks sun and moon rise and set times, sun positions and moon phases against known values for
 * London and Tromsø. Each test runs once for each zone that zones() lists. setUp makes that zone
 * the JVM default and tearDown restores the previous one. Dates are built with gmt() and compared
 * by their hour and minute fields, so the expected clock times must hold in every zone.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;

import rs.lib.geo.EarthPosition;

/**
 * Runs in several default time zones: gmt and local dates are read by their fields.
 */
@RunWith(Parameterized.class)
public class RiseSetTimeTest {
	/**
	 * Latitude, then longitude in degrees, west negative.
	 */
	private static final EarthPosition LONDON = new EarthPosition(51.5074f, -0.1278f);
	/**
	 * Tromsø lies north of the Arctic Circle, with polar day in June and polar night in December.
	 */
	private static final EarthPosition TROMSO = new EarthPosition(69.65f, 18.96f);
	private final String myZone;
	private TimeZone myDefaultZone;

	@Parameterized.Parameters(name = "{0}")
	public static Collection<Object[]> zones() {
		// Zones with a zero, a half-hour and a negative offset from UTC.
		return Arrays.asList(new Object[][] {{"UTC"}, {"Asia/Kolkata"}, {"America/Los_Angeles"}});
	}

	public RiseSetTimeTest(String zone) {
		myZone = zone;
	}

	@Before
	public void setUp() {
		// Saved for tearDown, because the default zone is JVM-wide and would leak into later
		// tests.
		myDefaultZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone(myZone));
	}

	@After
	public void tearDown() {
		TimeZone.setDefault(myDefaultZone);
	}

	@Test
	public void sunRiseAndSetInLondonAndPolarDayAndNight() {
		// as MomentDay does: local midnight of 2020-06-21 in BST (+1) as gmt, 2020-06-20 23:00
		RiseSetTime sun = new RiseSetTime(LONDON, gmt(2020, 6, 20, 23, 0), 1, RiseSetType.SUN);
		// 4:43 and 21:21 are London's BST clock times, so the returned dates carry local time in
		// their fields. They are checked within 3 minutes.
		assertMinutes(4 * 60 + 43, sun.getRiseTime());
		assertMinutes(21 * 60 + 21, sun.getSetTime());
		// The rise falls on the 21st, the local day, not on the 20th of the gmt midnight passed
		// in.
		assertEquals(21, sun.getRiseTime().getDate());

		// The human-dark bounds lie further from noon than sunrise and sunset, so their rise is
		// earlier and their set later.
		RiseSetTime dark = new RiseSetTime(LONDON, gmt(2020, 6, 20, 23, 0), 1, RiseSetType.SUN_HUMAN_DARK);
		assertTrue(dark.getRiseTime().before(sun.getRiseTime()));
		assertTrue(dark.getSetTime().after(sun.getSetTime()));

		// Local midnight at UTC+2 is 22:00 gmt the day before. Polar day gives neither a rise nor
		// a set, and so does the polar night below.
		RiseSetTime day = new RiseSetTime(TROMSO, gmt(2020, 6, 20, 22, 0), 2, RiseSetType.SUN);
		assertNull(day.getRiseTime());
		assertNull(day.getSetTime());
		RiseSetTime night = new RiseSetTime(TROMSO, gmt(2020, 12, 20, 23, 0), 1, RiseSetType.SUN);
		assertNull(night.getRiseTime());
		assertNull(night.getSetTime());
	}

	@Test
	public void sunPositionAtLondonSolarNoon() {
		SunMoonStateComputer c = new SunMoonStateComputer();
		// solar noon of 2020-06-21 in London is about 12:02 UTC
		c.setDate(gmt(2020, 6, 21, 12, 2));
		AstroPosition sun = c.compute(LONDON).sunPosition;
		// 61.93° is 90 − 51.51 (latitude) + 23.44 (solstice declination). At solar noon the sun
		// stands due south, at azimuth 180.
		assertEquals(61.93, sun.elevation, 0.1);
		assertEquals(180, sun.azimuth, 1);
		// compute also stores the sun's elevation in the computer's state, to exactly the same
		// value.
		assertEquals(sun.elevation, c.state.sunState.elevation, 0);

		// Date.UTC takes years since 1900 and a zero-based month, so 120, 5 is June 2020. setTime
		// with these milliseconds gives the same instant as setDate above.
		c.setTime(Date.UTC(120, 5, 21, 12, 2, 0));
		assertEquals(61.93, c.getSunPosition(LONDON).elevation, 0.1);

		SunPositionCalculator p = new SunPositionCalculator();
		p.setDate(gmt(2020, 6, 21, 9, 0));
		// Three hours either side of the 12:02 noon tell a rising sun from a setting one.
		assertTrue(AstroUtil.isRising(p.calculate(LONDON)));
		p.setDate(gmt(2020, 6, 21, 15, 0));
		assertFalse(AstroUtil.isRising(p.calculate(LONDON)));
	}

	@Test
	public void moonPhaseAndRise() {
		SunMoonStateComputer c = new SunMoonStateComputer();
		// full moon 2020-10-31 14:49 UTC, new moon 2020-11-15 05:07 UTC
		c.setDate(gmt(2020, 10, 31, 14, 49));
		// Phase runs from 0 at new moon to 1 at full moon, checked within 0.005. Growing holds
		// before the full moon and not after it.
		assertEquals(1, c.compute(LONDON).moonPhase, 0.005);
		c.setDate(gmt(2020, 11, 15, 5, 7));
		assertEquals(0, c.compute(LONDON).moonPhase, 0.005);
		c.setDate(gmt(2020, 10, 28, 0, 0));
		assertTrue(c.compute(LONDON).moonGrowing);
		c.setDate(gmt(2020, 11, 3, 0, 0));
		assertFalse(c.compute(LONDON).moonGrowing);

		// the full moon rises near sunset, 16:36 in London on that day
		RiseSetTime moon = new RiseSetTime(LONDON, gmt(2020, 10, 31, 0, 0), 0, RiseSetType.MOON);
		assertNotNull(moon.getRiseTime());
		int rise = moon.getRiseTime().getHours() * 60 + moon.getRiseTime().getMinutes();
		// The window from 15:30 to 18:00 around 16:36 absorbs the model's error, and the failure
		// message prints the RiseSetTime.
		assertTrue("moon rise " + moon, rise > 15 * 60 + 30 && rise < 18 * 60);
		c.setDate(moon.getRiseTime());
		// -0.833° is the refraction-corrected horizon altitude. At its computed rise time, the
		// moon's elevation must be there within 0.05°.
		assertEquals(-0.833, c.compute(LONDON).moonPosition.elevation, 0.05);
	}

	/**
	 * A date whose fields in the default time zone show the given time.
	 */
	private static Date gmt(int year, int month, int day, int hours, int minutes) {
		// The deprecated constructor counts years from 1900 and months from 0 and reads the fields
		// in the default zone. For example, gmt(2020, 6, 20, 23, 0) becomes new Date(120, 5, 20,
		// 23, 0).
		return new Date(year - 1900, month - 1, day, hours, minutes);
	}

	private static void assertMinutes(int expected, Date d) {
		// Compares minutes after midnight with a tolerance of 3, for example 4 * 60 + 43 = 283.
		assertEquals(expected, d.getHours() * 60 + d.getMinutes(), 3);
	}
}
