/*
 * Loads every id in LandscapeRegistry.landscapeIds onto the test stage and checks that it becomes
 * the stage's attached landscape with the same id. Each one must have a land_mc ground, except a
 * SkyLandscape, which must be the stage's stub. An unknown id must end its load task with the
 * error id "error" and no landscape.
 */
package yo.lib.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import rs.lib.graphics.DisplayObjectContainer;

import yo.lib.stage.StageTest;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeClassLoadTask;
import yo.lib.stage.landscape.SkyLandscape;

public class BuiltInLandscapesTest extends StageTest {
	@Test
	public void eachBuiltInLandscapeLoadsByIdAndGoesOnStage() throws Exception {
		for (String id : LandscapeRegistry.landscapeIds) {
			Landscape landscape = show(id);
			assertSame(landscape, stage.getLandscape());
			assertEquals(id, landscape.info.getId());
			assertTrue(id, landscape.getLand().isAttached());
			// A SkyLandscape has no ground clip, so it is checked only for being the stage's stub
			// and the loop moves on.
			if (landscape instanceof SkyLandscape) {
				assertSame(stage.getStubLandscape(), landscape);
				continue;
			}
			DisplayObjectContainer land = (DisplayObjectContainer) landscape.getLand().getDob();
			assertNotNull(id + " shows its ground", land.getChildByName("land_mc"));
		}
	}

	@Test
	public void anUnknownIdEndsTheTaskWithItsError() throws Exception {
		LandscapeClassLoadTask task = load("com.yowindow.moon");
		assertNull(task.landscape);
		assertEquals("error", task.getError().getId());
	}
}
