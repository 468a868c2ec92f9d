/*
 * Checks that ModelProvider formats values in the unit system that is current, and that choosing a
 * system or applying edits to one raises onChange only when something changes. The provider is a
 * shared instance, so setUp selects the metric system before each test.
 */
package rs.lib.unit;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class UnitTest {
	/**
	 * Shared across tests, so any state one test leaves behind is seen by the next.
	 */
	private final ModelProvider myProvider = ModelProvider.geti();

	@Before
	public void setUp() {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		myProvider.setCurrentSystemId("metric");
	}

	@Test
	public void choosingOrEditingASystemChangesTheOutputAndNotifies() {
		final AtomicInteger changes = new AtomicInteger();
		EventListener listener = new EventListener() {
			@Override
			public void onEvent(Event e) {
				changes.incrementAndGet();
			}
		};
		myProvider.onChange.add(listener);
		try {
			myProvider.setCurrentSystemId("russia");
			// Choosing the system that is already current does not notify again.
			myProvider.setCurrentSystemId("russia");
			assertEquals(1, changes.get());
			// 1013.25 mbar is written as 760 mm Hg, and the true flag adds the unit name.
			assertEquals("760 mm Hg", myProvider.formatValue("pressure", 1013.25f, true));
			assertEquals("location", myProvider.getUnitSystem().getPressureLevel());

			myProvider.setCurrentSystemId("custom");
			UnitSystem custom = myProvider.getSystem("custom");
			custom.setUnit("wind_speed", "mph");
			custom.setUnit("pressure", "inhg");
			custom.apply();
			custom.apply();
			// Choosing custom is the second change and the first apply is the third; the second
			// apply, with nothing new to apply, adds none.
			assertEquals(3, changes.get());
			// 10 becomes 22, a factor of about 2.24; the false flag leaves out the unit name.
			assertEquals("22", myProvider.formatValue("wind_speed", 10f, false));
			assertEquals("29.92 inHg", myProvider.formatValue("pressure", 1013.25f, true));
			assertEquals("20", myProvider.formatValue("temperature", 20f, false));

			// Leaves the custom system on kph and mbar instead of mph and inHg for later users of
			// the shared provider.
			custom.setUnit("wind_speed", "kph");
			custom.setUnit("pressure", "mbar");
			custom.apply();
		}
		finally {
			// Removes the listener in finally so the shared provider drops it even when an
			// assertion fails.
			myProvider.onChange.remove(listener);
		}
	}
}
