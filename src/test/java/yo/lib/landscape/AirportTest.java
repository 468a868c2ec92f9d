/*
 * Drives the airport landscape on a test stage and checks it against time that play advances. The
 * plane test shows the landscape, plays it forward in steps, and reads the planes back by walking
 * the display tree with find. The light test checks the terminal's place label, then uses
 * atLocalHour to set the hour and compare how many window sprites are visible and whether the
 * terminal lights show. The helpers planes and litShare hold no state and recompute from the tree
 * each time they are called.
 */
package yo.lib.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rs.lib.actor.Actor;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Sprite;
import rs.lib.text.TextField;

import yo.host.Host;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.planes.PlaneActor;
import yo.lib.stage.StageTest;
import yo.lib.stage.landscape.Landscape;

/**
 * The airport: planes take off on their schedule and taxi, the terminal shows the place's name,
 * the city's windows and the terminal's lights follow the local time.
 */
public class AirportTest extends StageTest {
	@Test
	public void planesTakeOffOnTheirScheduleAndTaxi() throws Exception {
		Landscape airport = show("com.yowindow.airport");
		play(800);
		// After 800 of play there is no plane, and after 1200 there is one, so the first flight
		// must start between those two points.
		assertEquals(0, planes(airport).size());
		play(400);
		assertEquals("the first flight a second after the airport shows", 1, planes(airport).size());
		Actor plane = planes(airport).get(0);
		float x = plane.getX();
		play(400);
		// assertNotEquals with a delta of 10 requires the plane to have moved more than 10 in x
		// during the 400 of play.
		assertNotEquals(x, plane.getX(), 10);
		// Plays in steps of 40 until the plane is gone, capped at 250 steps (10000 of play), so a
		// plane that never leaves fails the next assert instead of hanging the test.
		for (int i = 0; i < 250 && !planes(airport).isEmpty(); i++) {
			play(40);
		}
		assertTrue("gone once across", planes(airport).isEmpty());
		// A further 4800 with no plane checks that the next departure is not sooner than this
		// wait.
		play(4800);
		assertTrue("the next comes 5 to 20 s later", planes(airport).isEmpty());

		// specialEvent runs through onStage so it happens in the stage's context; event "e" is
		// expected to add a plane at once, which get(0) on the next line relies on.
		onStage(() -> {
			airport.specialEvent("e");
			return null;
		});
		Actor taxiing = planes(airport).get(0);
		x = taxiing.getX();
		play(1000);
		assertEquals("taxiing at two thirds", 2 / 3f, taxiing.getScaleY(), 1e-3);
		// Over 1000 of play the taxiing plane covers 80 units times the landscape's vector scale,
		// within 10, in either direction.
		assertEquals(80 * airport.getVectorScale(), Math.abs(taxiing.getX() - x), 10);
	}

	@Test
	public void theTerminalShowsThePlaceAndTheCityLightsUpAtNight() throws Exception {
		Landscape airport = show("com.yowindow.airport");
		String home = Host.geti().getModel().getLocationManager().resolveHomeId();
		TextField label = find(airport, TextField.class).get(0);
		assertEquals("label_mc", label.name);
		assertEquals(LocationInfoCollection.geti().get(home).getName(), label.getText());

		// The lights sit at land_mc/terminal_mc/lights_mc in the land's content container, and the
		// casts fail if that nesting changes.
		DisplayObjectContainer view = (DisplayObjectContainer) airport.getLand().getContentContainer().getChildByName("land_mc");
		DisplayObject terminalLights = ((DisplayObjectContainer) view.getChildByName("terminal_mc")).getChildByName("lights_mc");
		atLocalHour(12);
		// The share must be below a quarter at noon, and exactly 1 at 21.5 h, meaning every window
		// sprite is visible.
		assertTrue("at noon only the rooms on duty", litShare(airport) < 0.25f);
		assertFalse(terminalLights.isVisible());
		atLocalHour(21.5f);
		assertEquals("in the evening all", 1, litShare(airport), 0);
		atLocalHour(1);
		assertTrue(terminalLights.isVisible());
	}

	private static float litShare(Landscape airport) {
		int lit = 0;
		int all = 0;
		for (BuildingWindowSheet sheet : find(airport, BuildingWindowSheet.class)) {
			for (Sprite window : find(sheet, Sprite.class)) {
				all++;
				if (window.isVisible()) lit++;
			}
		}
		// This is the share of visible sprites over all window sheets; with no sprites found, all
		// is 0, the float division gives NaN, and both share checks fail.
		return lit / (float) all;
	}

	private static List<Actor> planes(Landscape airport) {
		List<Actor> planes = new ArrayList<Actor>();
		for (Actor actor : find(airport, Actor.class)) {
			// Only actors whose data is a PlaneActor count; any other actor on the stage is
			// skipped.
			if (actor.data instanceof PlaneActor) planes.add(actor);
		}
		return planes;
	}
}
