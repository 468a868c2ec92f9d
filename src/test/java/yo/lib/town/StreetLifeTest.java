/*
 * Plays the town landscape on the stage clock and checks its street. It covers who appears at set
 * hours and dates, a car ride to a door in each direction, a tapped motorbike, lit windows and a
 * cat on a sill. The helpers reach the StreetLife through a Man on the street, empty the street at
 * night so no one else uses the doors, count newcomers after forced controller ticks and poll
 * conditions against the stage clock. ShadowAssetSoundPool returns the names of the sounds played,
 * so honks and mews can be checked.
 */
package yo.lib.town;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.annotation.Config;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Sprite;

import yo.lib.sound.ShadowAssetSoundPool;
import yo.lib.stage.StageTest;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.car.Car;
import yo.lib.town.man.CarRideToDoorScript;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.motorbike.Motorbike;
import yo.lib.town.street.AbstractStreetSpawnController;
import yo.lib.town.street.MotorbikesController;
import yo.lib.town.street.StreetDoorLocation;
import yo.lib.town.street.StreetLife;

/**
 * The town's street: people walk, cars drive and stop at doors for the people they bring or take,
 * motorbikes pass; the houses light their rooms by their people's hours, and a cat comes to a sill.
 */
@Config(shadows = ShadowAssetSoundPool.class)
public class StreetLifeTest extends StageTest {
	@Test
	public void peopleWalkAndCarsDriveByDay() throws Exception {
		atLocalDate(5, 14, 12);
		Landscape town = show("com.yowindow.town");
		List<Man> people = find(town, Man.class);
		// Riders are Man objects too; removing those whose parent is a Motorbike leaves only the
		// walkers.
		people.removeIf(m -> m.parent instanceof Motorbike);
		assertEquals("two people seen at once", 2, people.size());
		assertEquals("and a car", 1, find(town, Car.class).size());
		Man man = people.get(0);
		float x = man.getX();
		float z = man.getZ();
		play(1000);
		assertTrue("walking", x != man.getX() || z != man.getZ());
	}

	@Test
	public void peopleComeFromSevenToMidnightAndMotorbikesOutsideWinterToo() throws Exception {
		StreetLife life = emptyStreet();
		// At 3 a.m., where emptyStreet leaves the clock, three forced ticks bring neither
		// motorbikes nor people.
		assertEquals(0, spawned(life, new MotorbikesController(life), Motorbike.class));
		assertEquals(0, spawned(life, life.getMenController(), Man.class));
		atLocalHour(12);
		// At noon each of the three ticks brings a motorbike, hence at least 3.
		assertTrue("one each time", spawned(life, new MotorbikesController(life), Motorbike.class) >= 3);
		assertNotEquals(0, spawned(life, life.getMenController(), Man.class));
		// Month 0 at noon, a winter date: people still come, motorbikes do not.
		atLocalDate(0, 15, 12);
		assertEquals("not in winter", 0, spawned(life, new MotorbikesController(life), Motorbike.class));
		assertNotEquals("people do come", 0, spawned(life, life.getMenController(), Man.class));
	}

	@Test
	public void aManLeavingByCarTriesABusyDoorAgainFiveSecondsLater() throws Exception {
		StreetLife life = emptyStreet();
		StreetDoorLocation door = life.getDoorLocations().get(1);
		// The door is made busy before the man exists, so his way out is held back.
		Man man = ride(life, door, CarRideToDoorScript.AWAY, true);
		play(4000);
		// After 4 s the man is still held back; once the door is freed, the retry must find it
		// free within the next 2.2 s.
		assertFalse("kept in while the door is busy", life.isChild(man));
		onStage(() -> {
			door.setBusy(false);
			return null;
		});
		assertTrue("out at the next try", within(2200, () -> life.isChild(man)));
		assertTrue("into the car, which stopped for him", within(20000, () -> man.isDisposed()));
		// The car that stopped for him is the one whose x equals the door's exactly.
		Car car = find(life.getLandscape(), Car.class).stream().filter(c -> c.getX() == door.x).findFirst().get();
		float x = car.getX();
		play(3000);
		assertNotEquals("and drives on", x, car.getX());
		assertFalse(door.isBusy());
	}

