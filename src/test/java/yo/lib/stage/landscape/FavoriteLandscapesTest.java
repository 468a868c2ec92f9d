/*
 * Exercises FavoriteLandscapes as an ordered set of landscape ids whose edits stay silent until
 * apply. apply then sends one "change" event carrying a FavoriteLandscapesDelta, and a listener
 * records the events so their count can be checked after each apply.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;

@RunWith(RobolectricTestRunner.class)
public class FavoriteLandscapesTest {
	@Test
	public void idsKeepTheirOrderOnceEachAndChangesAreToldOnApply() {
		FavoriteLandscapes favorites = new FavoriteLandscapes();
		final List<Event> events = new ArrayList<Event>();
		favorites.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				events.add(event);
			}
		});

		favorites.add("com.yowindow.village");
		favorites.add("http://landscape.example/l/thames");
		favorites.add("file:///sdcard/landscapes/lake.yla");
		// A duplicate add is ignored, so the village keeps its first place.
		favorites.add("com.yowindow.village");
		favorites.remove("http://landscape.example/l/thames");
		// Removing an id that is already gone does nothing, and the add after it puts the http id
		// last: village, lake file, http id.
		favorites.remove("http://landscape.example/l/thames");
		favorites.add("http://landscape.example/l/thames");
		favorites.setDefaultId("com.yowindow.village");
		assertEquals(Arrays.asList("com.yowindow.village", "file:///sdcard/landscapes/lake.yla", "http://landscape.example/l/thames"), favorites.getIds());
		assertTrue(favorites.have("file:///sdcard/landscapes/lake.yla"));
		assertEquals("com.yowindow.village", favorites.getDefaultId());

		// Every edit so far goes out as one change, and an apply without edits tells nothing.
		assertTrue(events.isEmpty());
		favorites.apply();
		// The second apply has no pending edits, so the count stays at 1.
		favorites.apply();
		assertEquals(1, events.size());
		assertEquals("change", events.get(0).getType());
		assertTrue(((FavoriteLandscapesDelta) ((EventMessage) events.get(0)).data).all);

		// The test requires getIds to return a list that clear does not empty, which the size
		// check of 3 below confirms.
		List<String> before = favorites.getIds();
		favorites.clear();
		favorites.apply();
		assertEquals(2, events.size());
		assertTrue(favorites.getIds().isEmpty());
		assertFalse(favorites.have("com.yowindow.village"));
		assertEquals(3, before.size());
	}
}
