/*
 * Exercises the chain of guides and offers that a GuideManager picks for the main screen. Each
 * test builds MainActivity under Robolectric, sets the stored flags and counters through
 * EditionHelper and OfferSettings, and reads which guide is chosen. next() makes a throwaway
 * manager that only reports its choice, while startNext() and startGuide2 let a guide run until
 * its dialog can be found and pressed, so its effect on the stored settings can be checked. setUp
 * shifts the default time zone and empties the remote config defaults. tearDown destroys the
 * screen, finishes any HostBoot, and restores the zone and the full-version flag, because these
 * are static state shared across tests.
 */
package yo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static yo.host.HostBoot.idleFor;
import static yo.host.HostBoot.waitUntil;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import rs.lib.AppUtils;

import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.activity.guide.EggHuntGuide;
import yo.app.activity.guide.GuideManager;
import yo.app.activity.guide.PhotoLandscapeGuide;
import yo.app.view.controls.GuideController;
import yo.host.Host;
import yo.host.HostBoot;
import yo.host.StartedApp;
import yo.host.model.HostModel;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.OfferSettings;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * The guides and offers of the main screen, Oxford the home. The device's clock is read in
 * a zone where it is 1 pm, so that the sun is up in Oxford's hours at any time of the year.
 */
public class GuideTest extends StartedApp {
	/**
	 * Home location id for the tests that set a home.
	 */
	private static final String OXFORD = "2640729";
	private static final String CAPE_TOWN = "3369157";
	/**
	 * Landscape id entered into the landscape collection as new, so that a landscape notification
	 * is due for the home.
	 */
	private static final String MEADOW = "http://landscape.example/l/oxfordmeadow";
	/**
	 * The default zone from before setUp changed it; tearDown puts it back.
	 */
	private TimeZone myZone;
	private ActivityController<MainActivity> myController;
	private MainFragment myFragment;
	private App myApp;
	private HostBoot myBoot;