	@Test
	public void aCarBringsAManHomeAndDrivesOn() throws Exception {
		StreetLife life = emptyStreet();
		StreetDoorLocation door = life.getDoorLocations().get(0);
		// A ride HOME to a free door: the man must step out at exactly the door's x while the car
		// stands still.
		Man man = ride(life, door, CarRideToDoorScript.HOME, false);
		assertTrue("out of the car at the door", within(20000, () -> life.isChild(man)));
		assertEquals(door.x, man.getX(), 0);
		Car car = find(life.getLandscape(), Car.class).stream().filter(c -> c.getX() == door.x).findFirst().get();
		assertEquals(0, car.xSpeed, 0);
		assertTrue("in at the door", within(10000, () -> man.isDisposed()));
		// After he has gone in, the car must be moving again within 3 s.
		assertTrue("and the car goes", within(3000, () -> car.xSpeed > 0));
		assertFalse(door.isBusy());
	}

	@Test
	public void aTappedMotorbikeSlowsTwiceThenSpeedsUpAndHonks() throws Exception {
		atLocalDate(5, 14, 12);
		StreetLife life = streetLife(show("com.yowindow.town"));
		spawned(life, new MotorbikesController(life), Motorbike.class);
		Motorbike bike = find(life.getLandscape(), Motorbike.class).get(0);
		assertFalse("ridden", find(bike, Man.class).isEmpty());
		float speed = bike.xSpeed;
		// Clears the recorded sounds so that only the taps' honks are counted.
		ShadowAssetSoundPool.takePlayed();
		// Preferred speed after each tap must be 0.5, 0.25, then 1 times the starting speed,
		// within 1% of it, with 1.5 s of play between taps.
		for (float k : new float[] {0.5f, 0.25f, 1}) {
			tap(bike);
			assertEquals(speed * k, bike.getPreferredSpeed(), speed * 0.01f);
			play(1500);
		}
		assertEquals("a honk at each tap", 3, ShadowAssetSoundPool.takePlayed().stream().filter(s -> s.startsWith("vespa-") || s.startsWith("harley-")).count());
	}

	@Test
	public void roomsAreLitAfterDarkFromTheirWakingToTheirSleepingHour() throws Exception {
		// Month 11, day 10, at 18:00: dark with everyone awake, so all 11 windows and the shop are
		// lit.
		atLocalDate(11, 10, 18);
		Landscape town = show("com.yowindow.town");
		assertEquals("all awake in the dark", "11 of 11, shop lit", lit(town));
		atLocalHour(12);
		assertEquals("no light needed by day", "0 of 11, shop dark", lit(town));
		atLocalHour(3);
		String night = lit(town);
		// At 3 a.m. at most 4 rooms may still be lit, and the shop must be dark.
		assertTrue(night, night.endsWith("shop dark") && Integer.parseInt(night.split(" ")[0]) <= 4);
	}

	@Test
	public void aCatComesToSitOnTheSillAndMewsWhenTapped() throws Exception {
		atLocalDate(5, 14, 12);
		Landscape town = show("com.yowindow.town");
		DisplayObjectContainer sill = (DisplayObjectContainer) ((DisplayObjectContainer) view(town).getChildByName("house1")).getChildByName("sill");
		// Up to 95 s of stage time for the cat to appear on house1's sill.
		assertTrue("comes within 90 s", within(95000, () -> sill.getChildByName("cat") != null));
		ShadowAssetSoundPool.takePlayed();
		tap((DisplayObjectContainer) sill.getChildByName("cat"));
		assertEquals("[cat-01]", ShadowAssetSoundPool.takePlayed().toString());
	}

