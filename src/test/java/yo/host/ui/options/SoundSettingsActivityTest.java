/*
 * Opens SoundSettingsActivity with its options kept in a file under the app's files directory, and
 * collects every MediaPlayer the screen creates through ShadowMediaPlayer's create listener. The
 * test sets a volume, drives the bar through its change listener and watches the player. It then
 * takes the screen through pause, stop and destroy, reloads the options file and opens a fresh
 * screen to read the bar again.
 */
package yo.host.ui.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSeekBar;
import org.robolectric.shadows.util.DataSource;

import rs.lib.AndroidHost;

import yo.app.R;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.SoundSettings;

/**
 * The volume bar: dragging it plays the rain sound on the framework's player at the bar's
 * volume, and the volume is stored when the screen pauses and shown again when it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class SoundSettingsActivityTest {
	/**
	 * Filled in creation order by the create listener, so index 0 is the first player the screen
	 * made.
	 */
	private final List<MediaPlayer> myPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void setUp() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		// The path is set before load, so both reading and writing use this test's file.
		HostModel2.geti().filePath = new File(RuntimeEnvironment.getApplication().getFilesDir(), "options.json").getPath();
		HostModel2.geti().load();
		// Every data source the screen sets gets media info with a 250 ms duration and no
		// preparation delay, so the shadow player can prepare and play it.
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			@Override
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				return new ShadowMediaPlayer.MediaInfo(250, 0);
			}
		});
		ShadowMediaPlayer.setCreateListener(new ShadowMediaPlayer.CreateListener() {
			@Override
			public void onCreate(MediaPlayer player, ShadowMediaPlayer shadow) {
				myPlayers.add(player);
			}
		});
	}

	@After
	public void tearDown() {
		// Clears the static media info provider and create listener so they don't reach other
		// tests.
		ShadowMediaPlayer.resetStaticState();
	}

	@Test
	public void draggingTheBarPlaysRainAtItsVolumeWhichIsStoredAndShownAgain() {
		SoundSettings.setVolume(0.3f);
		ActivityController<SoundSettingsActivity> controller = Robolectric.buildActivity(SoundSettingsActivity.class).setup();
		SeekBar bar = seekBar(controller.get());
		// A volume of 0.3 shows as progress 30, so the bar runs from 0 to 100 for volumes 0 to 1.
		assertEquals(30, bar.getProgress());

		SeekBar.OnSeekBarChangeListener listener = ((ShadowSeekBar) shadowOf(bar)).getOnSeekBarChangeListener();
		// Only the start of a touch creates a player, and that player starts looping at once.
		listener.onStartTrackingTouch(bar);
		assertEquals(1, myPlayers.size());
		MediaPlayer player = myPlayers.get(0);
		assertTrue(player.isPlaying());
		assertTrue(player.isLooping());
		// setProgress fires the bar's change listener just as a drag would.
		bar.setProgress(80);
		// The player's volume is the bar's 0.8 scaled by 0.6, which gives 0.48.
		assertEquals(0.6f * 0.8f, shadowOf(player).getLeftVolume(), 0.001f);
		listener.onStopTrackingTouch(bar);
		// Ending the touch stops playback.
		assertFalse(player.isPlaying());

		controller.pause().stop().destroy();
		// Runs what the pause queued, so the stored volume and the file can be checked.
		idle();
		assertEquals(0.8f, SoundSettings.getVolume(), 0.001f);
		assertTrue(new File(HostModel2.geti().filePath).exists());

		// Reloading from the file means the new screen's 80 comes from what was written.
		HostModel2.geti().load();
		assertEquals(80, seekBar(Robolectric.buildActivity(SoundSettingsActivity.class).setup().get()).getProgress());
	}

	/**
	 * Idles so the preference list is laid out, then returns the first row that holds a seekBar
	 * after checking that the row's label reads Volume. It throws an AssertionError when no shown
	 * row has a bar.
	 */
	private static SeekBar seekBar(SoundSettingsActivity activity) {
		idle();
		PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity.getSupportFragmentManager().findFragmentById(android.R.id.content);
		RecyclerView list = fragment.getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			SeekBar bar = (SeekBar) list.getChildAt(i).findViewById(R.id.seekBar);
			if (bar == null) continue;
			assertEquals("Volume", ((TextView) list.getChildAt(i).findViewById(R.id.soundName)).getText().toString());
			return bar;
		}
		throw new AssertionError("no volume bar");
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
}
