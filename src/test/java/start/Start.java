package start;

import android.app.Notification;
import android.app.job.JobInfo;
import android.content.Intent;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import rs.lib.RsError;

import yo.app.App;
import yo.app.AppProbe;
import yo.app.activity.MainActivity;
import yo.host.Host;
import yo.host.HostBoot;
import yo.lib.sound.ShadowAssetSoundPool;
import yo.widget.forecast.ForecastWidgetProvider;
import yo.widget.small.NanoWidgetProvider;

/**
 * The program's start (README, "Start"): the server stand-in, Host booted from the manifest, the
 * launcher's activity, one widget of each kind; it runs for -Dstart.seconds (30) seconds and prints
 * what a person would see as it changes: the main screen (wait screen, landscape, texts, what
 * lives in the landscape, the sounds), the ongoing notification, the widgets, the new-landscapes
 * notification, the jobs run, the guide running and the dialog open. -Dstart.home picks a home as
 * at an earlier launch; -Dstart.landscape and -Dstart.time choose the home's landscape and the time
 * shown, as a user would. Not one of the tests: surefire excludes Start*; the start command
 * names it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Host.class, shadows = ShadowAssetSoundPool.class)
public class Start extends StartLog {
	@Test
	public void start() throws Exception {
		// Every printed line shows seconds since this point.
		myStartTime = System.currentTimeMillis();
		long seconds = Long.parseLong(System.getProperty("start.seconds", "30"));
		HostBoot boot = new HostBoot();
		Host host = boot.host();
		print("Host", host.isReady() ? "started" : "start failed: " + host.startupError);
		// the home as a user picked it at an earlier launch; a first launch has none
		String home = System.getProperty("start.home");
		// pickHome returns an error or null. On an error the run stops before any activity is
		// launched.
		RsError homeError = home == null ? null : HostBoot.pickHome(home);
		if (homeError != null) {
			print("Home", home + " not set: " + homeError.getMessage());
			return;
		}
		// Launches through the same intent a launcher would use.
		Intent launch = host.getPackageManager().getLaunchIntentForPackage(host.getPackageName());
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		print("Screen", activity.getClass().getSimpleName() + ": " + HostBoot.texts(activity.getWindow().getDecorView()));
		App app = AppProbe.app(activity);
		int nano = boot.bindWidget(NanoWidgetProvider.class, 110, 40);
		int forecast = boot.bindWidget(ForecastWidgetProvider.class, 320, 180);
		int jobsShown = 0;
		// The landscape kept for the home and the time shown, as a user would choose them
		String landscapeId = System.getProperty("start.landscape");
		String time = System.getProperty("start.time");
		List<MediaPlayer> players = new ArrayList<MediaPlayer>();
		// Records each MediaPlayer made, so the loops playing can be counted.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		long end = myStartTime + seconds * 1000;
		// Runs by wall-clock time, pumping 250 ms per round.
		while (System.currentTimeMillis() < end) {
			boot.pumpFor(250);
			String shown = showMainScreen(app);
			show("Guide", AppProbe.guide(activity));
			String dialog = AppProbe.dialog();
			if (!dialog.equals("none")) show("Dialog", dialog);
			// The landscape is chosen once, after the first load; clearing landscapeId stops a
			// repeat.
			if (landscapeId != null && shown.endsWith("loaded")) {
				AppProbe.chooseLandscape(app, landscapeId);
				landscapeId = null;
			}
			// With start.landscape set, this waits until that landscape is shown and loaded, so
			// the time is not set on the one shown before it.
			if (time != null && shown.startsWith(System.getProperty("start.landscape", "")) && shown.endsWith("loaded")) {
				AppProbe.setLocalTime(app, time);
				print("Time", time);
				time = null;
			}
			if (shown.endsWith("loaded")) {
				show("Life", AppProbe.life(app));
				show("Sound loops playing", String.valueOf(players.stream().filter(MediaPlayer::isPlaying).count()));
			}
			List<String> sounds = ShadowAssetSoundPool.takePlayed();
			// Prints only when some sound played this round.
			if (!sounds.isEmpty()) print("Sounds", String.join(", ", sounds));
			showNotification("Notification", HostBoot.notification(30));
			showNotification("New landscapes", HostBoot.notification(31));
			show("Widget " + nano + " (nano)", HostBoot.widgetTexts(nano));
			show("Widget " + forecast + " (forecast)", HostBoot.widgetTexts(forecast));
			List<String> jobs = boot.getJobLog();
			// jobsShown carries across rounds, so each job in the log prints once.
			for (; jobsShown < jobs.size(); jobsShown++) {
				print("Job", jobs.get(jobsShown));
			}
		}
		// Jobs still waiting when the run ends.
		for (JobInfo job : HostBoot.jobScheduler().getAllPendingJobs()) {
			print("Job pending", HostBoot.describe(job));
		}
		print("End", "after " + seconds + " s");
	}

	/**
	 * The landscape shown, "" before the scene is made.
	 */
	private String showMainScreen(App app) {
		String landscape = AppProbe.landscape(app);
		// A null landscape means the scene is not made yet, and nothing is shown.
		if (landscape == null) return "";
		show("Wait screen", AppProbe.waitScreen(app));
		show("Landscape", landscape);
		show("Main screen", AppProbe.texts(app));
		return landscape;
	}

	private void showNotification(String name, Notification n) {
		if (n == null) return;
		StringBuilder s = new StringBuilder();
		// The title is optional and is appended only when present.
		if (n.extras.getCharSequence(Notification.EXTRA_TITLE) != null) s.append(n.extras.getCharSequence(Notification.EXTRA_TITLE));
		if (n.contentView != null) s.append(HostBoot.texts(HostBoot.apply(n.contentView)));
		if (n.getSmallIcon() != null) s.append(" [status bar icon ").append(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(n.getSmallIcon().getResId())).append(']');
		show(name, s.toString());
		// The expanded view is printed under its own name.
		if (n.bigContentView != null) show(name + ", expanded", HostBoot.texts(HostBoot.apply(n.bigContentView)));
	}
}