	private static DisplayObjectContainer view(Landscape landscape) {
		return (DisplayObjectContainer) landscape.getLand().getContentContainer().getChildByName("land_mc");
	}

	/**
	 * The town's street at night, once the people of the day have gone, so nobody else comes to
	 * use the doors.
	 */
	private StreetLife emptyStreet() throws Exception {
		// streetLife takes the StreetLife from the first Man found, so the town is shown at noon,
		// when people are out, and only then moved to 3 a.m.
		atLocalDate(5, 14, 12);
		StreetLife life = streetLife(show("com.yowindow.town"));
		atLocalHour(3);
		assertTrue(within(90000, () -> find(life.getLandscape(), Man.class).isEmpty() && find(life.getLandscape(), Car.class).isEmpty()));
		return life;
	}

	private StreetLife streetLife(Landscape town) {
		return find(town, Man.class).get(0).getStreetLife();
	}

	/**
	 * How many of the type come on the street while the controller's delay passes three times.
	 */
	private int spawned(StreetLife life, AbstractStreetSpawnController controller, Class<?> type) throws Exception {
		// Objects already present are counted as seen, so only newcomers are counted, each one
		// once.
		Set<Object> seen = new HashSet<Object>(find(life.getLandscape(), type));
		int count = 0;
		for (int i = 0; i < 3; i++) {
			onStage(() -> {
				// The controller is ticked by 120001 directly on the stage thread, and 1200 ms of
				// play follow before counting.
				controller.tick(120001);
				return null;
			});
			play(1200);
			for (Object o : find(life.getLandscape(), type)) {
				if (seen.add(o)) count++;
			}
		}
		return count;
	}

	/**
	 * On the stage thread, sets the door's busy flag, creates a randomised "woman" and starts a
	 * CarRideToDoorScript to that door, where being HOME or AWAY.
	 */
	private Man ride(StreetLife life, StreetDoorLocation door, int where, boolean busy) throws Exception {
		return onStage(() -> {
			door.setBusy(busy);
			Man man = ClassicCreatureFactory.create(life.getCreatureContext(), "woman");
			man.randomise();
			life.runScript(new CarRideToDoorScript(man, door, where));
			return man;
		});
	}

	/**
	 * Whether the condition comes true within ms of the stage clock.
	 */
	private boolean within(long ms, Callable<Boolean> condition) throws Exception {
		// Checks on the stage thread, then plays 200 ms. For 2200 this means twelve checks, at 0,
		// 200 and so on up to 2200 ms of play, and false if the last one fails.
		for (long t = 0; t <= ms; t += 200) {
			if (onStage(condition)) return true;
			play(200);
		}
		return false;
	}

	/**
	 * The lit windows of the houses ("window..." and "shop...") and whether the shop is lit.
	 */
	private String lit(Landscape town) throws Exception {
		// Counts sprites in house1 to house3 whose names start with window or shop. all counts
		// both kinds, and shop ends as the visibility of the last shop sprite seen.
		return onStage(() -> {
			int lit = 0;
			int all = 0;
			boolean shop = false;
			List<Sprite> sprites = find(view(town).getChildByName("house1"), Sprite.class);
			sprites.addAll(find(view(town).getChildByName("house2"), Sprite.class));
			sprites.addAll(find(view(town).getChildByName("house3"), Sprite.class));
			for (Sprite sprite : sprites) {
				// Sprites without a name are skipped before startsWith is reached.
				if (sprite.name == null || !(sprite.name.startsWith("window") || sprite.name.startsWith("shop"))) continue;
				all++;
				if (sprite.isVisible()) lit++;
				if (sprite.name.startsWith("shop")) shop = sprite.isVisible();
			}
			// The first word is the lit count, which the night check parses.
			return lit + " of " + all + ", shop " + (shop ? "lit" : "dark");
		});
	}
}
