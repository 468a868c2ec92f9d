/*
 * Finds the garland by name inside the town's land view and reads its lamps' alpha values at
 * chosen local dates and hours. The checks cover its visibility, its dim daytime alpha and a
 * change in the lamps between two moments at night.
 */
package yo.lib.stage.landscape.parts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;

import yo.lib.stage.StageTest;
import yo.lib.stage.landscape.Landscape;

/**
 * The town's garland: up for the New Year only, its lamps blinking in the dark and unlit by day.
 */
public class GarlandTest extends StageTest {
	@Test
	public void theGarlandLightsUpOnNewYearNights() throws Exception {
		Landscape town = show("com.yowindow.town");
		DisplayObjectContainer view = (DisplayObjectContainer) town.getLand().getContentContainer().getChildByName("land_mc");
		DisplayObjectContainer garland = (DisplayObjectContainer) view.getChildByName("garland_mc");

		// Months count from zero here: 6 is July, as the message says, and 11 is December.
		atLocalDate(6, 14, 23);
		assertFalse("not in July", garland.isVisible());

		atLocalDate(11, 31, 13);
		assertTrue(garland.isVisible());
		// Only the first lamp is checked against the day alpha of 0.35.
		assertEquals("unlit by day", 0.35f, lit(garland).get(0), 1e-3);

		atLocalDate(11, 31, 23);
		List<Float> before = lit(garland);
		assertTrue("lit at night", before.contains(1f));
		play(400);
		// Whole lists are compared, so blinking shows if any lamp's alpha changes within 400 ms.
		assertNotEquals("blinking", before, lit(garland));
	}

	/**
	 * Lamp alphas in child order, so two calls can be compared element by element.
	 */
	private static List<Float> lit(DisplayObjectContainer garland) {
		List<Float> alphas = new ArrayList<Float>();
		for (DisplayObject lamp : garland.children) {
			alphas.add(lamp.getAlpha());
		}
		return alphas;
	}
}
