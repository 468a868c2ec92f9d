/*
 * Drives the gallery through its activities as a user would. It writes landscape zips, loads
 * London's server location info, opens LandscapeOrganizerActivity with the lake selected, follows
 * its click to LandscapeGallery and waits for the grid's thumbnails. Picking an item returns the
 * lake's id to the organizer, which passes it on as its own result. Native graphics mode lets the
 * test draw real bitmaps and read back the thumbnail's pixels.
 */
package yo.lib.system.gallery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Environment;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import rs.lib.task.Task;

import yo.host.Host;
import yo.host.StartedApp;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.R;
import yo.lib.YoStageContext;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * The gallery of the landscape files on the device, opened from the landscape organizer: newest
 * first, the landscape in use marked, thumbnails of the photos with their sky tinted (a file
 * without a mask keeps the placeholder, a file that is no landscape is left out), and the
 * landscape tapped chosen in the organizer. Thumbnails are drawn with native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LandscapeGalleryTest extends StartedApp {
	/**
	 * The location id used both for the server request and as the organizer's resolvedLocationId.
	 */
	private static final String LONDON = "2643743";

	@Test
	public void landscapeFilesAreShownWithThumbnailsAndTheTappedOneIsChosen() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), YoStageContext.externalLandscapesDir);
		dir.mkdirs();
		// Lake has a sky mask and the older time, Hill has no mask and the newer time, so Hill
		// comes first and only Lake gets a thumbnail.
		File lake = landscape(new File(dir, "lake.yla"), "Lake", true, 2000);
		landscape(new File(dir, "hill.yla"), "Hill", false, 3000);
		// A file that is no zip; it must be left out of the grid.
		FileOutputStream garbage = new FileOutputStream(new File(dir, "garbage.yla"));
		garbage.write("not a zip".getBytes());
		garbage.close();
		String lakeId = "file://" + lake.getAbsolutePath();

		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		final Task load = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LONDON), Host.geti().getModel().getLocationManager());
		load.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return load.isFinished();
			}
		});
		assertTrue(load.isSuccess());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class)
				.putExtra("resolvedLocationId", LONDON)
				.putExtra("selectedLandscapeId", lakeId);
		Activity organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
		organizer.findViewById(R.id.landscape_gallery).performClick();
		// The click must start the gallery for a result; its intent is used to build the gallery
		// and later to hand back the result.
		ShadowActivity.IntentForResult opened = shadowOf(organizer).getNextStartedActivityForResult();
		assertEquals(LandscapeGallery.class.getName(), opened.intent.getComponent().getClassName());

		final Activity gallery = Robolectric.buildActivity(LandscapeGallery.class, opened.intent).setup().get();
		final GridView grid = (GridView) gallery.findViewById(R.id.gallery_grid);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The wait ends only once the second item's drawable is a BitmapDrawable, meaning
				// its thumbnail has loaded, not just the item views.
				return grid.getChildCount() == 2 && picture(grid, 1) instanceof BitmapDrawable;
			}
		});
		assertEquals(2, grid.getCount());
		assertEquals("Hill", ((TextView) grid.getChildAt(0).findViewById(R.id.gallery_picture_text)).getText().toString());
		assertEquals("Lake", ((TextView) grid.getChildAt(1).findViewById(R.id.gallery_picture_text)).getText().toString());
		assertFalse(grid.getChildAt(0).findViewById(R.id.selector).isSelected());
		// Only Lake is marked, as the selectedLandscapeId given to the organizer.
		assertTrue(grid.getChildAt(1).findViewById(R.id.selector).isSelected());
		// The thumbnail: the photo, its sky under the blue tint.
		Bitmap thumb = ((BitmapDrawable) picture(grid, 1)).getBitmap();
		// A quarter of the way down lies in the white sky under the mask, three quarters down in
		// the green ground. The sky must come out tinted, with red under 200 and blue over 230.
		// The ground must stay close to 0x208020: green 0x80 = 128 is over 100, and red and blue
		// 0x20 = 32 are under 60.
		int sky = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 4);
		int ground = thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() * 3 / 4);
		assertTrue(Integer.toHexString(sky), Color.red(sky) < 200 && Color.blue(sky) > 230);
		assertTrue(Integer.toHexString(ground), Color.green(ground) > 100 && Color.red(ground) < 60 && Color.blue(ground) < 60);
		// The thumbnail is also stored in the cache under .thumbnails, as the file name plus
		// .thumb_new.
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), ".thumbnails/lake.yla.thumb_new").exists());
		// Without a mask there is no thumbnail.
		assertTrue(picture(grid, 0) instanceof GradientDrawable);
		assertFalse(new File(RuntimeEnvironment.getApplication().getCacheDir(), ".thumbnails/hill.yla.thumb_new").exists());

		grid.performItemClick(grid.getChildAt(1), 1, 0);
		assertTrue(gallery.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
		Intent result = shadowOf(gallery).getResultIntent();
		assertEquals(lakeId, result.getData().toString());
		// The default passed in is true, so the false read here must be set in the result itself.
		assertFalse(result.getBooleanExtra("extra_current_landscape_updated", true));
		// Delivers the gallery's result to the organizer as the answer to the request it started.
		shadowOf(organizer).receiveResult(opened.intent, Activity.RESULT_OK, result);
		assertTrue(organizer.isFinishing());
		assertEquals(lakeId, shadowOf(organizer).getResultIntent().getStringExtra("selectedLandscapeId"));
	}

	/**
	 * A grid item's ImageView drawable: a GradientDrawable placeholder, or a BitmapDrawable once
	 * the thumbnail is loaded.
	 */
	private static Drawable picture(GridView grid, int position) {
		return ((ImageView) grid.getChildAt(position).findViewById(R.id.picture)).getDrawable();
	}

	/**
	 * A landscape file: its manifest, a photo of white sky over green ground, and a mask of the
	 * sky when asked.
	 */
	private static File landscape(File file, String name, boolean withMask, long modified) throws Exception {
		// putNextEntry closes the open entry, so manifest, photo and mask each get their own entry
		// without closeEntry calls.
		ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
		zip.putNextEntry(new ZipEntry("landscape.ywlj"));
		zip.write(("{name: '" + name + "', type: 'picture'}").getBytes("UTF-8"));
		// The top 150 rows of the 400 by 300 photo stay white as sky, and the bottom 150 become
		// green ground.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint();
		paint.setColor(0xFF208020);
		canvas.drawRect(0, 150, 400, 300, paint);
		zip.putNextEntry(new ZipEntry("photo.jpg"));
		photo.compress(Bitmap.CompressFormat.JPEG, 95, zip);
		if (withMask) {
			Bitmap mask = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
			// The mask marks the same top half, the sky, in opaque red.
			paint.setColor(0xFFFF0000);
			new Canvas(mask).drawRect(0, 0, 400, 150, paint);
			zip.putNextEntry(new ZipEntry("mask.png"));
			mask.compress(Bitmap.CompressFormat.PNG, 100, zip);
		}
		zip.close();
		file.setLastModified(modified * 1000);
		return file;
	}

	/**
	 * Polls the condition on the test thread for up to 10 s of wall clock, advancing the main
	 * looper 20 ms at a time so delayed messages come due, and fails on timeout.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			// Picasso hands its results over to the main thread in batches, 200 ms apart.
			shadowOf(Looper.getMainLooper()).idleFor(20, TimeUnit.MILLISECONDS);
			Thread.sleep(5);
		}
	}
}
