package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import rs.lib.task.Task;

import yo.app.R;
import yo.host.Host;
import yo.host.StartedApp;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.stage.landscape.LandscapeManifestLoadTask;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * The landscape organizer of the started app, opened as the main screen opens it for London: the
 * built-in and downloaded landscapes, the current one marked and the demos labelled, the place's
 * photo landscapes with all but the first locked, and the landscape tapped sent back.
 */
public class LandscapeOrganizerActivityTest extends StartedApp {
	private static final String LONDON = "2643743";

	@Test
	public void landscapesAreListedAndTheOneTappedIsSentBack() throws Exception {
		run(new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LONDON), Host.geti().getModel().getLocationManager()));
		String hydePark = PhotoLandscape.composeRemoteLandscapeId("hydepark");
		run(new LandscapeManifestLoadTask(hydePark));

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class)
				.putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList("com.yowindow.village", "com.yowindow.town", hydePark)))
				.putExtra("selectedLandscapeId", "com.yowindow.town")
				.putExtra("resolvedLocationId", LONDON)
				.putExtra("extra_show_default_landscape", true);
		Activity activity = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
		idle();
		GridView grid = (GridView) activity.findViewById(R.id.grid);
		assertEquals(4, grid.getCount());
		// London's own landscape, a photo landscape not downloaded yet, has no name here
		assertEquals("Default", text(grid, 0));
		assertEquals("Village", text(grid, 1));
		assertEquals("Town (Demo)", text(grid, 2));
		assertEquals("Hyde Park", text(grid, 3));
		assertTrue(grid.getChildAt(2).findViewById(R.id.selector).isActivated());

		RecyclerView photos = (RecyclerView) activity.findViewById(R.id.photo_landscapes);
		assertEquals(2, photos.getAdapter().getItemCount());
		assertEquals(View.GONE, photos.getChildAt(0).findViewById(R.id.iv_locked).getVisibility());
		assertEquals(View.VISIBLE, photos.getChildAt(1).findViewById(R.id.iv_locked).getVisibility());
		photos.getChildAt(1).performClick();
		AlertDialog unlock = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Watch a short video to unlock the landscape for 7 days",
				((TextView) unlock.findViewById(R.id.watch_interstitial_text)).getText().toString());
		unlock.findViewById(R.id.watch_interstitial).performClick();
		assertTrue("no ad, nothing unlocked", unlock.isShowing() && !activity.isFinishing());
		unlock.dismiss();

		grid.performItemClick(grid.getChildAt(3), 3, 3);
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		assertEquals(hydePark, shadowOf(activity).getResultIntent().getStringExtra("selectedLandscapeId"));
	}

	private static String text(GridView grid, int position) {
		return ((TextView) grid.getChildAt(position).findViewById(R.id.text)).getText().toString();
	}

	private static void run(Task task) throws Exception {
		task.start();
		long end = System.currentTimeMillis() + 10000;
		while (!task.isFinished()) {
			if (System.currentTimeMillis() > end) fail("timed out: " + task);
			idle();
			Thread.sleep(5);
		}
		assertTrue(task.isSuccess());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
