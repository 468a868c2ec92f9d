/*
 * Checks two parts of the valley landscape over played stage time. A balloon is moved by the wind,
 * and an airplane flies, then speeds up and changes its rotation when tapped.
 */
package yo.lib.stage.landscape.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import yo.lib.stage.StageTest;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.parts.airplane.Airplane;
import yo.lib.stage.landscape.parts.balloon.Balloon;

/**
 * The valley's sky: a balloon drifting with the wind, an airplane flying and looping when tapped.
 */
public class AircraftsTest extends StageTest {
	@Test
	public void balloonsDriftWithTheWind() throws Exception {
		// With 270 as the second weather argument the balloon must gain over 50 units of x in 2 s
		// of play; with 90 it must lose over 50.
		weather(8, 270, null);
		Landscape valley = show("com.yowindow.valley");
		Balloon balloon = find(valley, Balloon.class).get(0);
		float x = balloon.getX();
		play(2000);
		assertTrue("blown to the east, the right", balloon.getX() > x + 50);

		weather(8, 90, null);
		x = balloon.getX();
		play(2000);
		assertTrue("then back west", balloon.getX() < x - 50);
	}

	@Test
	public void anAirplaneFliesAndLoopsWhenTapped() throws Exception {
		Landscape valley = show("com.yowindow.valley");
		// The airplane is spawned on the stage thread through the root part's special event, so
		// there is one to find.
		onStage(() -> valley.getRootPart().specialEvent("spawnAirplane"));
		Airplane plane = find(valley, Airplane.class).get(0);
		float x = plane.getX();
		float speed = plane.speed;
		play(1000);
		// In one second it must move more than 1 unit.
		assertNotEquals(x, plane.getX(), 1);

		float rotation = plane.getRotation();
		tap(plane);
		play(1500);
		assertTrue("faster", plane.speed > speed);
		assertNotEquals("turning over", rotation, plane.getRotation(), 0.1);
	}
}