	@Before
	public void setUp() {
		myZone = TimeZone.getDefault();
		// The current UTC hour: milliseconds since the epoch, divided into whole hours, taken
		// modulo 24.
		int utcHour = (int)(System.currentTimeMillis() / 3600000 % 24);
		// The offset is chosen so that local time reads 13. At UTC hour 20 the zone is GMT-7, and
		// 20 − 7 = 13; at hour 2 it is GMT+11. Offsets range from GMT-10 to GMT+13, and %+d always
		// writes the sign.
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 13 - utcHour)));
		// Empty defaults, so discount_percent is unset unless a test puts it in; the sale offer
		// depends on that value.
		FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>emptyMap());
	}

	@After
	public void tearDown() {
		// Pause, stop and destroy, in lifecycle order.
		if (myController != null) myController.pause().stop().destroy();
		// Set only by the test that pumps a HostBoot.
		if (myBoot != null) myBoot.finish();
		TimeZone.setDefault(myZone);
		// Also reset here, so a failed assertion while the flag is true cannot leak into later
		// tests.
		HostModel.fullVersion = false;
	}

	@Test
	public void theFirstGuidesRunOnceAndTheNextStartShowsNoneOfThem() throws Exception {
		// a home whose record the app does not hold yet, as a search result is picked
		HostBoot.pickHome(CAPE_TOWN);
		// Guides are turned on before newScreen, so this launch picks its own guide.
		AppUtils.suppressGuides = false;
		newScreen();
		Dialog welcome = waitForDialog();
		assertEquals("IntroGuide", guide());
		assertTrue(texts(welcome), texts(welcome).startsWith("Welcome | Swipe the screen left or right"));
		press(welcome, "OK");
		// the inspector opens after 5 s without touches, the hint under it after 5 more
		waitUntil(() -> AppProbe.texts(myApp).contains("Humidity"));
		assertTrue(AppProbe.texts(myApp), AppProbe.texts(myApp).matches(".*Cape Town \\| -?\\d+° \\| .+ \\| Feels like .+ \\| Wind .+ \\| Humidity \\d+% \\| Pressure .+"));
		waitUntil(() -> AppProbe.texts(myApp).endsWith("Tap the screen to close the weather details"));
		// A tap in the screen's body closes the inspector, which leads on to the post-inspector
		// guide.
		AppProbe.tap(myApp, 10, 600);
		waitUntil(() -> guide().equals("PostInspectorGuide, finished") && !AppProbe.texts(myApp).contains("Humidity"));
		assertTrue(EditionHelper.isIntroGuideSeen() && EditionHelper.isInspectorGuideSeen() && EditionHelper.isPostInspectorGuideSeen());

		// At the second launch the three seen flags are already stored, so none of the first
		// guides is picked.
		newScreen();
		String next = guide();
		assertFalse(next, next.matches("(Intro|Inspector|PostInspector)Guide.*"));
	}

	@Test
	public void theGuidesComeInTheirOrder() throws Exception {
		newScreen();
		// Guides are turned on only once the screen is up, so the choices come from the managers
		// that next() makes.
		AppUtils.suppressGuides = false;
		showDay(2027, 3, 30);
		LocationManager locations = Host.geti().getModel().getLocationManager();
		// With no home, the location search guide comes first.
		locations.setHomeId(null);
		assertEquals("LocationSearchGuide", next());
		locations.setHomeId(OXFORD);
		// suppressGuides overrides the other conditions, and nothing is chosen.
		AppUtils.suppressGuides = true;
		assertEquals("none", next());
		AppUtils.suppressGuides = false;
		assertEquals("IntroGuide", next());
		// From here on, each stored flag retires the guide just chosen, so the next one in the
		// order comes up.
		EditionHelper.setIntroGuideSeen(true);
		assertEquals("InspectorGuide", next());
		EditionHelper.setInspectorGuideSeen(true);
		// the home's record is read, and its landscape enters as one the device has not seen
		Host.geti().getJobsController().downloadLocationInfo2(OXFORD);
		myBoot = new HostBoot();
		// Pumps the app's jobs for up to 15000 ms, until the downloaded home record has a digest;
		// only then is the landscape entered.
		assertTrue(myBoot.pumpUntil(() -> LocationInfoCollection.geti().get(OXFORD).getServerInfo().getDigest() != null, 15000));
		// Removed first, so that readJson adds it afresh with its new mark.
		if (LandscapeInfoCollection.geti().get(MEADOW) != null) LandscapeInfoCollection.geti().remove(MEADOW);
		LandscapeInfoCollection.geti().readJson(new JSONArray("[{\"id\": \"" + MEADOW + "\", \"new\": true}]"));
		assertEquals("LandscapeNotificationGuide", next());
		locations.markAllLandscapesNotified(OXFORD);
		assertEquals("PostInspectorGuide", next());
		EditionHelper.setPostInspectorGuideSkipped(true);
		// Marks the app as installed on external storage, which brings up the storage warning
		// guide.
		myController.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		assertEquals("ExternalStorageGuide", next());
		EditionHelper.setExternalStorageWarningEnabled(false);
		// A launch count of 30 is where the setup guide is due in this order.
		EditionHelper.setLaunchCount(30);
		assertEquals("SetupGuide", next());
		EditionHelper.setSetupDone(true);
		EditionHelper.setSetupConfirmed(true);
		assertEquals("SettingsGuide", next());
		OfferSettings.setRateOfferSeen(true);
		assertEquals("NewLandscapeGuide", next());
		// With two new-landscape offers counted, that offer is passed over.
		EditionHelper.setNewLandscapeOfferCount(2);
		assertEquals("PhotoLandscapeGuide", next());
		// The full version gets no photo landscape offer.
		HostModel.fullVersion = true;
		assertEquals("none", next());
		HostModel.fullVersion = false;
		// A launch count of −1 takes this offer out of the choice.
		OfferSettings.setOfferLaunchCount(OfferSettings.photoLandscapeKey, -1);
		assertEquals("none", next());
		// A discount percent in the remote config defaults is what makes the sale offer eligible.
		FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("discount_percent", 30));
		assertEquals("SaleOfferGuide", next());
	}

	@Test
	public void offersWaitForTheirLaunchCountAndASaleStartsA30DayWindow() throws Exception {
		seeFirstGuides();
		newScreen();
		AppUtils.suppressGuides = false;
		showDay(2027, 7, 1);
		EditionHelper.setNewLandscapeOfferCount(2);
		// The offer waits for its launch count: launch 12 is too early, and 13 matches it.
		EditionHelper.setLaunchCount(12);
		OfferSettings.setOfferLaunchCount(OfferSettings.photoLandscapeKey, 13);
		assertEquals("none", next());
		EditionHelper.setLaunchCount(13);
		assertEquals("PhotoLandscapeGuide", next());
		OfferSettings.setOfferLaunchCount(OfferSettings.photoLandscapeKey, -1);

		FirebaseRemoteConfig.getInstance().setDefaults(Collections.<String, Object>singletonMap("discount_percent", 30));
		// A sale 29 days ago is still inside the 30-day window, so nothing is offered; 31 days ago
		// is outside it.
		OfferSettings.setLastSaleDate(new Date(System.currentTimeMillis() - 29L * 24 * 3600 * 1000));
		// Due one launch later than the current count of 13.
		OfferSettings.setOfferLaunchCount(OfferSettings.saleKey, 14);
		assertEquals("none", next());
		OfferSettings.setLastSaleDate(new Date(System.currentTimeMillis() - 31L * 24 * 3600 * 1000));
		GuideManager manager = new GuideManager(myFragment);
		manager.startNextGuide();
		// Starting the guide in a new sale window sets the sale's count to 0 and its delta to 4
		// before the dialog appears.
		assertEquals(0, OfferSettings.getOfferLaunchCount(OfferSettings.saleKey));
		assertEquals(4, OfferSettings.getOfferLaunchDelta(OfferSettings.saleKey));
		Dialog sale = waitForDialog();
		assertEquals("Sale | The full version is 30% off | Buy", texts(sale));
		// shown at launch 13, it comes back 4 launches later
		assertEquals(17, OfferSettings.getOfferLaunchCount(OfferSettings.saleKey));
		press(sale, "Buy");
		// Buy starts the app's store page through the market scheme and closes the dialog.
		assertEquals("market://details?id=yo.app", shadowOf(myController.get()).getNextStartedActivity().getDataString());
		assertFalse(sale.isShowing());
	}

	@Test
	public void theEggHuntWelcomesAtEasterOnce() throws Exception {
		seeFirstGuides();
		newScreen();
		AppUtils.suppressGuides = false;
		// Easter 2027 is on March 28: the hunt is on from three days before through the day
		showDay(2027, 3, 29);
		// Past the window, the hunt guide is not chosen.
		assertNotEquals("EggHuntGuide", next());
		showDay(2027, 3, 25);
		// A manager that is kept, so its guide can be followed to the end.
		GuideManager manager = new GuideManager(myFragment);
		manager.startNextGuide();
		assertEquals("EggHuntGuide", AppProbe.guide(manager));
		Dialog welcome = waitForDialog();
		assertTrue(texts(welcome), texts(welcome).matches("Easter egg hunt \\| Try to find 10 eggs we have hidden in \\w+ \\| OK"));
		press(welcome, "OK");
		assertEquals("EggHuntGuide, finished", AppProbe.guide(manager));

		// a welcome closed after its screen's guides went does not end its guide a second time
		EggHuntGuide again = new EggHuntGuide(manager);
		// Collects each finishedEvent; a second entry would mean the guide ended twice.
		List<Object> finishes = new ArrayList<>();
		again.finishedEvent.add(finishes::add);
		manager.startGuide2(again);
		welcome = waitForDialog();
		// Destroying the manager ends its guides before the welcome is pressed.
		manager.destroy();
		press(welcome, "OK");
		assertEquals(1, finishes.size());

		newScreen();
		// A new screen on a day inside the window: the hunt has already welcomed once, so it is
		// not chosen again.
		showDay(2027, 3, 28);
		assertNotEquals("EggHuntGuide", next());
	}

	@Test
	public void thePhotoLandscapeOfferLeadsToTheLandscapeButtonOrComesBackLater() throws Exception {
		newScreen();
		// Launch 10 is the base from which the next due launch is worked out.
		EditionHelper.setLaunchCount(10);
		GuideManager manager = new GuideManager(myFragment);
		// cancelled with "Remind Me Later": back after the delta (10 at first), which doubles
		manager.startGuide2(new PhotoLandscapeGuide(manager));
		Dialog welcome = waitForDialog();
		assertTrue(texts(welcome), texts(welcome).matches("Add your photo to \\w+ \\| Add \\| Remind Me Later"));
		// idleFor lets the cancel's handlers store the new count and delta.
		welcome.cancel();
		idleFor(100);
		// 10 + the starting delta of 10 gives launch 20, and the delta doubles to 20.
		assertEquals(20, OfferSettings.getOfferLaunchCount(OfferSettings.photoLandscapeKey));
		assertEquals(20, OfferSettings.getOfferLaunchDelta(OfferSettings.photoLandscapeKey));

		// Add: the landscape button is highlighted with a tooltip; a tap on it opens the organizer
		List<Integer> results = new ArrayList<>();
		manager.startGuide2(new PhotoLandscapeGuide(manager));
		press(waitForDialog(), "Add");
		// Waits for the landscape button's guide, then records each result it ends with.
		watchButtonGuide(results);
		assertTrue(AppProbe.texts(myApp).endsWith("Tap \"Landscape\" button to open landscapes drawer"));
		AppProbe.tap(myApp, () -> myApp.getView().screen.getTopBar().getToolbar().leftButton);
		waitUntil(() -> !results.isEmpty());
		assertEquals(GuideController.RESULT_DONE, (int) results.get(0));
		Intent organizer = waitForActivity();
		assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
		assertTrue(organizer.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false));
		// After the organizer opens, the count of −1 retires the offer.
		assertEquals(-1, OfferSettings.getOfferLaunchCount(OfferSettings.photoLandscapeKey));

		// Add, then a touch elsewhere: a skip, and with "Remind Me Later" the offer comes back
		results.clear();
		manager.startGuide2(new PhotoLandscapeGuide(manager));
		press(waitForDialog(), "Add");
		watchButtonGuide(results);
		// A tap away from the button, in the screen's body.
		AppProbe.tap(myApp, 300, 600);
		waitUntil(() -> !results.isEmpty());
		assertEquals(GuideController.RESULT_DISMISSED, (int) results.get(0));
		// The current launch 10 plus the delta of 20 gives 30, and the delta doubles again to 40.
		waitUntil(() -> OfferSettings.getOfferLaunchCount(OfferSettings.photoLandscapeKey) == 30);
		assertEquals(40, OfferSettings.getOfferLaunchDelta(OfferSettings.photoLandscapeKey));
		assertFalse(AppProbe.texts(myApp).contains("Landscape"));
	}

	@Test
	public void theOffersDialogsDoWhatTheySay() throws Exception {
		seeFirstGuides();
		newScreen();
		AppUtils.suppressGuides = false;
		showDay(2027, 7, 1);
		// Launch 1, together with the storage flag, makes the storage warning the first guide.
		EditionHelper.setLaunchCount(1);
		myController.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_EXTERNAL_STORAGE;
		startNext();
		Dialog warning = waitForDialog();
		assertTrue(texts(warning), texts(warning).endsWith("| Show again | OK"));
		((CheckBox) find(warning.getWindow().getDecorView(), "Show again")).setChecked(false);
		press(warning, "OK");
		assertFalse(EditionHelper.isExternalStorageWarningEnabled());

		// the new landscape: Open shows it
		startNext();
		Dialog offer = waitForDialog();
		assertEquals("New landscape - Americana | Open", texts(offer));
		// Showing the offer counts it once.
		assertEquals(1, EditionHelper.getNewLandscapeOfferCount());
		press(offer, "Open");
		// Open switches the scene to that landscape and marks it as visited.
		waitUntil(() -> AppProbe.landscape(myApp).equals("com.yowindow.americana, loaded"));
		assertTrue(EditionHelper.isLandscapeVisited("com.yowindow.americana"));

		// the rating prompt, at launch 30
		EditionHelper.setLaunchCount(30);
		startNext();
		Dialog rate = waitForDialog();
		assertTrue(texts(rate), texts(rate).matches("(.* \\| )?Rate \\w+( \\| .*)?"));
		// Showing the prompt marks the rate offer as seen.
		assertTrue(OfferSettings.isRateOfferSeen());
	}

	/**
	 * Stores the first guides and the setup as done, so a test can reach the later guides and
	 * offers.
	 */
	private void seeFirstGuides() {
		EditionHelper.setIntroGuideSeen(true);
		EditionHelper.setInspectorGuideSeen(true);
		EditionHelper.setPostInspectorGuideSeen(true);
		EditionHelper.setSetupDone(true);
		EditionHelper.setSetupConfirmed(true);
	}

	/**
	 * The main screen, as at a launch, once its guide has started.
	 */
	private void newScreen() throws Exception {
		// The previous screen is torn down first, as between two launches.
		if (myController != null) myController.pause().stop().destroy();
		myController = Robolectric.buildActivity(MainActivity.class).setup();
		// The fragment sits in the activity's content view; its app controller is what AppProbe
		// inspects.
		myFragment = (MainFragment) myController.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		myApp = myFragment.getAppController();
		waitUntil(() -> myApp.isControlsCreated() && AppProbe.waitScreen(myApp).equals("hidden"));
	}

	/**
	 * The guide a new guide manager chooses; it goes before it launches.
	 */
	private String next() {
		GuideManager manager = new GuideManager(myFragment);
		manager.startNextGuide();
		String name = AppProbe.guide(manager);
		// The name is read first, since destroying the manager ends its guide.
		manager.destroy();
		return name;
	}

	private void startNext() {
		// The manager is not kept, and its guide runs on until it shows its dialog.
		new GuideManager(myFragment).startNextGuide();
	}

	private String guide() {
		// The guide of the activity's own manager, as AppProbe reports it with its state.
		return AppProbe.guide(myController.get());
	}

	/**
	 * The main screen shows noon of the day in Oxford (GMT, or BST from the end of March).
	 */
	private void showDay(int year, int month, int day) {
		AppProbe.onGl(myApp, () -> {
			java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("Europe/London"));
			// clear() drops every field of the current time, so only the date and 12:00 London
			// time are set. Calendar months start at 0, hence month − 1.
			c.clear();
			c.set(year, month - 1, day, 12, 0);
			myApp.getTimeController().setTime(c.getTimeInMillis());
			return null;
		});
		// Idles so the new time is taken up, then runs an empty GL job, which returns only once
		// the GL thread has reached it.
		idleFor(100);
		AppProbe.onGl(myApp, () -> null);
	}

	private void watchButtonGuide(List<Integer> results) throws Exception {
		// Polls on the GL thread until the landscape button has a guide, then adds the listener on
		// that thread too.
		waitUntil(() -> AppProbe.onGl(myApp, () -> myApp.getView().ui.getTopBar().getLandscapeButton().getGuide() != null));
		AppProbe.onGl(myApp, () -> {
			// Records the result code of each ButtonGuideEvent the guide finishes with.
			myApp.getView().ui.getTopBar().getLandscapeButton().getGuide().finished.add(e -> results.add(((GuideController.ButtonGuideEvent) e).result));
			return null;
		});
		waitUntil(() -> AppProbe.texts(myApp).contains("Landscape"));
	}

	/**
	 * The dialog shown next, after the guides' 5 s without touches.
	 */
	private Dialog waitForDialog() throws Exception {
		// The latest dialog before waiting, so one that is already showing is not taken as the
		// next.
		Dialog last = ShadowDialog.getLatestDialog();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != last && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private Intent waitForActivity() throws Exception {
		Intent[] intent = new Intent[1];
		// getNextStartedActivity takes the intent off the queue, so it is kept in the one-cell
		// array as it is read; the array is what lets the lambda assign it.
		waitUntil(() -> (intent[0] = shadowOf(myController.get()).getNextStartedActivity()) != null);
		return intent[0];
	}

	private static String texts(Dialog dialog) {
		return HostBoot.texts(dialog.getWindow().getDecorView());
	}

	private static void press(Dialog dialog, String label) {
		// Clicks the first view with that text, then idles 100 ms so the click's work runs.
		find(dialog.getWindow().getDecorView(), label).performClick();
		idleFor(100);
	}

	private static View find(View view, String text) {
		List<View> found = new ArrayList<>();
		collect(view, text, found);
		// Fails the test instead of returning null.
		if (found.isEmpty()) fail("no " + text);
		return found.get(0);
	}

	private static void collect(View view, String text, List<View> found) {
		// The search is depth-first and checks a view before its children, so the first match is
		// the outermost one, earliest in child order.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) found.add(view);
		if (!(view instanceof android.view.ViewGroup)) return;
		for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			collect(((android.view.ViewGroup) view).getChildAt(i), text, found);
		}
	}

}
