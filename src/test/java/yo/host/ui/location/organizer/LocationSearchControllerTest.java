package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.StartedApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * The location search panel on the main screen of the started app: it lists home and the
 * recents, finds a typed name on the server, and the place picked is shown and kept in the
 * recents.
 */
public class LocationSearchControllerTest extends StartedApp {

	@Test
	public void aPlaceFoundOnTheServerIsSelectedAndListedInTheRecents() throws Exception {
		LocationManager manager = Host.geti().getModel().getLocationManager();
		manager.selectLocation(Location.ID_HOME, true);
		MainActivity activity = Robolectric.setupActivity(MainActivity.class);
		MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		LocationSearchController controller = new LocationSearchController(fragment);
		LocationSearchView view = (LocationSearchView) activity.findViewById(R.id.search_view);

		controller.open(false);
		idle(400);
		assertEquals(1, view.getItems().size());
		assertEquals("Home: Oxford", view.getItems().get(0).title);

		((EditText) activity.findViewById(R.id.search_input)).setText("Lon");
		idle(600);
		waitForItems(view, "London, United Kingdom");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.search_list);
		list.getChildAt(0).performClick();
		long end = System.currentTimeMillis() + 10000;
		while (controller.isVisible()) {
			if (System.currentTimeMillis() > end) fail("not selected");
			idle(100);
		}
		assertEquals("2643743", manager.resolveId(manager.getSelectedId()));
		assertEquals(manager.getSelectedId(), fragment.getLocationModel().getLocation().getId());
		assertEquals("London", fragment.getLocationModel().getLocation().getInfo().getName());

		idle(400);
		controller.open(false);
		idle(400);
		assertEquals(2, view.getItems().size());
		assertEquals("London", view.getItems().get(1).title);
		((EditText) activity.findViewById(R.id.search_input)).setText("Ox");
		idle(100);
		assertEquals(1, view.getItems().size());
		assertFalse(view.getItems().get(0).title.contains("London"));
	}

	private static void waitForItems(LocationSearchView view, String title) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (view.getItems().isEmpty() || !title.equals(view.getItems().get(0).title)) {
			if (System.currentTimeMillis() > end) fail("no suggestion " + title);
			idle(10);
			Thread.sleep(5);
		}
	}

	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
