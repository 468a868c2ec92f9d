/*
 * Drives the landscape organizer and the sky eraser together under Robolectric. Each test first
 * loads London's location info, then feeds the organizer a photo through a faked camera or gallery
 * result, and builds the eraser from the intent the organizer starts. Touches are given in photo
 * pixels and mapped onto the eraser's surface through myScale, myLeft and myTop. Those fields are
 * set by open once the photo has loaded, so touch may only run after open. Saved work is checked
 * by reading entries back out of the landscape zip. waitFor pumps the main looper until a
 * condition holds, or fails after ten seconds.
 */
package yo.lib.skyeraser.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import java.util.zip.ZipFile;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import rs.lib.Log2;
import rs.lib.task.Task;

import yo.host.Host;
import yo.host.StartedApp;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.R;
import yo.lib.YoStageContext;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * A photo from the camera, as the landscape organizer takes it, opened in the sky eraser: a stroke
 * erases the sky, a second one restores part of it, the magnifier shows the picture under the
 * finger, and the saved landscape file holds the photo and the mask. A file that is no photo,
 * picked from the device gallery, is refused. The brush draws only with native graphics.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserActivityTest extends StartedApp {
	/**
	 * Location id that openOrganizer loads and passes to the organizer as its resolved location.
	 */
	private static final String LONDON = "2643743";
	/**
	 * Photo size in pixels; the saved manifest and mask must report the same size.
	 */
	private static final int W = 400;
	private static final int H = 300;
	private static final int SKY = Color.WHITE;
	/**
	 * The JPEG round trip shifts this colour slightly, so it is compared with a tolerance of 24
	 * per channel.
	 */
	private static final int GROUND = 0xFF208020;

	private final Application myApp = RuntimeEnvironment.getApplication();
	/**
	 * The child of sky_eraser_surface that receives the touches; open sets it.
	 */
	private View mySurface;
	/**
	 * Surface pixels per photo pixel, with myLeft and myTop as the photo's offset on the surface;
	 * open sets all three.
	 */
	private float myScale;
	private float myLeft;
	private float myTop;

	@Test
	public void cameraPhotoBecomesALandscapeWithItsSkyErased() throws Exception {
		// A camera activity is registered so the organizer's camera button can resolve
		// ACTION_IMAGE_CAPTURE. The filter carries CATEGORY_DEFAULT because implicit activity
		// intents only match filters that have it.
		ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Capture");
		shadowOf(myApp.getPackageManager()).addActivityIfNotPresent(camera);
		IntentFilter capture = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
		capture.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(myApp.getPackageManager()).addIntentFilterForActivity(camera, capture);

		Activity organizer = openOrganizer();
		organizer.findViewById(R.id.camera).performClick();
		// The organizer chooses where the photo goes and passes it in EXTRA_OUTPUT; the test
		// writes the JPEG there itself, as a camera app would.
		Intent cameraIntent = shadowOf(organizer).getNextStartedActivityForResult().intent;
		Uri photoUri = cameraIntent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] jpeg = makePhoto();
		OutputStream out = myApp.getContentResolver().openOutputStream(photoUri);
		out.write(jpeg);
		out.close();
		// The result carries no data, so the organizer has to read the photo from the Uri it
		// chose.
		shadowOf(organizer).receiveResult(cameraIntent, Activity.RESULT_OK, null);

		ShadowActivity.IntentForResult opened = shadowOf(organizer).getNextStartedActivityForResult();
		assertEquals(SkyEraserActivity.ACTION_OPEN_NEW_PHOTO, opened.intent.getAction());
		// open returns only after the eraser has loaded the photo and set the touch mapping.
		ActivityController<SkyEraserActivity> controller = open(opened.intent);
		SkyEraserActivity eraser = controller.get();
		View magnifier = eraser.findViewById(R.id.sky_eraser_magnifier);

		// Erase along row 60, then restore its right part and go down to the ground.
		touch(MotionEvent.ACTION_DOWN, 40, 60);
		assertEquals(View.VISIBLE, magnifier.getVisibility());
		// At touch-down the glass already shows erased sky, which is white under the blue tint.
		assertTinted(true, glassCentre(magnifier, false));
		// Moving from x 40 to x 360 along row 60 erases the whole stroke.
		touch(MotionEvent.ACTION_MOVE, 360, 60);
		assertTinted(true, glassCentre(magnifier, false));
		touch(MotionEvent.ACTION_UP, 360, 60);
		assertEquals(View.GONE, magnifier.getVisibility());
		eraser.findViewById(R.id.sky_eraser_restore).performClick();
		// In restore mode, the stroke from x 390 back to x 250 puts the sky back, so the glass
		// shows plain white.
		touch(MotionEvent.ACTION_DOWN, 390, 60);
		touch(MotionEvent.ACTION_MOVE, 250, 60);
		assertTinted(false, glassCentre(magnifier, false));
		// Row 250 lies below the ground line at row 150, so the glass shows the photo's green.
		touch(MotionEvent.ACTION_MOVE, 250, 250);
		assertColor(GROUND, glassCentre(magnifier, false), 24);
		touch(MotionEvent.ACTION_UP, 250, 250);
		// A finger in the top left corner would hide the magnifier there: it moves to the right.
		touch(MotionEvent.ACTION_DOWN, (5 - myLeft) / myScale, (5 - myTop) / myScale);
		// The top-left sampling spot is empty, while the mirrored top-right spot is opaque, so the
		// glass was drawn on the right.
		assertEquals(Color.TRANSPARENT, glassCentre(magnifier, false));
		assertEquals(255, Color.alpha(glassCentre(magnifier, true)));
		touch(MotionEvent.ACTION_UP, (5 - myLeft) / myScale, (5 - myTop) / myScale);

		// save returns the eraser's RESULT_OK intent once it finishes.
		Intent saved = save(eraser);
		assertTrue(saved.getBooleanExtra("param_landscape_updated", false));
		// The landscape is written under the external landscapes directory, and its file name
		// follows the manifest's name "Landscape".
		File file = new File(Environment.getExternalStorageDirectory(), YoStageContext.externalLandscapesDir + "/Landscape.yla");
		assertEquals("file://" + file.getAbsolutePath(), saved.getData().toString());
		assertEquals("the camera's file is removed", 0, new File(myApp.getFilesDir(), "shared").list().length);
		controller.pause().stop().destroy();

		// The zip's landscape.ywlj entry is the manifest, a JSON object in UTF-8.
		JSONObject manifest = new JSONObject(new String(entry(file, "landscape.ywlj"), "UTF-8"));
		assertEquals("Landscape", manifest.getString("name"));
		assertEquals("picture", manifest.getString("type"));
		assertEquals(W, manifest.getInt("width"));
		assertEquals(H, manifest.getInt("height"));
		// The lowest row the brush erased: row 60 and half the brush below it.
		int half = Math.round(24 * myApp.getResources().getDisplayMetrics().density / myScale / 2);
		int horizon = manifest.getInt("horizonLevel");
		assertEquals(60 + half, horizon, 2);
		// The photo entry holds the camera's bytes unchanged, not a re-encoded copy.
		assertArrayEquals(jpeg, entry(file, "photo.jpg"));
		Bitmap mask = mask(file);
		assertEquals(W, mask.getWidth());
		// Erased pixels are opaque red in the mask.
		assertEquals(0xFFFF0000, mask.getPixel(100, 60));
		// Two rows below the horizon, nothing was erased.
		assertEquals(0, Color.alpha(mask.getPixel(100, horizon + 2)));
		// Column 300 lies in the restored part of row 60.
		assertEquals(0, Color.alpha(mask.getPixel(300, 60)));
		// The ground was never touched.
		assertEquals(0, Color.alpha(mask.getPixel(100, 250)));

		// Handing the eraser's result back makes the organizer finish and select the saved
		// landscape.
		shadowOf(organizer).receiveResult(opened.intent, Activity.RESULT_OK, saved);
		assertTrue(organizer.isFinishing());
		Intent chosen = shadowOf(organizer).getResultIntent();
		// The selected landscape id is the saved file's Uri as a string.
		assertEquals(saved.getData().toString(), chosen.getStringExtra("selectedLandscapeId"));
		assertTrue(chosen.getBooleanExtra("extra_landscape_modified", false));

		// Opened again to edit, as the gallery's Edit opens it: the saved mask is read back at
		// the photo's size, and a restore stroke goes into the same file.
		controller = open(SkyEraserActivity.createEditIntent(myApp, saved.getData().toString()));
		controller.get().findViewById(R.id.sky_eraser_restore).performClick();
		// A tap in restore mode restores a spot around (100, 60), and (60, 60) stays erased.
		touch(MotionEvent.ACTION_DOWN, 100, 60);
		touch(MotionEvent.ACTION_UP, 100, 60);
		Intent edited = save(controller.get());
		controller.pause().stop().destroy();
		assertTrue(edited.getBooleanExtra("param_landscape_updated", false));
		assertEquals(saved.getData(), edited.getData());
		// Saving the edit rewrites the same file, so the directory still holds just one.
		assertEquals(1, file.getParentFile().list().length);
		mask = mask(file);
		assertEquals(0, Color.alpha(mask.getPixel(100, 60)));
		assertEquals(0xFFFF0000, mask.getPixel(60, 60));
		manifest = new JSONObject(new String(entry(file, "landscape.ywlj"), "UTF-8"));
		assertEquals("Landscape", manifest.getString("name"));
		// The restored spot lies above the lowest erased row, so horizonLevel keeps its value.
		assertEquals(horizon, manifest.getInt("horizonLevel"));
		assertArrayEquals(jpeg, entry(file, "photo.jpg"));
	}

	@Test
	public void fileThatIsNoPhotoIsRefused() throws Exception {
		shadowOf(myApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		Activity organizer = openOrganizer();
		organizer.findViewById(R.id.device_gallery).performClick();
		Intent pick = shadowOf(organizer).getNextStartedActivityForResult().intent;
		// The gallery is offered through a chooser.
		assertEquals(Intent.ACTION_CHOOSER, pick.getAction());
		// a file in the device's gallery, named and typed as a photo
		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.Media.DISPLAY_NAME, "note.jpg");
		values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
		// A MediaStore image row whose name and MIME type say JPEG but whose bytes are plain text,
		// so only decoding the bytes can reject it.
		final Uri picked = myApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		OutputStream out = myApp.getContentResolver().openOutputStream(picked);
		out.write("not a photo".getBytes());
		out.close();
		shadowOf(organizer).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));

		ShadowActivity.IntentForResult opened = shadowOf(organizer).getNextStartedActivityForResult();
		assertEquals(picked, opened.intent.getData());
		// The eraser is built directly rather than through open, because its buttons never show
		// for a refused photo and open would time out.
		ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, opened.intent).setup();
		final SkyEraserActivity eraser = controller.get();
		// After the failed load, the eraser finishes by itself.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return eraser.isFinishing();
			}
		});
		controller.pause().stop().destroy();
		assertEquals(Activity.RESULT_CANCELED, shadowOf(eraser).getResultCode());
		assertEquals("Can't open the photo", ShadowToast.getTextOfLatestToast());
		// refused by the app's own decoding of the bytes
		assertTrue(Log2.getLogText().contains("load error java.io.IOException: Can't load photo"));
		// On a cancelled result the organizer stays open.
		shadowOf(organizer).receiveResult(opened.intent, Activity.RESULT_CANCELED, null);
		assertFalse(organizer.isFinishing());
		// Nothing was saved.
		assertFalse(new File(Environment.getExternalStorageDirectory(), YoStageContext.externalLandscapesDir + "/Landscape.yla").exists());
	}

	/**
	 * The organizer as the main screen opens it, for London.
	 */
	private static Activity openOrganizer() throws Exception {
		// The location info for LONDON is loaded before the organizer is built, and waitFor pumps
		// the main looper until the task ends.
		final Task load = new ServerLocationInfoLoadTask(new ServerLocationInfoRequest(LONDON), Host.geti().getModel().getLocationManager());
		load.start();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return load.isFinished();
			}
		});
		assertTrue(load.isSuccess());
		// The organizer reads the location from the resolvedLocationId extra.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LandscapeOrganizerActivity.class).putExtra("resolvedLocationId", LONDON);
		return Robolectric.buildActivity(LandscapeOrganizerActivity.class, intent).setup().get();
	}

	/**
	 * White sky above row 150, green ground below.
	 */
	private static byte[] makePhoto() {
		Bitmap photo = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		canvas.drawColor(SKY);
		Paint ground = new Paint();
		ground.setColor(GROUND);
		// The ground fills rows H / 2 = 150 down to the bottom, and the sky is everything above.
		canvas.drawRect(0, H / 2, W, H, ground);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// JPEG at quality 95 returns colours only approximately, which is why the colour checks
		// use tolerances.
		photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
		return out.toByteArray();
	}

	/**
	 * The sky eraser, once its photo is loaded, and where the photo is on its surface.
	 */
	private ActivityController<SkyEraserActivity> open(Intent intent) throws Exception {
		// setup runs create, start and resume before the photo has loaded.
		ActivityController<SkyEraserActivity> controller = Robolectric.buildActivity(SkyEraserActivity.class, intent).setup();
		final View buttons = controller.get().findViewById(R.id.sky_eraser_buttons);
		// The buttons turn visible once the photo is in, and only then are the surface's sizes
		// meaningful for the mapping below.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return buttons.getVisibility() == View.VISIBLE;
			}
		});
		mySurface = ((ViewGroup) controller.get().findViewById(R.id.sky_eraser_surface)).getChildAt(0);
		// The photo fits the surface, centred.
		myScale = Math.min(mySurface.getWidth() / (float) W, mySurface.getHeight() / (float) H);
		myLeft = (mySurface.getWidth() - W * myScale) / 2;
		myTop = (mySurface.getHeight() - H * myScale) / 2;
		return controller;
	}

	private static Intent save(final SkyEraserActivity eraser) throws Exception {
		eraser.findViewById(R.id.sky_eraser_save).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return eraser.isFinishing();
			}
		});
		assertEquals(Activity.RESULT_OK, shadowOf(eraser).getResultCode());
		return shadowOf(eraser).getResultIntent();
	}

	private static byte[] entry(File landscape, String name) throws Exception {
		ZipFile zip = new ZipFile(landscape);
		try {
			// The whole entry is read into memory before the zip is closed in finally.
			return read(zip.getInputStream(zip.getEntry(name)));
		} finally {
			zip.close();
		}
	}

	private static Bitmap mask(File landscape) throws Exception {
		byte[] png = entry(landscape, "mask.png");
		// The mask is stored as a PNG entry and decoded into a bitmap whose pixels the test reads.
		return BitmapFactory.decodeByteArray(png, 0, png.length);
	}

	/**
	 * The finger at a point of the photo.
	 */
	private void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// Photo coordinates become surface coordinates as left + x * scale and top + y * scale;
		// the down time and event time are the same.
		MotionEvent event = MotionEvent.obtain(now, now, action, myLeft + x * myScale, myTop + y * myScale, 0);
		mySurface.dispatchTouchEvent(event);
		// The event goes back to the MotionEvent pool once dispatched.
		event.recycle();
		// Idling the main looper runs any posted work, such as magnifier redraws, before the
		// caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The colour a little off the centre of the magnifier's glass (the crosshair is at the centre),
	 * in the top left corner or, mirrored, the top right one.
	 */
	private static int glassCentre(View magnifier, boolean mirrored) {
		// The magnifier is drawn into an offscreen bitmap so its pixels can be read.
		Bitmap screen = Bitmap.createBitmap(magnifier.getWidth(), magnifier.getHeight(), Bitmap.Config.ARGB_8888);
		magnifier.draw(new Canvas(screen));
		// The glass measures a fifth of the smaller screen side, and the sample is taken 3 pixels
		// right of and below its centre. For example, on a 480-pixel-wide screen, size is 96, so x
		// = 51, or 435 when mirrored.
		int size = Math.min(magnifier.getResources().getDisplayMetrics().widthPixels, magnifier.getResources().getDisplayMetrics().heightPixels) / 5;
		int x = mirrored ? screen.getWidth() - size / 2 + 3 : size / 2 + 3;
		return screen.getPixel(x, size / 2 + 3);
	}

	/**
	 * The erased sky is white under the blue tint.
	 */
	private static void assertTinted(boolean tinted, int color) {
		if (tinted) {
			// Tinted white keeps a high blue channel but loses red.
			assertTrue(Integer.toHexString(color), Color.red(color) < 200 && Color.blue(color) > 230);
		} else {
			// Untinted sky must be within 8 per channel of white.
			assertColor(SKY, color, 8);
		}
	}

	private static void assertColor(int expected, int color, int tolerance) {
		// The four 8-bit channels are compared in turn, blue at shift 0 through alpha at shift 24.
		for (int shift = 0; shift <= 24; shift += 8) {
			int e = (expected >> shift) & 0xFF;
			int c = (color >> shift) & 0xFF;
			if (Math.abs(e - c) > tolerance) fail("expected " + Integer.toHexString(expected) + ", was " + Integer.toHexString(color));
		}
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
		in.close();
		return out.toByteArray();
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		// Each round idles the main looper so posted work runs, then sleeps 5 ms so background
		// threads can progress.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
	}
}
