package yo.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.locks.LockSupport;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import com.squareup.picasso.Picasso;

import rs.lib.RsError;
import rs.lib.net.InternetAccess;
import rs.lib.task.Task;
import rs.lib.unit.ModelProvider;
import standin.server.StandInServer;
import yo.host.model.provider.HostModel2;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherManager;
import yo.lib.stage.landscape.LandscapeInfoCollection;

/**
 * Plays the Android system around the app booted by Robolectric from the manifest (Host), for the
 * start and the tests: the server stand-in as the http proxy, the main looper kept in step with
 * the clock, the services the app starts and stops, the jobs it schedules, the widgets a launcher
 * binds; and reads what a person sees (notification and widget texts).
 */
public class HostBoot {
	/**
	 * One per JVM: the first startServer starts it, and every later test class keeps it.
	 */
	private static StandInServer ourServer;

	private final Map<String, ServiceController<? extends Service>> myServices = new HashMap<>();
	private final List<RunningJob> myRunningJobs = new ArrayList<>();
	/**
	 * Keyed by instance, not by equality. For a periodic job it holds the time the job last
	 * started; for a rescheduled one-off job, the time its backoff ends.
	 */
	private final Map<JobInfo, Long> myLastRuns = new IdentityHashMap<>();
	private final List<String> myJobLog = new ArrayList<>();
	/**
	 * The real time up to which the main looper's clock has been advanced.
	 */
	private long myClockTime = System.currentTimeMillis();
	/**
	 * Counts up across all services, so each start command gets a fresh id, the first being 1.
	 */
	private int myStartId = 0;
	private int myNextWidgetId = 1;

	/**
	 * The server stand-in on a free port as the JVM's http proxy (again, as other tests clear it);
	 * it must run before Host boots (call it from @BeforeClass), as Host asks it for the weather at
	 * once.
	 */
	public static void startServer() throws IOException {
		// Port 0 lets the server take any free port.
		if (ourServer == null) ourServer = StandInServer.start(0);
		StandInServer.useAsProxy(ourServer.getPort());
	}

	/**
	 * The server stand-in that startServer started.
	 */
	public static StandInServer server() {
		return ourServer;
	}

	public HostBoot() {
		tellMediaPlayer();
	}

