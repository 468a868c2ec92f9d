/*
 * Writes landscape zip files into the external landscapes folder and runs
 * LandscapeGalleryItemLoader directly on the test thread. It checks which files become gallery
 * items, in what order and with what LandscapeInfo. The landscape helper sets each file's manifest
 * and modification time, and the time decides the order; LandscapePicker is checked before the
 * files exist and again after.
 */
package yo.lib.system.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import yo.host.ui.landscape.LandscapePicker;
import yo.lib.YoStageContext;

@RunWith(RobolectricTestRunner.class)
public class LandscapeGalleryItemLoaderTest {
	@Test
	public void landscapeFilesAreListedNewestFirst() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		File dir = new File(Environment.getExternalStorageDirectory(), YoStageContext.externalLandscapesDir);
		dir.mkdirs();
		// With the folder empty the picker reports no support; the same call returns true at the
		// end, once the files are written and loaded.
		assertFalse(new LandscapePicker(activity).isSupported());

		// Times are given in seconds; newest first gives Hill at 3000, then Lake at 2000, then
		// Forest at 1000.
		File lake = landscape(dir, "lake.yla", "{name: 'Lake', type: 'picture', rotation: 90}", 2000);
		landscape(dir, "hill.yla", "{name: 'Hill', type: 'picture'}", 3000);
		// A manifest without a type is still listed.
		landscape(dir, "forest.yla", "{name: 'Forest'}", 1000);
		// Skipped: no manifest, a manifest that is no JSON, not a zip, not a landscape file.
		landscape(dir, "empty.yla", null, 4000);
		// The skipped zips carry the newest times, 4000 and 5000, so either one would come first
		// if it were listed.
		landscape(dir, "broken.yla", "{name: ", 5000);
		write(new File(dir, "garbage.yla"), "not a zip");
		write(new File(dir, "notes.txt"), "Lake, Hill");

		// loadInBackground is called directly, so the loading runs synchronously here.
		List<LandscapeGalleryItem> items = new LandscapeGalleryItemLoader(context).loadInBackground();
		assertEquals(3, items.size());
		assertEquals("Hill", items.get(0).getLandscapeInfo().getManifest().getName());
		assertEquals("Lake", items.get(1).getLandscapeInfo().getManifest().getName());
		assertEquals("Forest", items.get(2).getLandscapeInfo().getManifest().getName());
		assertEquals(90, items.get(1).getLandscapeInfo().getManifest().getRotation());
		assertEquals("file://" + lake.getAbsolutePath(), items.get(1).getLandscapeInfo().getId());
		assertEquals(lake.getAbsolutePath(), items.get(1).getLandscapeInfo().getLocalPath());
		assertTrue(items.get(1).getLandscapeInfo().isEditable());
		assertFalse(items.get(1).isSample());
		assertTrue(new LandscapePicker(activity).isSupported());
	}

	/**
	 * Builds a zip with a landscape.ywlj entry when a manifest is given and a three-byte photo.jpg
	 * entry in every case, then sets the file time from seconds.
	 */
	private static File landscape(File dir, String name, String manifest, long modified) throws Exception {
		File file = new File(dir, name);
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		if (manifest != null) {
			zip.putNextEntry(new ZipEntry("landscape.ywlj"));
			zip.write(manifest.getBytes("UTF-8"));
			zip.closeEntry();
		}
		zip.putNextEntry(new ZipEntry("photo.jpg"));
		zip.write(new byte[] {1, 2, 3});
		zip.closeEntry();
		zip.close();
		file.setLastModified(modified * 1000);
		return file;
	}

	private static void write(File file, String text) throws Exception {
		FileOutputStream out = new FileOutputStream(file);
		out.write(text.getBytes("UTF-8"));
		out.close();
	}
}
