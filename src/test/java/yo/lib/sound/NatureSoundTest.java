/*
 * Checks the sound voices in two ways. Whole landscapes are played on the stage and heard through
 * ShadowAssetSoundPool's played list and the MediaPlayers Robolectric creates. Single controllers
 * are updated against a hand-built UniversalSoundContext whose Queue records the timer events they
 * schedule. schedules, longestGap and cricketsOn run on the stage thread through onStage and
 * dispose their context afterwards. context supplies a base case, which each lambda changes in one
 * field.
 */
package yo.lib.sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import rs.lib.time.TimerEvent;
import rs.lib.time.TimerQueue;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Weather;
import yo.lib.stage.StageTest;

/**
 * The nature sounds: they play in the landscapes while the stage plays and the volume is up, each
 * voice by its rules of sun, rain, wind, frost and season.
 */
@Config(shadows = ShadowAssetSoundPool.class)
public class NatureSoundTest extends StageTest {
	/**
	 * MediaPlayers in creation order; the cricket checks take the first one.
	 */
	private final List<MediaPlayer> myPlayers = new ArrayList<MediaPlayer>();

	@Before
	public void listenToPlayers() {
		ShadowMediaPlayer.setCreateListener((player, shadow) -> myPlayers.add(player));
	}

	@Test
	public void theVillageSoundsWhileTheStagePlaysAndTheVolumeIsUp() throws Exception {
		atLocalDate(5, 14, 12);
		weather(2, 0, null);
		show("com.yowindow.village");
		// Sounds played while the landscape was loading are taken and dropped, so only the next 20
		// s count.
		ShadowAssetSoundPool.takePlayed();
		play(20000);
		List<String> heard = ShadowAssetSoundPool.takePlayed();
		// takePlayed strips the path and ".ogg", leaving names such as "multi_tweet-…".
		assertTrue("birds within 20 s at noon: " + heard, heard.stream().anyMatch(s -> s.startsWith("multi_tweet-")));
		stage(() -> stage.setPlay(false));
		play(20000);
		assertEquals("none while the stage sleeps", "[]", ShadowAssetSoundPool.takePlayed().toString());
		// The volume goes to 0 before play resumes, so nothing may be heard even while the stage
		// plays.
		stage(() -> stage.getSoundController().setVolume(0));
		stage(() -> stage.setPlay(true));
		play(20000);
		assertEquals("none at volume 0", "[]", ShadowAssetSoundPool.takePlayed().toString());
	}

	@Test
	public void cricketsSingOnWarmDryEveningsWhileTheStagePlays() throws Exception {
		atLocalDate(5, 14, 21);
		weather(2, 0, null);
		show("com.yowindow.town");
		// The town's first created player is taken to be the crickets'.
		MediaPlayer crickets = myPlayers.get(0);
		assertTrue(crickets.isPlaying());
		stage(() -> stage.setPlay(false));
		assertFalse(crickets.isPlaying());
		stage(() -> stage.setPlay(true));
		// weather with "rain" also turns the sky overcast at regular intensity.
		weather(2, 0, "rain");
		assertFalse("not in the rain", crickets.isPlaying());
	}

	@Test
	public void birdsSingByDayUnlessItRainsHardBlowsFreezesOrIsWinter() throws Exception {
		Function<UniversalSoundContext, MultiSoundController> birds = BirdMultiSoundController1::new;
		assertTrue(schedules(birds, c -> {}));
		// In each case below, the lambda changes one field of the base day: sun elevation, rain
		// intensity, wind speed from 3 to 13, temperature from 15 to -1, or season.
		assertFalse("night", schedules(birds, c -> c.sunElevation = -5));
		assertTrue("light rain", schedules(birds, c -> c.rainIntensity = "light"));
		assertFalse("rain", schedules(birds, c -> c.rainIntensity = "regular"));
		assertFalse("wind", schedules(birds, c -> c.windSpeed = 13));
		assertFalse("frost", schedules(birds, c -> c.tem = -1));
		assertFalse("winter", schedules(birds, c -> c.seasonId = SeasonMap.SEASON_WINTER));
		assertFalse("bare trees", schedules(birds, c -> c.seasonId = SeasonMap.SEASON_NAKED));
	}

	@Test
	public void frogsCroakMostAtSunsetAndDucksQuackButNeitherInHardRainFrostOrWinter() throws Exception {
		Function<UniversalSoundContext, MultiSoundController> frogs = FrogMultiSoundController::new;
		Function<UniversalSoundContext, MultiSoundController> ducks = DuckMultiSoundController::new;
		for (Function<UniversalSoundContext, MultiSoundController> voice : List.of(frogs, ducks)) {
			assertTrue(schedules(voice, c -> c.rainIntensity = "light"));
			assertFalse("rain", schedules(voice, c -> c.rainIntensity = "regular"));
			assertFalse("frost", schedules(voice, c -> c.tem = -1));
			assertFalse("winter", schedules(voice, c -> c.seasonId = SeasonMap.SEASON_WINTER));
		}
		// With the sun at the horizon, no gap between croaks may exceed 4000 ms, while by day,
		// with the sun at 30°, some gap must.
		assertTrue("up to 4 s apart at sunset", longestGap(frogs, c -> c.sunElevation = 0) <= 4000);
		assertTrue("longer by day", longestGap(frogs, c -> {}) > 4000);
	}

