/*
 * Checks RsLocale's translation fallbacks, indexed formatting, its right-to-left flag and change
 * notifications, and the month and weekday names DateNames derives from the current table. setUp
 * loads the English table from assets before each test, and the fallbacks below rely on it.
 * RsLocale's tables and DateNames' cache are static, so the tests set the locale they need and
 * clear the name cache around their use.
 */
package rs.lib.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class RsLocaleTest {
	@Before
	public void setUp() {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		RsLocale.loadLocale("lang/en.js", "en");
	}

	@Test
	public void tableFromAssetsFallsBackToEnglishThenToTheKey() throws Exception {
		// The German table has an empty string for Done and a number for n. For both, the
		// expectations below get the key text back.
		RsLocale.addTranslations("de", new JSONObject("{\"January\":\"Januar\",\"Done\":\"\",\"n\":5}"));
		// Loading a missing asset must not throw or disturb the lookups that follow.
		RsLocale.loadLocale("lang/none.js", "xx");
		RsLocale.setLocale("de");
		assertEquals("Januar", RsLocale.translate("January"));
		// id_short_hour has no German entry, so it comes from the English table.
		assertEquals("h", RsLocale.translate("id_short_hour"));
		assertEquals("Done", RsLocale.translate("Done"));
		assertEquals("n", RsLocale.translate("n"));
		assertEquals("unknown key", RsLocale.translate("unknown key"));

		// Cleared so names are rebuilt from the German table, and cleared again afterwards so
		// later tests don't see German names.
		DateNames.clearCache();
		assertEquals("Januar", DateNames.getLongMonthNames().get(0));
		// Only the long January has a German entry, so the short names come out in English, as
		// "May" shows.
		assertEquals("Jan", DateNames.getShortMonthNames().get(0));
		assertEquals("May", DateNames.getShortMonthNames().get(4));
		// Weekday lists start at Sunday, index 0.
		assertEquals("Su", DateNames.getVeryShortWeekdayNames().get(0));
		DateNames.clearCache();
	}

	@Test
	public void formatFillsIndexedArguments() {
		RsLocale.setLocale("en");
		assertEquals("3 of 5", RsLocale.format("{0} of {1}", "3", "5"));
		assertEquals("b a b", RsLocale.format("{1} {0} {1}", "a", "b"));
		// An argument index with no argument becomes empty, leaving two spaces.
		assertEquals("x  y", RsLocale.format("x {2} y", "a"));
		assertEquals("2 days ago", RsLocale.format("{0} ago", "2 days"));
	}

	@Test
	public void setLocaleNotifiesAndSetsRightToLeft() {
		final AtomicInteger changes = new AtomicInteger();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event event) {
				changes.incrementAndGet();
			}
		};
		RsLocale.changeNotifier.add(listener);
		// Both Arabic and a Persian tag with a region switch rtl on.
		RsLocale.setLocale("ar");
		assertTrue(RsLocale.rtl);
		RsLocale.setLocale("fa-IR");
		assertTrue(RsLocale.rtl);
		RsLocale.setLocale("en");
		assertFalse(RsLocale.rtl);
		assertEquals("Done", RsLocale.getDoneLabel());
		RsLocale.changeNotifier.remove(listener);
		// Each of the three setLocale calls notified once.
		assertEquals(3, changes.get());
	}
}
