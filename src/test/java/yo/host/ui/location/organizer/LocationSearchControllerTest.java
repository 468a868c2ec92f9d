/*
 * Drives the location search panel and the location search screen of the started app on
 * Robolectric's paused main looper, moving the looper's clock with idle(ms) so that work queued
 * after typing, opening or a tap can run. Each test builds MainActivity into myMain, and tearDown
 * pauses and stops it, so every test assigns that field before anything else can fail. The first
 * two tests put a LocationSearchController on the main fragment, type into search_input and wait
 * on the view's item list. The third follows the intent the fragment starts and drives
 * LocationSearchActivity's SearchView suggestions.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.HostBoot.waitUntil;

import android.app.Activity;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import rs.lib.net.InternetAccess;

import yo.app.AppProbe;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.StartedApp;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * The location search panel on the main screen of the started app: it lists home and the
 * recents, finds a typed name on the server (again, after an error, on retry), and the place
 * picked is shown and kept in the recents. The location search screen sends back the place
 * tapped in its search box's suggestions.
 */
public class LocationSearchControllerTest extends StartedApp {
	/**
	 * Kept in a field so that tearDown can end the activity's lifecycle even when a test fails
	 * partway through.
	 */
	private ActivityController<MainActivity> myMain;

	@After
	public void tearDown() {
		// The pause and stop calls return the same controller, so AppProbe.destroy is given an
		// activity that is already stopped.
		AppProbe.destroy(myMain.pause().stop());
	}

	@Test
	public void aPlaceFoundOnTheServerIsSelectedAndListedInTheRecents() throws Exception {
		LocationManager manager = Host.geti().getModel().getLocationManager();
		// Home is selected before the screen is built, so the panel opens with home as its only
		// item.
		manager.selectLocation(Location.ID_HOME, true);
		myMain = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = myMain.get();
		MainFragment fragment = (MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		// The controller is built by hand on the fragment that the activity placed in
		// android.R.id.content.
		LocationSearchController controller = new LocationSearchController(fragment);
		LocationSearchView view = (LocationSearchView) activity.findViewById(R.id.search_view);

		controller.open(false);
		// Advances the looper 400 ms so the opening has run before the items are read.
		idle(400);
		assertEquals(1, view.getItems().size());
		assertEquals("Home: Oxford", view.getItems().get(0).title);

		((EditText) activity.findViewById(R.id.search_input)).setText("Lon");
		// Moves the clock 600 ms past the typing, then polls until the server's answer heads the
		// list.
		idle(600);
		waitForItems(view, "London, United Kingdom");
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.search_list);
		list.getChildAt(0).performClick();
		// Selection completes asynchronously. The loop advances the looper in 100 ms steps until
		// the panel hides, and fails after 10 s of wall time.
		long end = System.currentTimeMillis() + 10000;
		while (controller.isVisible()) {
			if (System.currentTimeMillis() > end) fail("not selected");
			idle(100);
		}
		// getSelectedId goes through resolveId before the comparison, so the check holds whatever
		// form the selected id takes.
		assertEquals("2643743", manager.resolveId(manager.getSelectedId()));
		assertEquals(manager.getSelectedId(), fragment.getLocationModel().getLocation().getId());
		assertEquals("London", fragment.getLocationModel().getLocation().getInfo().getName());

		idle(400);
		// Reopened, the panel lists two items, home and then London, which shows the place just
		// picked was kept as a recent.
		controller.open(false);
		idle(400);
		assertEquals(2, view.getItems().size());
		assertEquals("London", view.getItems().get(1).title);
		((EditText) activity.findViewById(R.id.search_input)).setText("Ox");
		// After only 100 ms the list holds one item, and it is not London, so the listed items
		// follow the typed text.
		idle(100);
		assertEquals(1, view.getItems().size());
		assertFalse(view.getItems().get(0).title.contains("London"));
	}

