/*
 * Checks the holiday extras in the "com.yowindow.town" and "com.yowindow.americana" landscapes,
 * using the clock, frame and tap helpers of StageTest. Each test sets the stage's local date with
 * its 0-based month, shows a landscape and lets frames run. It then finds actors in the display
 * tree, taps them and checks their state or the sounds played. Finally it moves the date away from
 * the holiday and checks that those actors are gone.
 */
package yo.lib.holiday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;

import yo.lib.effects.eggHunt.EggActor;
import yo.lib.effects.halloween.Ghost;
import yo.lib.effects.halloween.Pumpkin;
import yo.lib.model.location.moment.EasterDateFinder;
import yo.lib.sound.ShadowAssetSoundPool;
import yo.lib.stage.StageTest;
import yo.lib.stage.landscape.Landscape;
import yo.lib.town.man.Man;
import yo.lib.town.man.moroz.Moroz;
import yo.lib.town.street.StreetLife;

/**
 * The holidays in the town and on the American street: ghosts, Death and pumpkins on Halloween,
 * the hunt's eggs on Easter, Ded Moroz and his gifts in the New Year season; not on other days.
 */
@Config(shadows = ShadowAssetSoundPool.class)
public class HolidaysTest extends StageTest {
	@Test
	public void halloweenBringsGhostsDeathAndAPumpkinToTheTown() throws Exception {
		// Month 9 is October, so this is 31 October at 21:00.
		atLocalDate(9, 31, 21);
		Landscape town = show("com.yowindow.town");
		play(3000);
		List<Ghost> ghosts = find(town, Ghost.class);
		assertTrue(ghosts.stream().anyMatch(g -> "death".equals(g.name)));
		// After 3000 ms at least three ghosts must be out, about one a second.
		assertTrue("a ghost a second", ghosts.size() >= 3);
		assertEquals(1, find(town, Pumpkin.class).size());

		Ghost ghost = ghosts.stream().filter(g -> "ghost".equals(g.name)).findFirst().get();
		ShadowAssetSoundPool.takePlayed();
		float y = ghost.getY();
		tap(ghost);
		assertTrue("flaps up", ghost.ySpeed < 0);
		assertTrue(ShadowAssetSoundPool.takePlayed().stream().anyMatch(s -> s.matches("man_laugh-01|woman_laugh-01|dog-08|horse_neigh-01|sheep1")));
		play(500);
		assertTrue("and rises", ghost.getY() < y);

		// Month 10 with day 2 is 2 November.
		atLocalDate(10, 2, 21);
		assertEquals("the pumpkin goes with the day", 0, find(town, Pumpkin.class).size());
		// This runs 25 seconds of frames.
		play(25000);
		assertEquals("the ghosts at the end of their lives", 0, find(town, Ghost.class).size());
	}

	@Test
	public void americanPumpkinsGlowInTheDarkAndAreSwitchedByTaps() throws Exception {
		atLocalDate(9, 31, 21);
		Landscape street = show("com.yowindow.americana");
		List<Pumpkin> pumpkins = find(street, Pumpkin.class);
		assertEquals(2, pumpkins.size());
		Pumpkin pumpkin = pumpkins.get(0);
		// The pumpkin's glow is its container's child named "night".
		DisplayObject glow = ((DisplayObjectContainer) pumpkin.getContainer()).getChildByName("night");
		assertTrue("lit in the dark", glow.isVisible());
		ShadowAssetSoundPool.takePlayed();
		tap(pumpkin);
		assertFalse(glow.isVisible());
		tap(pumpkin);
		assertTrue(glow.isVisible());
		// near its edge, where the pumpkin still shows
		tap(pumpkin, 0.95f);
		assertFalse(glow.isVisible());
		tap(pumpkin, 0.95f);
		// Each of the four taps above must play exactly one switch sound.
		assertEquals("[light_switch_1, light_switch_1, light_switch_1, light_switch_1]", ShadowAssetSoundPool.takePlayed().toString());
		atLocalHour(13);
		assertFalse("unlit by day", glow.isVisible());

		// 30 October is a day too early, so no pumpkins appear.
		atLocalDate(9, 30, 21);
		street = show("com.yowindow.americana");
		assertEquals(0, find(street, Pumpkin.class).size());
	}

	@Test
	public void ghostsThatFindNoPlaceOnTheAmericanStreetGoWithIt() throws Exception {
		// This sets 21:30, so the street's ghosts are out when the town replaces it.
		atLocalDate(9, 31, 21.5f);
		show("com.yowindow.americana");
		play(8000);
		show("com.yowindow.town");
		atLocalHour(22);
		// This passes only if the stage thread still runs the job after the landscape change.
		assertTrue("the stage thread lives on", onStage(() -> true));
	}

	@Test
	public void easterHidesTwoOfTheHuntsEggsOnTheAmericanStreet() throws Exception {
		Date easter = new Date();
		// Date.getYear counts from 1900, so the finder is given the calendar year.
		EasterDateFinder.find(1900 + easter.getYear(), easter, true);
		atLocalDate(easter.getMonth(), easter.getDate(), 12);
		Landscape street = show("com.yowindow.americana");
		List<EggActor> eggs = find(street, EggActor.class);
		assertEquals(2, eggs.size());
		// This holds only when the two egg ids add up to 17, such as 8 and 9.
		assertEquals(8, eggs.get(0).egg.id + eggs.get(1).egg.id - 9);
		tap(eggs.get(0));
		assertTrue("found", eggs.get(0).egg.found);
		assertFalse(eggs.get(0).isVisible());

		// A lenient Calendar rolls an overlong day over, for example 30 March plus 3 gives 2
		// April.
		atLocalDate(easter.getMonth(), easter.getDate() + 3, 12);
		assertEquals(0, find(show("com.yowindow.americana"), EggActor.class).size());
	}

	@Test
	public void dedMorozWalksInTheNewYearSeasonAndThrowsGifts() throws Exception {
		// Month 11 is December, so this is 28 December at 14:00.
		atLocalDate(11, 28, 14);
		Landscape town = show("com.yowindow.town");
		Moroz moroz = comes(town);
		assertNotNull("comes within 30 spawns", moroz);
		tap(moroz);
		// The gifts sit in a sibling container of Ded Moroz.
		DisplayObjectContainer gifts = (DisplayObjectContainer) moroz.parent.getChildByName("particleContainer");
		assertTrue(gifts.children.size() >= 8);
		DisplayObject gift = gifts.children.get(0);
		// The first frame starts the throw before the starting height is sampled.
		play(40);
		float y = gift.getY();
		play(300);
		assertTrue("thrown up", gift.getY() < y);
		play(6000);
		y = gift.getY();
		play(1000);
		// A delta of 0 requires an unchanged height, meaning the gift has come to rest.
		assertEquals("and lying on the street", y, gift.getY(), 0);

		atLocalDate(5, 14, 14);
		assertEquals("not in June", null, comes(show("com.yowindow.town")));
	}

	/**
	 * Ded Moroz once he has come, or null when he has not after 30 of the people's spawns.
	 */
	private Moroz comes(Landscape town) throws Exception {
		// This needs at least one Man in the town, or get(0) throws.
		StreetLife life = find(town, Man.class).get(0).getStreetLife();
		for (int i = 0; i < 30; i++) {
			List<Moroz> found = find(town, Moroz.class);
			if (!found.isEmpty()) return found.get(0);
			onStage(() -> {
				// Each pass pushes the men controller on by 20001 so that a new spawn is due.
				life.getMenController().tick(20001);
				return null;
			});
			// One frame lets a spawned walker join the tree before the next find.
			play(40);
		}
		return null;
	}
}