	@Test
	public void cricketsAtDuskWhenWarmDryAndClearGoatsAndDogByDay() throws Exception {
		assertTrue(cricketsOn(c -> {}));
		// cricketsOn starts with the sun at -4°, and each lambda overrides one condition.
		assertFalse("day", cricketsOn(c -> c.sunElevation = 20));
		assertFalse("dawn", cricketsOn(c -> c.isSunRising = true));
		assertFalse("cold", cricketsOn(c -> c.tem = 3));
		assertFalse("rain", cricketsOn(c -> c.rainIntensity = "light"));
		assertFalse("overcast", cricketsOn(c -> c.weather.sky.clouds.setValue(Clouds.OVERCAST)));
		assertFalse("winter", cricketsOn(c -> c.seasonId = SeasonMap.SEASON_WINTER));
		// The flock needs the sun above the horizon, while the dog is expected to schedule even
		// with the sun at -20°.
		assertTrue(schedules(SheepFlockSoundController::new, c -> c.sunElevation = 1));
		assertFalse("no goats at night", schedules(SheepFlockSoundController::new, c -> c.sunElevation = -1));
		assertTrue("the dog barks at night too", schedules(DogMultiSoundController::new, c -> c.sunElevation = -20));
	}

	/**
	 * Whether the voice, on a context of a warm, dry, calm summer day with the sun at 30° as the
	 * conditions change it, schedules a sound.
	 */
	private boolean schedules(Function<UniversalSoundContext, MultiSoundController> voice, Consumer<UniversalSoundContext> conditions) throws Exception {
		return onStage(() -> {
			// A fresh queue per call means added holds only this update's events.
			Queue queue = new Queue();
			UniversalSoundContext context = context(queue, conditions);
			voice.apply(context).update();
			context.dispose();
			// A voice counts as scheduling if its update added at least one timer event.
			return !queue.added.isEmpty();
		});
	}

	/**
	 * The longest of 30 gaps between the voice's sounds.
	 */
	private long longestGap(Function<UniversalSoundContext, MultiSoundController> voice, Consumer<UniversalSoundContext> conditions) throws Exception {
		return onStage(() -> {
			Queue queue = new Queue();
			UniversalSoundContext context = context(queue, conditions);
			voice.apply(context).update();
			long longest = 0;
			for (int i = 0; i < 30; i++) {
				// The newest event is taken, removed and run, so the voice schedules the next one.
				// Each of the 30 rounds therefore measures one gap, through its delay.
				TimerEvent next = queue.added.get(queue.added.size() - 1);
				longest = Math.max(longest, next.delay);
				queue.removeEvent(next);
				next.run(false);
			}
			context.dispose();
			return longest;
		});
	}

	/**
	 * Whether the crickets sing on a warm, dry, clear summer evening, the sun 4° down, as the
	 * conditions change it.
	 */
	private boolean cricketsOn(Consumer<UniversalSoundContext> conditions) throws Exception {
		myPlayers.clear();
		return onStage(() -> {
			// The sun is set to -4° before the conditions run, so a lambda such as day's can
			// override it.
			UniversalSoundContext context = context(new Queue(), c -> {
				c.sunElevation = -4;
				conditions.accept(c);
			});
			new CricketSoundController(context).update();
			// The context is switched to playing only after the controller's update has run on
			// these conditions.
			context.setPlay(true);
			boolean on = myPlayers.get(0).isPlaying();
			context.dispose();
			return on;
		});
	}

	private UniversalSoundContext context(Queue queue, Consumer<UniversalSoundContext> conditions) {
		UniversalSoundContext context = new UniversalSoundContext(stage.getSoundController(), stage.getModel());
		// The recording queue takes the place of the context's timer queue, so scheduled events
		// are captured.
		context.timerQueue = queue;
		context.sunElevation = 30;
		context.seasonId = SeasonMap.SEASON_SUMMER;
		context.tem = 15;
		context.windSpeed = 3;
		context.weather = new Weather();
		context.weather.sky.clouds.setValue(Clouds.CLEAR);
		// The conditions run last, so they override the base values above.
		conditions.accept(context);
		return context;
	}

	private void stage(Runnable job) throws Exception {
		onStage(() -> {
			job.run();
			return null;
		});
		// 200 ms of play lets the change take effect on the main and stage threads before the
		// caller asserts.
		play(200);
	}

	/**
	 * A timer queue that keeps what is added to it.
	 */
	private static class Queue extends TimerQueue {
		final List<TimerEvent> added = new ArrayList<TimerEvent>();

		@Override
		public TimerEvent addEvent(TimerEvent event) {
			// Each event is recorded and still handed to the real queue, so it keeps its
			// scheduling.
			added.add(event);
			return super.addEvent(event);
		}
	}
}
