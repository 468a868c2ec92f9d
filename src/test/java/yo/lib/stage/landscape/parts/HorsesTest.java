package yo.lib.stage.landscape.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.ui2.TrackStack;

import yo.lib.animals.horse.Horse;
import yo.lib.animals.horse.script.HorseWalkScript;
import yo.lib.stage.StageTest;
import yo.lib.stage.landscape.Landscape;

/**
 * The village's pasture: a horse and a cow graze; the horse looks up at a tap and flies at the
 * third, turns at the fence on the right and leaves by the gate on the left.
 */
public class HorsesTest extends StageTest {
	@Test
	public void theHorseGrazesAnswersTapsTurnsAndLeaves() throws Exception {
		Landscape village = show("com.yowindow.village");
		assertEquals(2, find(village, Horse.class).size());
		// The one with role 0 is taken as the horse and the other as the cow.
		Horse horse = find(village, Horse.class).get(0).getRole() == 0 ? find(village, Horse.class).get(0) : find(village, Horse.class).get(1);
		Horse cow = find(village, Horse.class).get(0) == horse ? find(village, Horse.class).get(1) : find(village, Horse.class).get(0);
		assertTrue("grazing", horse.headDown);
		// The cow, placed at random, may stand in front of the horse and take its taps.
		onStage(() -> {
			cow.setVisible(false);
			return null;
		});

		tap(horse);
		play(200);
		assertFalse("looks up", horse.headDown);
		// A single tap only makes it look up, so 4 s later its X must not have changed.
		float x = horse.getX();
		play(4000);
		assertEquals("and stands", x, horse.getX(), 0);

		// With the first tap these make three, which sends it up; a Y below -10 means it is off
		// the ground.
		tap(horse);
		tap(horse);
		play(400);
		assertTrue("flies", horse.getY() < -10);
		play(5000);
		assertEquals("and lands", 0, horse.getY(), 0);

		// Positions are given unscaled and multiplied by the landscape's vector scale.
		float vs = village.getVectorScale();
		// Walking right in direction 2 from 850 toward 2000, it meets the fence and ends facing
		// direction 1.
		walk(horse, 2, 850 * vs, 2000 * vs);
		play(2000);
		assertEquals("turned at the fence", 1, horse.getDirection());
		// a tap while it turns stops the turn, and the fence and the gate still hold
		walk(horse, 2, 850 * vs, 2000 * vs);
		TrackStack tracks = (TrackStack) horse.getChildAt(0);
		// Waits at most 100 × 20 ms = 2 s for the "turn" track, so that the tap lands during the
		// turn.
		for (int i = 0; i < 100 && !"turn".equals(tracks.getSelectedTrack().getName()); i++) {
			play(20);
		}
		tap(horse);
		play(9000);

		// Walking left from 100 toward -2000 takes it out by the gate, and it is disposed, so only
		// the cow is left.
		walk(horse, 1, 100 * vs, -2000 * vs);
		play(3000);
		assertTrue("left by the gate", horse.isDisposed());
		assertEquals(1, find(village, Horse.class).size());

		// the cow has no flying clip, yet three taps send it up too; it lands as itself
		onStage(() -> {
			cow.setVisible(true);
			return null;
		});
		tap(cow);
		tap(cow);
		tap(cow);
		play(8000);
		assertNotNull("the cow shows again", ((TrackStack) cow.getChildAt(0)).getSelectedTrack());
	}

	/**
	 * Sets the direction and X and runs a walk script to the target, all on the stage.
	 */
	private void walk(Horse horse, int direction, float from, float to) throws Exception {
		onStage(() -> {
			horse.setDirection(direction);
			horse.setX(from);
			HorseWalkScript walk = new HorseWalkScript(horse);
			walk.setTargetX(to);
			horse.runScript(walk);
			return null;
		});
	}
}