	@Test
	public void retryAfterAFailedSearchLoadsAgain() throws Exception {
		myMain = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = myMain.get();
		LocationSearchController controller = new LocationSearchController((MainFragment) activity.getSupportFragmentManager().findFragmentById(android.R.id.content));
		controller.open(false);
		idle(400);
		View retry = activity.findViewById(R.id.retry_button);
		// Locked access makes the search fail and the retry button appear. The finally block
		// unlocks it even if waitUntil times out, so the retry and later tests run with access.
		InternetAccess.setLocked(true);
		try {
			((EditText) activity.findViewById(R.id.search_input)).setText("Lon");
			waitUntil(() -> retry.isShown());
		} finally {
			InternetAccess.setLocked(false);
		}
		// With access back, the retry loads the same typed text again, and London has to come
		// first.
		retry.performClick();
		waitForItems((LocationSearchView) activity.findViewById(R.id.search_view), "London, United Kingdom");
	}

	@Test
	public void theSearchScreenSendsBackThePlaceTappedInItsSuggestions() throws Exception {
		myMain = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = myMain.get();
		((MainFragment) main.getSupportFragmentManager().findFragmentById(android.R.id.content)).openLocationSearch(null, false);
		// Robolectric records the intent started for a result instead of launching it, so the
		// search screen is built from that recorded intent.
		Intent opened = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<LocationSearchActivity> controller = Robolectric.buildActivity(LocationSearchActivity.class, opened).setup();
		LocationSearchActivity activity = controller.get();
		// Robolectric's search manager knows no searchable, and its window manager shows no window:
		// the box gets the searchable the system reads from the screen's manifest entry, and the
		// screen's window is shown, as the box asks for suggestions only then
		ActivityInfo info = main.getPackageManager().getActivityInfo(opened.getComponent(), PackageManager.GET_META_DATA);
		// The search box is taken as the first child of the screen's content view.
		SearchView box = (SearchView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// getActivityMetaData is a hidden SearchableInfo method, reached by reflection, that
		// builds the searchable from the activity's meta data; the trailing 0 is its int argument.
		box.setSearchableInfo(ReflectionHelpers.callStaticMethod(SearchableInfo.class, "getActivityMetaData",
				ClassParameter.from(Context.class, activity), ClassParameter.from(ActivityInfo.class, info), ClassParameter.from(int.class, 0)));
		// handleAppVisibility is called on the decor view's ViewRootImpl by reflection, with true.
		ReflectionHelpers.callInstanceMethod(activity.getWindow().getDecorView().getViewRootImpl(), "handleAppVisibility", ClassParameter.from(boolean.class, true));
		idle(100);
		// With submit set to false, the query only fills the box and is not sent as a search.
		box.setQuery("Lon", false);
		AutoCompleteTextView input = (AutoCompleteTextView) box.findViewById(androidx.appcompat.R.id.search_src_text);
		// Waits until the suggestion adapter holds exactly one row.
		waitUntil(() -> input.getAdapter().getCount() == 1);
		input.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Delivering the intent the activity started as a new intent lets the activity handle the
		// tapped suggestion, after which it has to be finishing with a result.
		controller.newIntent(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals("2643743", shadowOf(activity).getResultIntent().getStringExtra("extraLocationId"));
	}

	/**
	 * Polls until the first item's title equals the given title. Each round advances the looper 10
	 * ms and sleeps 5 ms of real time, and the wait fails after 10 s. Only the first item is
	 * compared.
	 */
	private static void waitForItems(LocationSearchView view, String title) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (view.getItems().isEmpty() || !title.equals(view.getItems().get(0).title)) {
			if (System.currentTimeMillis() > end) fail("no suggestion " + title);
			idle(10);
			Thread.sleep(5);
		}
	}

	private static void idle(long ms) {
		// idleFor runs every task due within the next ms milliseconds on the paused main looper
		// and moves its clock by that much.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
