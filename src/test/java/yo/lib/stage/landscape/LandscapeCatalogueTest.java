/*
 * Covers three ways landscape data is read. The shared LandscapeInfoCollection loads per-landscape
 * local state from JSON and writes it back, LandscapeManifestDiskLoadTask reads the manifest from
 * a folder Uri, and a server location's landscape field is matched to a photo landscape id. The
 * JSON uses org.json's lenient syntax, with unquoted keys and single-quoted strings.
 */
package yo.lib.stage.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.stage.landscape.photo.PhotoLandscape;

@RunWith(RobolectricTestRunner.class)
public class LandscapeCatalogueTest {
	@Test
	public void localInfosGoThroughJsonAndBack() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		String lake = PhotoLandscape.composeRemoteLandscapeId("lake7");
		String hill = PhotoLandscape.composeRemoteLandscapeId("hill3");
		LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
		// The hill entry has no notified key, so its local info must read as not notified.
		collection.readJson(new JSONArray("[{id: '" + lake + "', notified: true}, {id: '" + hill + "'}]"));
		assertEquals(lake, collection.get(lake).getId());
		assertTrue(collection.getLocalInfo(lake).isNotified());
		assertFalse(collection.getLocalInfo(hill).isNotified());
		// The flag is changed after reading, so the round trip below carries edits and not only
		// the loaded values.
		collection.getLocalInfo(hill).setNotified(true);

		JSONArray written = new JSONArray();
		collection.writeJson(written);
		// A fresh collection, not the shared one from geti, so all it holds comes from the written
		// array.
		LandscapeInfoCollection restored = new LandscapeInfoCollection();
		restored.readJson(written);
		assertTrue(restored.getLocalInfo(lake).isNotified());
		assertTrue(restored.getLocalInfo(hill).isNotified());
		// An id never in the array yields no local info at all.
		assertNull(restored.getLocalInfo(PhotoLandscape.composeRemoteLandscapeId("sea1")));
	}

	@Test
	public void manifestIsReadFromTheLandscapeFolder() throws Exception {
		File dir = Files.createTempDirectory("landscape").toFile();
		FileOutputStream out = new FileOutputStream(new File(dir, LandscapeInfo.MANIFEST_FILE_NAME));
		// Some numbers are strings and others plain numbers; the getters below must read both
		// kinds as numbers.
		out.write(("{name: 'Lake', type: 'picture', width: '960', height: '720', horizonLevel: '500',"
				+ " skyLevelRange: {min: '-1000', max: '600'}, rotation: 90, wantSky: false,"
				+ " depth: {nearMeters: 200}, parallax: {quality: 3, radiusFactor: {x: 0.5, y: 2}},"
				+ " portrait: {undisclosedSize: {width: 400, height: 300}}}").getBytes("UTF-8"));
		out.close();

		// isSuccess is checked right after start, so this disk task is expected to finish inside
		// start.
		LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(Uri.fromFile(dir));
		task.start();
		assertTrue(task.isSuccess());
		LandscapeManifest m = task.getResult();
		assertEquals("Lake", m.getName());
		assertEquals("picture", m.getType());
		assertEquals(960, m.getWidth());
		assertEquals(500, m.getHorizonLevel());
		assertEquals(-1000, m.getSkyLevelRange().getMin(), 0);
		// Values the manifest leaves out: no portrait x range, a far distance of 1500, and a
		// portrait pivot y of 720, the same as the height.
		assertNull(m.getPortraitXRange());
		assertEquals(90, m.getRotation());
		assertFalse(m.wantSky());
		assertEquals(200, m.getDepthInfo().getNearMeters(), 0);
		assertEquals(1500, m.getDepthInfo().getFarMeters(), 0);
		assertEquals(3, m.getParallaxInfo().getQuality());
		assertEquals(2, m.getParallaxInfo().getRadiusFactor().y, 0);
		assertEquals(300, m.getPortraitInfo().getUndisclosedSize().height, 0);
		assertEquals(720, m.getPortraitInfo().getPivot().y, 0);
		assertNull(m.getLandscapeInfo());

		// A folder that does not exist ends the task with an error; start itself does not throw.
		task = new LandscapeManifestDiskLoadTask(Uri.fromFile(new File(dir, "missing")));
		task.start();
		assertTrue(task.getError() != null);
	}

	@Test
	public void photoLandscapeIdIsTheLocationsLandscapeId() throws Exception {
		LocationInfo info = LocationInfoCollection.geti().readServerInfoFromJson(
				"{id: 'gn:2643743', name: 'London', latitude: '51.5', longitude: '-0.12', timeZone: '0', landscape: 'thames2'}");
		// The location's landscape field is stored as the full remote id, and parseShortId turns
		// it back into the short id.
		assertEquals(info.getLandscapeId(), PhotoLandscape.composeRemoteLandscapeId("thames2"));
		assertEquals("thames2", PhotoLandscape.parseShortId(info.getLandscapeId()));
	}
}
