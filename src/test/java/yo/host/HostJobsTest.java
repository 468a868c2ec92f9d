/*
 * Drives the started Host through its background jobs and its kept state under Robolectric. Each
 * test gets a fresh HostBoot, whose Host has had a home picked and whose ongoing notification (id
 * 30) has already appeared, and tearDown finishes that boot. A job is started by its pending id,
 * usually the one lastJob returns right after scheduling. The test then pumps the main looper
 * until the JobService shadow reports finished, and checks whether the job asked to be
 * rescheduled. Results are read straight from the shared singletons a job writes to, such as
 * LocationInfoCollection, WeatherManager's cache and HostModel2.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobService;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.unit.ModelProvider;
import yo.app.AppProbe;
import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.service.OngoingNotificationService;
import yo.host.job.JobsController;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.NotificationSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.photo.PhotoLandscape;
import yo.widget.small.NanoWidgetProvider;

/**
 * The program's start, what it keeps for the next one, and its background jobs,
 * with Host booted from the manifest and the server stand-in answering.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class)
public class HostJobsTest {
	/**
	 * Location ids whose records the tests load through the location info job; after a restart
	 * their order in the recent list is checked.
	 */
	private static final String BERLIN = "2950159";
	private static final String LONDON = "2643743";
	private static final String DUBLIN = "2964574";
	/**
	 * myHost stays the first boot's Host; a test that calls restart works on the Host that restart
	 * returns instead.
	 */
	private HostBoot myBoot;
	private Host myHost;

	/**
	 * The server is started once for the class, before any Host boots, so the Hosts booted in
	 * setUp can download from it.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		HostBoot.startServer();
	}

	/**
	 * The home is picked before the wait, so the ongoing notification and the home jobs exist by
	 * the time a test body begins; the wait allows up to 10 s.
	 */
	@Before
	public void setUp() throws Exception {
		myBoot = new HostBoot();
		myHost = myBoot.host();
		HostBoot.pickHome("2640729");
		// the ongoing notification service is started on the main thread after onCreate
		assertTrue(myBoot.pumpUntil(() -> HostBoot.notification(30) != null, 10000));
	}

	/**
	 * Runs after failed tests too, so the next test boots its own Host.
	 */
	@After
	public void tearDown() {
		myBoot.finish();
	}

	/**
	 * Checks the start's results, then the two periodic home weather jobs. Each repeats every 15
	 * minutes (15 * 60000 = 900000 ms), is persisted, and carries the "#home" location and the
	 * "notification" client item.
	 */
	@Test
	public void startRunsThroughAndThePeriodicJobsBringTheHomeWeather() throws Exception {
		assertTrue(myHost.isReady());
		assertEquals("en", RsLocale.getLanguageCode(RsLocale.getLanguage()));
		assertNotNull(HostModel2.geti().filePath);
		assertTrue(myHost.isServiceRunning());
		List<JobInfo> periodic = new ArrayList<>();
		for (JobInfo job : HostBoot.jobScheduler().getAllPendingJobs()) {
			if (job.isPeriodic()) periodic.add(job);
		}
		// Exactly two periodic jobs are expected; the loop above leaves out any one-off pending
		// jobs.
		assertEquals(2, periodic.size());
		for (JobInfo job : periodic) {
			assertEquals(15 * 60000L, job.getIntervalMillis());
			assertTrue(job.isPersisted());
			assertEquals("#home", job.getExtras().getString("locationId"));
			assertEquals("notification", job.getExtras().getString("clientItem"));
		}
		// run when the cached weather has expired, they download it again
		DateUtils.setNow(new Date(System.currentTimeMillis() + 4 * 3600000L));
		try {
			List<JobService> services = new ArrayList<>();
			for (JobInfo job : periodic) {
				services.add(myBoot.startJob(job));
			}
			// Waits up to 15 s for every started service to report finished; a service still
			// running makes the wait time out and the test fail.
			assertTrue(myBoot.pumpUntil(() -> services.stream().allMatch(s -> shadowOf(s).getIsJobFinished()), 15000));
			for (JobService service : services) {
				// No reschedule request means each job reported success to the scheduler.
				assertFalse(shadowOf(service).getIsRescheduleNeeded());
			}
			assertFalse(isExpired("2640729", "current"));
			assertFalse(isExpired("2640729", "forecast"));
		} finally {
			// The clock goes back to real time in finally, so a failed assertion cannot leave the
			// shifted time for later tests.
			DateUtils.setNow(null);
		}
		// the weather answer carried the server's digest of the home record, so its info was
		// downloaded again by the location info job
		assertTrue(myBoot.pumpUntil(() -> LocationInfoCollection.geti().get("2640729").getServerInfo().getDigest() != null, 15000));
	}

	/**
	 * Sets the home, the recents, a favorite, the unit system and a widget's location, saves them,
	 * restarts, and checks that each one comes back.
	 */
	@Test
	public void theKeptStateIsBackAfterARestart() throws Exception {
		LocationManager manager = myHost.getModel().getLocationManager();
		for (String id : new String[] {BERLIN, LONDON, DUBLIN}) {
			loadRecord(id);
		}
		manager.setHomeId(BERLIN);
		// London and then Dublin are selected, so after restart the recent list is expected as
		// Dublin, London, then the home id from setUp, the latest first.
		manager.selectLocation(LONDON);
		manager.selectLocation(DUBLIN);
		manager.setFavoriteLocation(DUBLIN, true);
		// Selecting Location.ID_HOME with true makes home the selection that survives the restart,
		// as the first check after restart expects.
		manager.selectLocation(Location.ID_HOME, true);
		manager.apply();
		ModelProvider.geti().setCurrentSystemId("uk");
		int widget = myBoot.bindWidget(NanoWidgetProvider.class, 110, 40);
		myHost.getModel().getWidgetConfig().findWidget(widget).locationId = BERLIN;
		myHost.getModel().getWidgetConfig().apply();
		// invalidate followed by a pump lets the changed options be written before the restart
		// reads them back.
		HostModel2.geti().invalidate();
		myBoot.pump();

		// Boots a new Host; every later check in this test uses it and not myHost.
		Host host = myBoot.restart();
		manager = host.getModel().getLocationManager();
		assertEquals(BERLIN, manager.getHomeId());
		assertEquals(Location.ID_HOME, manager.getSelectedId());
		assertEquals(Arrays.asList(DUBLIN, LONDON, "2640729"), manager.getRecentLocations());
		assertTrue(manager.isFavorite(DUBLIN));
		assertFalse(manager.isFavorite(LONDON));
		assertEquals("uk", ModelProvider.geti().getCurrentSystem().getId());
		// No firstLaunch tracker hit shows that the restarted Host did not count as a first
		// launch.
		assertFalse(host.getTracker().hits.stream().anyMatch(hit -> "firstLaunch".equals(hit.get("&ea"))));
		// The widget must read the place and a whole temperature, which may be negative, with a
		// degree sign, e.g. "Berlin | -3°".
		assertTrue(myBoot.pumpUntil(() -> HostBoot.widgetTexts(widget).matches(".*Berlin \\| -?\\d+°.*"), 15000));
		// The "uk" system shows wind in mph; switching to "metric" must change the notification to
		// km/h within 5 s, with no restart.
		assertTrue(myBoot.pumpUntil(() -> notificationText().contains("mph"), 15000));
		ModelProvider.geti().setCurrentSystemId("metric");
		assertTrue(myBoot.pumpUntil(() -> notificationText().contains("km/h"), 5000));

		// a place picked to view, not as home, stays selected
		manager.selectLocation(DUBLIN);
		manager.apply();
		myBoot.pump();
		// A second restart, used only for the selected id it restores.
		assertEquals(DUBLIN, myBoot.restart().getModel().getLocationManager().getSelectedId());
	}

	/**
	 * On a first launch the Host looks up a place from the device's network address; the test
	 * waits for that info and checks that the found id has a named record.
	 */
	@Test
	public void aFirstLaunchFindsThePlaceOfTheDevicesAddress() throws Exception {
		LocationManager manager = myHost.getModel().getLocationManager();
		assertTrue(myBoot.pumpUntil(() -> manager.getIpLocationInfo() != null, 15000));
		assertNotNull(LocationInfoCollection.geti().get(manager.getIpLocationInfo().getLocationId()).getName());
	}

	/**
	 * Runs the location info job, then a single weather job, then the same weather job again; the
	 * repeat must find the fresh cache and only log "nothing to do".
	 */
	@Test
	public void locationInfoJobAndSingleWeatherJobLoadAndARepeatFindsTheCacheFresh() throws Exception {
		JobsController jobs = myHost.getJobsController();
		jobs.downloadLocationInfo2("2950159");
		// The job that downloadLocationInfo2 just scheduled has the highest pending id, so lastJob
		// picks it.
		JobService info = runJob(lastJob().getId());
		assertTrue(myBoot.pumpUntil(() -> shadowOf(info).getIsJobFinished(), 15000));
		assertFalse(shadowOf(info).getIsRescheduleNeeded());
		assertEquals("Berlin", LocationInfoCollection.geti().get("2950159").getServerInfo().getName());

		jobs.scheduleSingleWeatherUpdate2("2950159", "current", "widget");
		JobInfo job = lastJob();
		assertFalse(job.isPeriodic());
		assertTrue(job.getId() >= 3);
		JobService weather = runJob(job.getId());
		assertTrue(myBoot.pumpUntil(() -> shadowOf(weather).getIsJobFinished(), 15000));
		assertFalse(shadowOf(weather).getIsRescheduleNeeded());
		assertFalse(isExpired("2950159", "current"));

		jobs.scheduleSingleWeatherUpdate2("2950159", "current", "widget");
		runJob(lastJob().getId());
		// The last line of the boot's job log shows the second run skipped the download.
		assertTrue(myBoot.getJobLog().get(myBoot.getJobLog().size() - 1).endsWith("nothing to do"));
	}

	/**
	 * With coarse location granted and geo location on, a simulated network position makes the
	 * jobs controller mark a geo info download as pending. Job 1 then stores the geo location id
	 * checked below, and the home weather jobs that it schedules are logged with
	 * clientItem=geoJob.
	 */
	@Test
	public void aNewPositionIsLookedUpByTheGeoJobWhichUpdatesTheHomeWeather() throws Exception {
		shadowOf(myHost).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
		myHost.getModel().getLocationManager().setGeoLocationEnabled(true);
		android.location.Location position = new android.location.Location(android.location.LocationManager.NETWORK_PROVIDER);
		position.setLatitude(53.3);
		position.setLongitude(-6.2);
		shadowOf((android.location.LocationManager)myHost.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(position);
		// Idling the main looper delivers the simulated position before the pending flag is read.
		shadowOf(Looper.getMainLooper()).idle();
		JobsController jobs = myHost.getJobsController();
		assertTrue(jobs.isGeoLocationInfoDownloadPending());
		// The geo info job is expected under id 1.
		JobService service = runJob(1);
		assertTrue(myBoot.pumpUntil(() -> shadowOf(service).getIsJobFinished(), 15000));
		assertFalse(shadowOf(service).getIsRescheduleNeeded());
		assertEquals("2964574", myHost.getModel().getLocationManager().getGeoLocationInfo().getLocationId());
		// and the home weather jobs it scheduled run
		assertTrue(myBoot.pumpUntil(() -> myBoot.getJobLog().stream().filter(line -> line.contains("clientItem=geoJob")).count() == 2, 15000));
	}

	/**
	 * Both jobs are given location ids that the test expects to fail, so each one must finish with
	 * a reschedule request rather than success.
	 */
	@Test
	public void failedJobsAskToBeRescheduled() throws Exception {
		JobsController jobs = myHost.getJobsController();
		jobs.scheduleSingleWeatherUpdate2("999999999", "forecast", "widget");
		JobService weather = runJob(lastJob().getId());
		jobs.downloadLocationInfo2("999999998");
		JobService info = runJob(lastJob().getId());
		assertTrue(myBoot.pumpUntil(() -> shadowOf(weather).getIsJobFinished() && shadowOf(info).getIsJobFinished(), 15000));
		assertTrue(shadowOf(weather).getIsRescheduleNeeded());
		assertTrue(shadowOf(info).getIsRescheduleNeeded());
	}

	/**
	 * Steps through the download rule. Downloads are allowed in the background with the flag off.
	 * They are refused in the background with schedule_downloads_when_foreground_service on. They
	 * are allowed while MainActivity runs and refused again once it stops. With the flag off, they
	 * are refused once notifications are disabled and the service stops.
	 */
	@Test
	public void downloadsAreAllowedInTheForegroundOrWithTheNotificationService() throws Exception {
		DownloadScheduler scheduler = myHost.getDownloadScheduler();
		assertFalse(scheduler.isForeground());
		assertTrue(scheduler.isDownloadAllowed());

		// The flag is written into the prefs JSON (the object is created because of the true
		// argument), and load makes the feature flags pick up the edited value.
		JsonUtil.getJSONObject(HostModel2.getPrefs(true).getJson(), "featureFlags", true).put("schedule_downloads_when_foreground_service", true);
		myHost.getFeatureFlags().load();
		assertFalse(scheduler.isDownloadAllowed());

		// setup() takes the activity through to resumed, which makes the scheduler report
		// foreground.
		ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(scheduler.isForeground());
		assertTrue(scheduler.isDownloadAllowed());
		activity.pause().stop();
		assertFalse(scheduler.isDownloadAllowed());
		AppProbe.destroy(activity);

		JsonUtil.getJSONObject(HostModel2.getPrefs(true).getJson(), "featureFlags").put("schedule_downloads_when_foreground_service", false);
		myHost.getFeatureFlags().load();
		// Disabling notifications stops OngoingNotificationService; with no activity in front and
		// no service, downloads are refused even though the flag is off.
		NotificationSettings.setEnabled(false);
		assertTrue(myBoot.pumpUntil(() -> myBoot.getService(OngoingNotificationService.class) == null, 5000));
		assertFalse(myHost.isServiceRunning());
		assertFalse(scheduler.isDownloadAllowed());
	}

	/**
	 * Waits for both views of notification 30 and checks the collapsed one. It then taps the third
	 * cell of the big view and checks that the view moves off the current time and returns after 5
	 * minutes.
	 */
	@Test
	public void ongoingNotificationShowsTheHomeWeatherAndATapMovesItsTime() throws Exception {
		// the forecast (the big view) and the current weather (the collapsed one)
		assertTrue(myBoot.pumpUntil(() -> notificationText().contains("°") && HostBoot.texts(HostBoot.apply(HostBoot.notification(30).contentView)).contains("Wind "), 15000));
		Notification n = HostBoot.notification(30);
		String collapsed = HostBoot.texts(HostBoot.apply(n.contentView));
		assertTrue(collapsed, collapsed.contains("Oxford"));
		assertTrue(collapsed, collapsed.contains("Wind "));
		assertTrue(myHost.getResources().getResourceEntryName(n.getSmallIcon().getResId()).matches("t_?\\d+"));
		assertTrue(notificationText().contains("\u25CF"));

		List<View> days = HostBoot.findViews(HostBoot.apply(n.bigContentView), R.id.cell);
		// Expects 17 cells (8 + 9) sharing R.id.cell; index 2 must be a day ahead, since its hours
		// start at "3 am".
		assertEquals(8 + 9, days.size());
		days.get(2).performClick();
		assertTrue(myBoot.pumpUntil(() -> !notificationText().contains("\u25CF"), 5000));
		// a day ahead shows its hours from the start, none of them now
		assertTrue(notificationText(), notificationText().contains("3 am"));

		// Idling the main looper through 5 minutes of delayed work brings the view back to now.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		assertTrue(notificationText().contains("\u25CF"));
	}

	/**
	 * Loads the home record twice with its landscape marked new. With the setting off,
	 * notification 31 must not appear. With it on, the notification shows its title, its picture
	 * and the new landscapes action, and the notified flag reaches the prefs.
	 */
	@Test
	public void aLandscapeTheHomeRecordNewlyListsIsNotifiedOnceUnlessTheSettingIsOff() throws Exception {
		// the start's own work on the home record is over, and what it showed is gone
		assertTrue(myBoot.pumpUntil(() -> LocationInfoCollection.geti().get("2640729").getServerInfo().getDigest() != null, 15000));
		// A second of pumping lets leftover work finish before notification 31 is cancelled, so
		// any later notification 31 comes from this test.
		myBoot.pumpFor(1000);
		((NotificationManager)myHost.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(31);
		// the device has not seen the home's landscape
		String id = PhotoLandscape.composeRemoteLandscapeId("oxfordmeadow");
		// Removing the landscape's info makes the next load list it as new.
		if (LandscapeInfoCollection.geti().get(id) != null) LandscapeInfoCollection.geti().remove(id);
		NotificationSettings.setLandscapeNotificationsEnabled(false);
		loadRecord("2640729");
		assertTrue(LandscapeInfoCollection.geti().getLocalInfo(id).isNew());
		myBoot.pumpFor(1000);
		// Nothing is posted while the setting is off, even though the landscape is new.
		assertNull(HostBoot.notification(31));

		NotificationSettings.setLandscapeNotificationsEnabled(true);
		loadRecord("2640729");
		assertTrue(myBoot.pumpUntil(() -> HostBoot.notification(31) != null, 15000));
		Notification n = HostBoot.notification(31);
		assertEquals("Oxford. New landscapes added", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertNotNull(n.extras.getParcelable(Notification.EXTRA_PICTURE));
		assertEquals("yo.app.activity.ACTION_NEW_LANDSCAPES", shadowOf(n.contentIntent).getSavedIntent().getAction());
		assertTrue(LandscapeInfoCollection.geti().getLocalInfo(id).isNotified());
		// Reading the prefs JSON shows that the notified state was stored, not only kept in
		// memory.
		assertTrue(HostModel2.getPrefs(false).getJson().getJSONArray("landscapes").toString().contains("\"notified\":true"));
	}

	@Test
	public void languageChangeReloadsTheLocale() throws Exception {
		// Copies the current configuration so that only the locale changes; Germany and then US
		// must switch the translation of "Now" each time.
		Configuration config = new Configuration(myHost.getResources().getConfiguration());
		config.setLocale(Locale.GERMANY);
		myHost.onConfigurationChanged(config);
		assertEquals("de", RsLocale.getLanguageCode(RsLocale.getLanguage()));
		assertEquals("Jetzt", RsLocale.translate("Now"));
		config.setLocale(Locale.US);
		myHost.onConfigurationChanged(config);
		assertEquals("Now", RsLocale.translate("Now"));
	}

	private String notificationText() {
		return HostBoot.texts(HostBoot.apply(HostBoot.notification(30).bigContentView));
	}

	/**
	 * Whether the cached weather is expired, for the provider the app asks.
	 */
	private boolean isExpired(String locationId, String requestId) {
		// The provider id comes from the request the location manager builds, because the cache is
		// looked up by location, request and provider together.
		String providerId = myHost.getModel().getLocationManager().createWeatherRequest(locationId, requestId).providerId;
		return WeatherManager.geti().getCache().isExpired(locationId, requestId, providerId);
	}

	/**
	 * Returns the pending job with the highest id, or null when none is pending; callers use it
	 * right after scheduling and expect the new job to hold the largest id.
	 */
	private static JobInfo lastJob() {
		JobInfo last = null;
		for (JobInfo job : HostBoot.jobScheduler().getAllPendingJobs()) {
			if (last == null || job.getId() > last.getId()) last = job;
		}
		return last;
	}

	/**
	 * The location info job loads the record again.
	 */
	private void loadRecord(String locationId) throws Exception {
		myHost.getJobsController().downloadLocationInfo2(locationId);
		JobService job = runJob(lastJob().getId());
		// Waits only for the job to finish; whether it asked for a reschedule is not checked here.
		assertTrue(myBoot.pumpUntil(() -> shadowOf(job).getIsJobFinished(), 15000));
	}

	/**
	 * Asks the boot to run the pending jobs and returns the service started for id; the assertion
	 * fails the test when that id did not run.
	 */
	private JobService runJob(int id) {
		JobService service = myBoot.runJobs().get(id);
		assertNotNull("job " + id + " ran", service);
		return service;
	}
}