	/**
	 * Robolectric's media player plays only the data sources it is told of: the app's sounds, all
	 * opened from its assets, play as clips of a minute. (A looping clip much shorter than the
	 * clock's steps keeps a stage thread's looper busy going round it.)
	 */
	public static void tellMediaPlayer() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
	}

	public Host host() {
		return (Host)RuntimeEnvironment.getApplication();
	}

	/**
	 * The home as a user picks it, for tests that show a known place: on a first launch the home
	 * is otherwise the place the server finds for the install's address (IP detection). As a user
	 * picks it, it comes once that look-up has ended, as the place found gets the village landscape
	 * whatever a test set for it; and as a search result is picked with its record, the record is
	 * loaded first where the app holds none. A record that can't be loaded sets no home: its error
	 * is returned, else null.
	 */
	public static RsError pickHome(String locationId) throws InterruptedException {
		LocationManager manager = ((Host)RuntimeEnvironment.getApplication()).getModel().getLocationManager();
		// No record is loaded when the collection already holds one.
		Task record = LocationInfoCollection.geti().get(locationId) != null ? null
				: new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(locationId), manager);
		if (record != null) record.start();
		// Idling runs the task ends posted to the main looper, and the sleep lets worker threads
		// get on. This loop has no time limit.
		while (manager.isIpLocationDetectTaskPending() || record != null && !record.isFinished()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		if (record != null && record.getError() != null) return record.getError();
		manager.setHomeId(locationId);
		manager.apply();
		return null;
	}

	/**
	 * Ends the app as its process would end and starts a new Host on the same files, in a process
	 * that has none of the old one's objects (see endProcess; the unit system is at its first
	 * value).
	 */
	public Host restart() {
		finish();
		// The unit system outlives the Host, so it is put back as a new process would have it.
		ModelProvider.geti().setCurrentSystemId("metric");
		Host host = new Host();
		// The application's own base context, so the new Host sees the same files.
		host.attachBaseContext(RuntimeEnvironment.getApplication().getBaseContext());
		host.onCreate();
		return host;
	}

	/**
	 * One round of the system: the main looper runs what is due by the clock (advanced by the
	 * real time gone since the last round), then the services and the due jobs are run.
	 */
	public void pump() {
		long now = System.currentTimeMillis();
		// Math.max keeps the step at 0 should the real clock step back. For example, 120 ms gone
		// since the last round moves the looper 120 ms on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, now - myClockTime)));
		myClockTime = now;
		runServices();
		runJobs();
		// A plain idle runs what the services and jobs posted, without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Pumps with short sleeps until the condition holds or the time is up; the condition's last
	 * answer.
	 */
	public boolean pumpUntil(Callable<Boolean> condition, long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (true) {
			pump();
			// The condition is checked after every pump and before the time check. It is asked at
			// least once, and a late success still counts.
			if (condition.call()) return true;
			if (System.currentTimeMillis() > end) return false;
			Thread.sleep(20);
		}
	}

	public void pumpFor(long ms) throws Exception {
		final long end = System.currentTimeMillis() + ms;
		// The extra second keeps pumpUntil from giving up before the end; its result is ignored.
		pumpUntil(() -> System.currentTimeMillis() >= end, ms + 1000);
	}

	/**
	 * The main looper runs what is due in the next ms of its clock.
	 */
	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Runs the main looper on, 50 ms of its clock a step, until the condition holds; at most 60 s
	 * (a loaded machine is slow).
	 */
	public static void waitUntil(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			// The looper's clock runs ahead of real time, 50 ms of it per 10 ms sleep. So 60 s of
			// real time can cover up to some 300 s of the looper's clock.
			idleFor(50);
			Thread.sleep(10);
		}
	}

	/**
	 * Robolectric only records the services the app starts: each start is run here as the system
	 * does it (create on the first start, then onStartCommand), each stop destroys the service.
	 */
	public void runServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		// A second start of a running service reuses its controller, so onCreate runs only once.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String name = intent.getComponent().getClassName();
			ServiceController<? extends Service> controller = myServices.get(name);
			if (controller == null) {
				controller = Robolectric.buildService(serviceClass(name), intent).create();
				myServices.put(name, controller);
			}
			controller.withIntent(intent).startCommand(0, ++myStartId);
		}
		// Stops are handled after all the round's starts. A service started and stopped in one
		// round is created, started and then destroyed. A stop of a service never started here
		// does nothing.
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<? extends Service> controller = myServices.remove(intent.getComponent().getClassName());
			if (controller != null) controller.destroy();
		}
	}

	/**
	 * Ends the app as its process would end, for the next test's Host: the services still running
	 * are stopped, so they leave the app's shared objects, and the process's objects go.
	 */
	public void finish() {
		for (ServiceController<? extends Service> controller : myServices.values()) {
			controller.destroy();
		}
		myServices.clear();
		endProcess();
	}

	/**
	 * What a process holds goes with it, so that the next Host, in the same process, starts as in a
	 * new one: Picasso's instance, which Host installs once a process (a second one throws), the
	 * location and landscape collections (the records and what the first launch's IP detection
	 * marked on its place), the weather manager and the options (a load or a save whose end was
	 * posted to the main looper, which the next test starts afresh, would stay running in them and
	 * hold back every later one) and the listeners of the unit system and of the internet access.
	 */
	public static void endProcess() {
		// the weather loads under way end first: their ends, posted to the main looper, would come
		// to the next test's Host
		List<?> loads = ReflectionHelpers.getField(WeatherManager.geti(), "myTaskPool");
		// The loop watches the pool list itself as the loads leave it. After 10 s the objects go
		// regardless; parkNanos waits 10 ms.
		for (long end = System.currentTimeMillis() + 10000; !loads.isEmpty() && System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			LockSupport.parkNanos(10000000);
		}
		ReflectionHelpers.setStaticField(Picasso.class, "singleton", null);
		ReflectionHelpers.setStaticField(LocationInfoCollection.class, "ourInstance", null);
		ReflectionHelpers.setStaticField(LandscapeInfoCollection.class, "ourInstance", null);
		ReflectionHelpers.setStaticField(WeatherManager.class, "ourInstance", null);
		ReflectionHelpers.setStaticField(HostModel2.class, "ourInstance", null);
		// The model provider and the internet access dispatcher stay, so only their listeners are
		// dropped.
		ModelProvider.geti().onChange.removeAll();
		InternetAccess.dispatcher.removeAll();
	}

	public Service getService(Class<? extends Service> c) {
		ServiceController<? extends Service> controller = myServices.get(c.getName());
		return controller == null ? null : controller.get();
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(String name) {
		try {
			return (Class<? extends Service>)Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	public static JobScheduler jobScheduler() {
		return (JobScheduler)RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
	}

	/**
	 * Robolectric keeps the scheduled jobs without running them: each pending job that is due runs
	 * here in a new instance of its JobService. A one-off job leaves the pending list as it starts
	 * and comes back, after its backoff, when it asks to be rescheduled; a periodic one is due
	 * again after its interval. A job's end (finished, rescheduled, or nothing to do) goes to the
	 * job log.
	 */
	public Map<Integer, JobService> runJobs() {
		Map<Integer, JobService> started = new HashMap<>();
		// Backwards, so that removing by index skips no entry.
		for (int i = myRunningJobs.size() - 1; i >= 0; i--) {
			RunningJob job = myRunningJobs.get(i);
			if (!shadowOf(job.service).getIsJobFinished()) continue;
			myRunningJobs.remove(i);
			boolean reschedule = shadowOf(job.service).getIsRescheduleNeeded();
			myJobLog.add(describe(job.info) + (reschedule ? ": failed, rescheduled" : ": done"));
			// A periodic job stays pending and needs nothing here. For example, a one-off job with
			// a 30000 ms initial backoff that fails now is not due for 30 s.
			if (reschedule && !job.info.isPeriodic()) {
				myLastRuns.put(job.info, System.currentTimeMillis() + job.info.getInitialBackoffMillis());
				jobScheduler().schedule(job.info);
			}
		}
		long now = System.currentTimeMillis();
		for (JobInfo info : jobScheduler().getAllPendingJobs()) {
			// A job whose last run has not finished is not started a second time.
			if (isRunning(info)) continue;
			// a periodic job's last run, a rescheduled one-off job's end of backoff
			Long last = myLastRuns.get(info);
			// No entry means the job is due at once. A periodic job with a 900000 ms interval that
			// started at t is due again from t + 900000.
			if (last != null && (info.isPeriodic() ? now - last < info.getIntervalMillis() : now < last)) continue;
			myLastRuns.put(info, now);
			// A one-off job leaves the pending list before it starts, so the next round does not
			// start it again; only its own reschedule brings it back.
			if (!info.isPeriodic()) jobScheduler().cancel(info.getId());
			started.put(info.getId(), startJob(info));
		}
		return started;
	}

	/**
	 * Starts the job now in a new instance of its JobService, as the system does when it is due.
	 */
	public JobService startJob(JobInfo info) {
		// A new instance each time, kept out of myServices, so runServices and finish never touch
		// it.
		JobService service = (JobService)Robolectric.buildService(serviceClass(info.getService().getClassName())).create().get();
		JobParameters params = new JobParameters(null, null, info.getId(), info.getExtras(), info.getTransientExtras(),
				info.getClipData(), 0, false, false, false, null, null, null);
		// When onStartJob returns false the job ends at once: it is not tracked and never gets a
		// "done" or "failed" entry.
		if (service.onStartJob(params)) {
			myRunningJobs.add(new RunningJob(info, service));
		} else {
			myJobLog.add(describe(info) + ": nothing to do");
		}
		return service;
	}

	private boolean isRunning(JobInfo info) {
		for (RunningJob job : myRunningJobs) {
			if (job.info == info) return true;
		}
		return false;
	}

	public static String describe(JobInfo info) {
		PersistableBundle b = info.getExtras();
		// The class name without its package, so "a.b.C" gives "C". The interval is in whole
		// minutes: 900000 ms gives "every 15 min".
		StringBuilder s = new StringBuilder(info.getService().getShortClassName().replaceFirst(".*\\.", ""));
		s.append(" #").append(info.getId()).append(info.isPeriodic() ? " every " + info.getIntervalMillis() / 60000 + " min" : " once");
		for (String key : b.keySet()) {
			s.append(", ").append(key).append('=').append(b.get(key));
		}
		return s.toString();
	}

	public List<String> getJobLog() {
		return myJobLog;
	}

	private static class RunningJob {
		final JobInfo info;
		final JobService service;

		RunningJob(JobInfo info, JobService service) {
			this.info = info;
			this.service = service;
		}
	}

	/**
	 * Binds a new widget of the provider as a launcher does: the provider is installed, the id is
	 * bound with the launcher's size options, and the system makes the provider and hands it
	 * APPWIDGET_UPDATE (Robolectric's broadcast would reach every provider). The widget's id.
	 */
	public int bindWidget(Class<? extends AppWidgetProvider> provider, int widthDp, int heightDp) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		AppWidgetManager manager = AppWidgetManager.getInstance(app);
		ComponentName component = new ComponentName(app, provider);
		// The provider is installed once; later binds add ids to it.
		if (manager.getInstalledProviders().stream().noneMatch(installed -> installed.provider.equals(component))) {
			AppWidgetProviderInfo info = new AppWidgetProviderInfo();
			info.provider = component;
			shadowOf(manager).addInstalledProvider(info);
		}
		// Ids count from 1 for each HostBoot, so each bound widget has its own.
		int id = myNextWidgetId++;
		shadowOf(manager).bindAppWidgetId(id, component);
		Bundle options = new Bundle();
		// Equal minimum and maximum sizes give the widget one fixed size.
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, widthDp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, widthDp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, heightDp);
		options.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, heightDp);
		manager.updateAppWidgetOptions(id, options);
		Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component);
		update.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id});
		provider.getDeclaredConstructor().newInstance().onReceive(app, update);
		// Runs what the update posted to the main looper before the id is returned.
		shadowOf(Looper.getMainLooper()).idle();
		return id;
	}

	/**
	 * The texts shown by the widget, as the launcher draws its last RemoteViews; "" before any.
	 */
	public static String widgetTexts(int id) {
		// Null until the provider has sent views for the id.
		View view = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication())).getViewFor(id);
		return view == null ? "" : texts(view);
	}

	public static Notification notification(int id) {
		NotificationManager nm = (NotificationManager)RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(nm).getNotification(id);
	}

	/**
	 * The views as the status bar draws them.
	 */
	public static View apply(RemoteViews views) {
		Context context = RuntimeEnvironment.getApplication();
		return views.apply(context, new FrameLayout(context));
	}

	/**
	 * The views of the tree with the id, in order.
	 */
	public static List<View> findViews(View view, int id) {
		List<View> found = new ArrayList<>();
		// Depth first with the root included, each parent before its children.
		if (view.getId() == id) found.add(view);
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				found.addAll(findViews(group.getChildAt(i), id));
			}
		}
		return found;
	}

	/**
	 * The visible texts of the view tree, in order, joined with " | ".
	 */
	public static String texts(View view) {
		StringBuilder s = new StringBuilder();
		collectTexts(view, s);
		return s.toString();
	}

	private static void collectTexts(View view, StringBuilder s) {
		// A view that is not visible hides its whole subtree, children included.
		if (view.getVisibility() != View.VISIBLE) return;
		if (view instanceof TextView) {
			CharSequence text = ((TextView)view).getText();
			// Empty texts are left out, and the separator goes only between texts: "A", "", "B"
			// gives "A | B".
			if (text != null && text.length() != 0) s.append(s.length() == 0 ? "" : " | ").append(text);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collectTexts(group.getChildAt(i), s);
			}
		}
	}
}
