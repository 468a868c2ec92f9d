/*
 * Lets the user mark a photo's sky by painting a mask at the photo's loaded size. onCreate builds
 * the PhotoData and the views and starts load on a worker thread. onPhotoLoaded makes the editable
 * mask and a tinted copy of the photo, which uploadPicture sends to the GL surface's thread once
 * both the surface and the picture exist. Each touch maps from view to picture pixels, paints the
 * mask, redraws that rectangle of the picture and moves the magnifier, and the texture is sent
 * again when the finger lifts. save compresses the mask on the UI thread and writes the zip on
 * another thread, and onSaved finishes with the result.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.GlTexture;
import rs.lib.image.ImageData;
import rs.lib.locale.RsLocale;

import yo.lib.R;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.skyeraser.SkyEraserView;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.skyeraser.core.io.PhotoBlobProvider;
import yo.lib.skyeraser.core.io.UriBlobProvider;
import yo.lib.skyeraser.core.io.ZipEntryBlobProvider;
import yo.lib.skyeraser.ui.MagnifyGlassDrawable;
import yo.lib.skyeraser.ui.view.ProgressView;
import yo.lib.skyeraser.util.StreamFileWriter;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.utils.IoUtils;

/**
 * Makes a photo into a landscape: the finger paints the sky away ("Erase sky") or back
 * ("Restore"), a magnifier shows the spot under the finger, and "Save" writes the landscape file
 * (.yla: landscape.ywlj, photo.jpg, mask.png), its mask opaque where the sky is.
 * <p>
 * ACTION_OPEN_NEW_PHOTO opens the photo of the intent's data (extras "param_remove_source" to
 * delete the photo once saved, "discovery" for a hint); createEditIntent() opens a landscape file
 * again. The result's data is the landscape id, with "param_landscape_updated", and the intent's
 * "extra_params" handed back.
 */
public class SkyEraserActivity extends AppCompatActivity {
    public static final String ACTION_OPEN_NEW_PHOTO = "yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO";
    /**
     * Set by createEditIntent; onCreate takes any other action, or none, as a new photo.
     */
    public static final String ACTION_EDIT_LANDSCAPE = "yo.skyeraser.activity.ACTION_EDIT_LANDSCAPE";

    private static final String LOG_TAG = "SkyEraserActivity";
    /**
     * The mask's colour where the sky is erased.
     */
    private static final int SKY_COLOR = 0xFFFF0000;
    /**
     * The erased sky is shown in this blue over the photo, as in the gallery's thumbnails.
     */
    private static final int TINT_COLOR = 0xFF84C2FF;
    /**
     * Out of 255, so the photo still shows through the blue where sky is marked.
     */
    private static final int TINT_ALPHA = 180;
    private static final int BRUSH_DP = 24;
    /**
     * Multiplied by the fit scale, so the magnifier shows the picture twice as large as the
     * surface does.
     */
    private static final float MAGNIFICATION = 2f;

    private PhotoLandscapeHelper myHelper;
    private PhotoData myPhotoData;
    /**
     * True only for ACTION_EDIT_LANDSCAPE; it decides whether an unchanged save writes anything
     * and whether save replaces an old file or makes a new one.
     */
    private boolean myIsEditing;
    private SkyEraserView mySkyEraserView;
    private ImageView myMagnifierView;
    private MagnifyGlassDrawable myMagnifier;
    private ProgressView myProgressView;
    private View myButtons;

    /**
     * The photo with the erased sky tinted, which the surface shows and the magnifier enlarges.
     */
    private Bitmap myPicture;
    private Canvas myPictureCanvas;
    /**
     * Draws on the mask in myPhotoData, the bitmap that save compresses to PNG.
     */
    private Canvas myMaskCanvas;
    /**
     * Made on the GL thread at the first upload and reused after that, each upload replacing its
     * source.
     */
    private GlTexture myPictureTexture;
    /**
     * Set by renderPicture and cleared by uploadPicture, so the end of a gesture sends the picture
     * only when a stroke changed it.
     */
    private boolean myIsPictureDirty = false;

    private final Paint myBrushPaint = new Paint();
    private final Paint myCopyPaint = new Paint();
    private final Paint myTintPaint = new Paint();
    private final Matrix myViewMatrix = new Matrix();
    private final Matrix myInverseMatrix = new Matrix();
    /**
     * View pixels per picture pixel, chosen so the whole photo fits the surface.
     */
    private float myFitScale = 1;
    /**
     * Scratch point that toPicture overwrites on every call, so its result must be read before the
     * next one.
     */
    private final float[] myPoint = new float[2];
    private float myLastX;
    private float myLastY;
    /**
     * Set by any stroke that touches the picture; an edit left unmodified saves nothing.
     */
    private boolean myIsModified = false;
    /**
     * Set while the loader thread runs, so onDestroy leaves recycling the photo data to the end of
     * the load.
     */
    private boolean myIsLoading = false;
    private boolean myIsSaving = false;

    /**
     * Opens the landscape with the id (its file:// url) in the sky eraser.
     */
    public static Intent createEditIntent(Context context, String landscapeId) {
        Intent intent = new Intent(context, SkyEraserActivity.class);
        intent.setAction(ACTION_EDIT_LANDSCAPE);
        intent.setData(Uri.parse(landscapeId));
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri uri = getIntent().getData();
        // Without data there is nothing to open, so the screen ends cancelled before its views
        // exist; onPause, onResume and onDestroy check mySkyEraserView for null, which it then is.
        if (uri == null) {
            setResult(Activity.RESULT_CANCELED);
            finish();
            return;
        }
        setContentView(R.layout.sky_eraser_layout);
        setTitle(RsLocale.translate("Landscape"));
        myHelper = new PhotoLandscapeHelper(this);

        myIsEditing = ACTION_EDIT_LANDSCAPE.equals(getIntent().getAction());
        if (myIsEditing) {
            String landscapeId = uri.toString();
            // An id the collection doesn't know, or one without a local path, gets a fresh
            // LandscapeInfo made from the uri.
            LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
            if (info == null || info.getLocalPath() == null) {
                info = new LandscapeInfo(uri);
            }
            myPhotoData = new PhotoData(null, info);
        } else {
            // A plain photo gets a new picture manifest that asks for its outline to be blurred.
            LandscapeInfo info = new LandscapeInfo();
            LandscapeManifest manifest = new LandscapeManifest();
            manifest.setType(LandscapeInfo.TYPE_PICTURE);
            manifest.setOutlineBlurRequired(true);
            info.setManifest(manifest);
            myPhotoData = new PhotoData(uri, info);
        }

        myBrushPaint.setAntiAlias(true);
        myBrushPaint.setStyle(Paint.Style.STROKE);
        myBrushPaint.setStrokeCap(Paint.Cap.ROUND);
        myBrushPaint.setStrokeJoin(Paint.Join.ROUND);
        // SRC makes renderPicture overwrite the picture with the photo's pixels instead of
        // blending over the old tint, so restored sky shows the plain photo again.
        myCopyPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        // SRC_IN keeps the mask's alpha and swaps its colour for the tint, so only marked sky
        // turns blue, at TINT_ALPHA.
        myTintPaint.setColorFilter(new PorterDuffColorFilter(TINT_COLOR, PorterDuff.Mode.SRC_IN));
        myTintPaint.setAlpha(TINT_ALPHA);
        setRestoreMode(false);

        mySkyEraserView = new SkyEraserView(this);
        ((ViewGroup) findViewById(R.id.sky_eraser_surface)).addView(mySkyEraserView,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The surface's creation here and the end of the load in onPhotoLoaded both try an upload,
        // so whichever comes last sends the picture; uploadPicture returns early until both are
        // there.
        mySkyEraserView.events.add(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // "created" comes on the GL thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        uploadPicture();
                    }
                });
            }
        });
        mySkyEraserView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return onSurfaceTouch(event);
            }
        });

        myMagnifier = new MagnifyGlassDrawable();
        myMagnifier.setMatrix(new Matrix());
        myMagnifier.setBorderWidth(LayoutUtils.convertDipToPixels(this, 2));
        myMagnifier.setCrosshairVisible(true);
        myMagnifier.setOffset(0, 0);
        myMagnifierView = (ImageView) findViewById(R.id.sky_eraser_magnifier);
        myMagnifierView.setImageDrawable(myMagnifier);
        myMagnifierView.setVisibility(View.GONE);

        myProgressView = (ProgressView) findViewById(R.id.sky_eraser_progress);
        myProgressView.setText(RsLocale.translate("Loading") + " ...");
        myButtons = findViewById(R.id.sky_eraser_buttons);
        // Hidden until the photo is loaded, and then shown only if the mask can be edited.
        myButtons.setVisibility(View.GONE);
        findViewById(R.id.sky_eraser_erase).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRestoreMode(false);
            }
        });
        findViewById(R.id.sky_eraser_restore).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRestoreMode(true);
            }
        });
        findViewById(R.id.sky_eraser_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                save();
            }
        });

        if (getIntent().getBooleanExtra("discovery", false)) {
            Toast.makeText(this, RsLocale.translate("Erase the sky with your finger"), Toast.LENGTH_LONG).show();
        }
        load();
    }

    @Override
    protected void onPause() {
        if (mySkyEraserView != null) mySkyEraserView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mySkyEraserView != null) mySkyEraserView.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mySkyEraserView != null) {
            mySkyEraserView.destroy();
            mySkyEraserView = null;
        }
        // The texture's disposal frees the picture it shows.
        if (myPictureTexture != null) {
            myPictureTexture.dispose();
            myPictureTexture = null;
        } else if (myPicture != null) {
            myPicture.recycle();
        }
        myPicture = null;
        if (myMagnifier != null) myMagnifier.releaseBuffer();
        // A load still running recycles its bitmaps when it ends.
        if (myPhotoData != null && !myIsLoading) myPhotoData.recycle();
        super.onDestroy();
    }

    private void setRestoreMode(boolean value) {
        // Erasing paints the sky into the mask; restoring clears it.
        myBrushPaint.setXfermode(new PorterDuffXfermode(value ? PorterDuff.Mode.CLEAR : PorterDuff.Mode.SRC));
        // The colour matters only when erasing; CLEAR ignores it and zeroes the mask under the
        // stroke.
        myBrushPaint.setColor(SKY_COLOR);
        View erase = findViewById(R.id.sky_eraser_erase);
        View restore = findViewById(R.id.sky_eraser_restore);
        if (erase != null) erase.setSelected(!value);
        if (restore != null) restore.setSelected(value);
    }

    /**
     * Reads the photo and the mask, sampled to fit the screen and the memory, on a thread of its own.
     */
    private void load() {
        // Set on the UI thread before the thread starts, so onDestroy sees it even if the thread
        // has not run yet.
        myIsLoading = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // A manifest missing from the info is read from the zip at its local path; a
                    // new photo's info has one from onCreate.
                    if (myPhotoData.landscapeInfo.getManifest() == null) {
                        myPhotoData.landscapeInfo.setManifest(readManifest(new File(myPhotoData.landscapeInfo.getLocalPath())));
                    }
                    myHelper.loadPhotoOrLandscape(myPhotoData);
                } catch (final Exception e) {
                    onLoadError(e);
                    return;
                } catch (final OutOfMemoryError e) {
                    onLoadError(e);
                    return;
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onPhotoLoaded();
                    }
                });
            }
        }, "SkyEraser load").start();
    }

    private void onLoadError(final Throwable e) {
        Log2.log(LOG_TAG, "load error %s", e);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Cleared on the UI thread, where onDestroy reads it; a destroy that came first
                // skipped recycling, so it is done here.
                myIsLoading = false;
                myPhotoData.recycle();
                // The screen may have closed during the load, leaving nothing to show the message
                // on or to finish.
                if (isFinishing() || isDestroyed()) return;
                Toast.makeText(SkyEraserActivity.this, RsLocale.translate("Can't open the photo"), Toast.LENGTH_LONG).show();
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });
    }

    private static LandscapeManifest readManifest(File landscapeFile) throws IOException, JSONException {
        ZipFile zip = new ZipFile(landscapeFile);
        try {
            ZipEntry entry = zip.getEntry(LandscapeInfo.MANIFEST_FILE_NAME);
            // A zip without a manifest is not a landscape file; the exception ends the load in
            // onLoadError.
            if (entry == null) throw new IOException("no " + LandscapeInfo.MANIFEST_FILE_NAME + " in " + landscapeFile);
            InputStream in = zip.getInputStream(entry);
            try {
                return LandscapeManifest.loadJson("file://" + landscapeFile.getAbsolutePath(), in);
            } finally {
                IoUtils.closeSilently(in);
            }
        } finally {
            zip.close();
        }
    }

    private void onPhotoLoaded() {
        myIsLoading = false;
        // Destroyed during the load: onDestroy skipped recycling because myIsLoading was still
        // set, so it is done here.
        if (isFinishing() || isDestroyed()) {
            myPhotoData.recycle();
            return;
        }
        Bitmap photo = myPhotoData.photo;
        Bitmap mask = myPhotoData.mask;
        // No mask was loaded, so a new bitmap of the photo's size is made to paint on.
        if (mask == null) {
            mask = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
        } else if (mask.getWidth() != photo.getWidth() || mask.getHeight() != photo.getHeight() || !mask.isMutable()) {
            // The mask is painted on, at the photo's size.
            Bitmap editable = Bitmap.createBitmap(photo.getWidth(), photo.getHeight(), Bitmap.Config.ARGB_8888);
            // Stretched over the whole photo; for example, a 400x300 mask under an 800x600 photo
            // is doubled in each direction.
            new Canvas(editable).drawBitmap(mask, null, new Rect(0, 0, photo.getWidth(), photo.getHeight()), null);
            // The old mask is freed once copied, and the copy takes its place in the photo data,
            // where save finds it.
            mask.recycle();
            mask = editable;
        }
        myPhotoData.mask = mask;
        myMaskCanvas = new Canvas(mask);
        // A mutable copy, so the photo stays unchanged for renderPicture to redraw from.
        myPicture = photo.copy(Bitmap.Config.ARGB_8888, true);
        myPictureCanvas = new Canvas(myPicture);
        // The whole picture is tinted once, so a reopened landscape shows its marked sky from the
        // start.
        renderPicture(new Rect(0, 0, photo.getWidth(), photo.getHeight()));
        myMagnifier.setSourceBitmap(myPicture);

        myProgressView.setVisibility(View.GONE);
        // Without the memory for a mask edit, the landscape can't be changed here.
        myButtons.setVisibility(myPhotoData.isMaskEditEnabled() ? View.VISIBLE : View.GONE);
        // If the surface was made before the load ended, its event found no picture, so the upload
        // is sent from here.
        if (mySkyEraserView.created) uploadPicture();
    }

    /**
     * The picture goes to the renderer, on its thread, once the surface is made and the photo
     * loaded; later, after every stroke.
     */
    private void uploadPicture() {
        if (myPicture == null || mySkyEraserView == null || !mySkyEraserView.created) return;
        // Kept in locals because onDestroy sets the fields to null while the runnable may still
        // wait on the GL thread.
        final Bitmap picture = myPicture;
        final SkyEraserView view = mySkyEraserView;
        view.getThreadController().post(new Runnable() {
            @Override
            public void run() {
                if (view.renderer == null) return;
                if (myPictureTexture == null) {
                    myPictureTexture = view.renderer.createTexture();
                    myPictureTexture.label = "sky eraser picture";
                }
                // The whole picture goes each time, not just the rectangle a stroke changed.
                myPictureTexture.replaceSource(new ImageData(picture));
            }
        });
        myIsPictureDirty = false;
    }

    /**
     * The photo, with the erased sky tinted, drawn again within the rectangle of the picture.
     */
    private void renderPicture(Rect r) {
        // Source and destination rectangles are the same because the picture, photo and mask share
        // one size.
        myPictureCanvas.drawBitmap(myPhotoData.photo, r, r, myCopyPaint);
        myPictureCanvas.drawBitmap(myPhotoData.mask, r, r, myTintPaint);
        myIsPictureDirty = true;
    }

    private void updateViewMatrix() {
        Bitmap photo = myPhotoData.photo;
        float vw = mySkyEraserView.getWidth();
        float vh = mySkyEraserView.getHeight();
        // The photo fits the surface and is centred in it.
        myFitScale = Math.min(vw / photo.getWidth(), vh / photo.getHeight());
        // For example, a 2000x1000 photo on a 1000x1600 surface gives scale min(0.5, 1.6) = 0.5
        // and an offset of (0, 550).
        myViewMatrix.setScale(myFitScale, myFitScale);
        myViewMatrix.postTranslate((vw - photo.getWidth() * myFitScale) / 2, (vh - photo.getHeight() * myFitScale) / 2);
        myViewMatrix.invert(myInverseMatrix);
        // Dividing by the fit scale keeps the brush's width on screen constant; for example, 24 dp
        // at 3 pixels per dp is 72 screen pixels, a 144 pixel stroke in the mask at scale 0.5.
        myBrushPaint.setStrokeWidth(LayoutUtils.convertDipToPixels(this, BRUSH_DP) / myFitScale);
        myMagnifier.setScale(MAGNIFICATION * myFitScale);
    }

    private boolean onSurfaceTouch(MotionEvent event) {
        // Touches are left to others while loading or saving, or when the mask can't be edited.
        if (myPicture == null || myIsSaving || !myPhotoData.isMaskEditEnabled()) return false;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Rebuilt at each gesture's start, so a resized surface is taken into account from
                // the next touch.
                updateViewMatrix();
                toPicture(event.getX(), event.getY());
                myLastX = myPoint[0];
                myLastY = myPoint[1];
                paint(myLastX, myLastY, myLastX, myLastY);
                moveMagnifier(event.getX(), event.getY());
                myMagnifierView.setVisibility(View.VISIBLE);
                return true;
            case MotionEvent.ACTION_MOVE:
                // The positions batched since the last move event are stroked through one by one,
                // so fast strokes don't cut corners.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    strokeTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                strokeTo(event.getX(), event.getY());
                moveMagnifier(event.getX(), event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                myMagnifierView.setVisibility(View.GONE);
                // The texture is sent once per gesture, at its end, not after each move.
                if (myIsPictureDirty) uploadPicture();
                return true;
        }
        return false;
    }

    private void toPicture(float x, float y) {
        myPoint[0] = x;
        myPoint[1] = y;
        myInverseMatrix.mapPoints(myPoint);
    }

    private void strokeTo(float x, float y) {
        toPicture(x, y);
        paint(myLastX, myLastY, myPoint[0], myPoint[1]);
        myLastX = myPoint[0];
        myLastY = myPoint[1];
    }

    /**
     * Paints the brush along the segment into the mask, and the picture again under it.
     */
    private void paint(float x0, float y0, float x1, float y1) {
        myMaskCanvas.drawLine(x0, y0, x1, y1, myBrushPaint);
        // Half the stroke plus a pixel of margin covers the round caps and antialiasing; for
        // example, a 144 pixel stroke from (10,10) to (30,10) gives (-63,-63)-(103,83) before
        // clipping.
        float half = myBrushPaint.getStrokeWidth() / 2 + 1;
        RectF dirty = new RectF(Math.min(x0, x1) - half, Math.min(y0, y1) - half, Math.max(x0, x1) + half, Math.max(y0, y1) + half);
        Rect r = new Rect();
        dirty.roundOut(r);
        // intersect clips r to the picture and gives false when they don't overlap, so a stroke
        // wholly off the photo redraws nothing and doesn't count as a change.
        if (!r.intersect(0, 0, myPicture.getWidth(), myPicture.getHeight())) return;
        renderPicture(r);
        myIsModified = true;
    }

    /**
     * The magnifier shows the picture under the finger; it sits in the top left corner, and moves
     * to the top right one while the finger is under it.
     */
    private void moveMagnifier(float x, float y) {
        toPicture(x, y);
        myMagnifier.setPosition(myPoint[0], myPoint[1]);
        // The magnifier's side, as MagnifyGlassDrawable sizes it.
        int size = AppUtils.getDisplaySize() / 5;
        // For example, a display size of 1080 gives 216, so a finger at (100, 150) mirrors it.
        myMagnifier.setMirrored(x < size && y < size);
        myMagnifierView.invalidate();
    }

    @Override
    public void onBackPressed() {
        // Back is ignored while saving, so the writing thread still has a screen to finish with
        // its result.
        if (myIsSaving) return;
        setResult(Activity.RESULT_CANCELED);
        super.onBackPressed();
    }

    /**
     * Writes the landscape file on a thread of its own, then ends with it as the result. A new
     * photo becomes a new file in the user's landscape folder; an edited landscape's file is
     * replaced.
     */
    private void save() {
        if (myPicture == null || myIsSaving) return;
        if (myIsEditing && !myIsModified) {
            // Nothing changed: the landscape file stays as it is.
            Intent data = new Intent();
            data.setData(getIntent().getData());
            data.putExtra("param_landscape_updated", false);
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }
        // Set before any work, so a second tap on Save, touches and Back are ignored until the
        // write ends or fails.
        myIsSaving = true;
        myProgressView.setText(RsLocale.translate("Saving") + " ...");
        myProgressView.setVisibility(View.VISIBLE);
        final Bitmap mask = myPhotoData.mask;
        final ByteArrayOutputStream maskPng = new ByteArrayOutputStream();
        // The compression and the horizon scan run here on the UI thread, so the writing thread
        // gets only bytes and a number and never touches the bitmap.
        mask.compress(Bitmap.CompressFormat.PNG, 100, maskPng);
        final int horizonLevel = findHorizonLevel(mask);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final File file = writeLandscape(maskPng.toByteArray(), horizonLevel);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onSaved(file);
                        }
                    });
                } catch (final Exception e) {
                    Log2.log(LOG_TAG, "save error %s", e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // After a failure the screen stays open with the mask as it was, so
                            // Save can be tried again.
                            myIsSaving = false;
                            myProgressView.setVisibility(View.GONE);
                            Toast.makeText(SkyEraserActivity.this, RsLocale.translate("Error"), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }, "SkyEraser save").start();
    }

    /**
     * The lowest row of the mask that has sky, -1 when none has.
     */
    private static int findHorizonLevel(Bitmap mask) {
        int width = mask.getWidth();
        int[] row = new int[width];
        // Rows are scanned from the bottom up, so the first one with any non-transparent pixel is
        // the lowest; for example, sky marked down to row 420 of 600 gives 420.
        for (int y = mask.getHeight() - 1; y >= 0; y--) {
            mask.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                if (Color.alpha(row[x]) != 0) return y;
            }
        }
        return -1;
    }

    /**
     * Builds the manifest, writes a zip of the manifest, photo and mask, and returns the landscape
     * file. The horizon row counts rows of the loaded mask, so row 420 at a sample size of 2
     * becomes 840, while -1 stays -1.
     */
    private File writeLandscape(byte[] maskPng, int horizonLevel) throws IOException, JSONException {
        LandscapeInfo info = myPhotoData.landscapeInfo;
        // The manifest gives the horizon at the photo's full size.
        int level = horizonLevel == -1 ? -1 : horizonLevel * myPhotoData.sampleSize;
        File target;
        File output;
        ZipFile source = null;
        PhotoBlobProvider photo;
        JSONObject manifest;
        if (myIsEditing) {
            target = new File(info.getLocalPath());
            // The new file is written aside, as the photo is read from the old one meanwhile.
            output = myHelper.createUniqueFile(target.getName().replace("." + LandscapeInfo.FILE_EXTENTION, ""), 5);
            // The old file stays open until the new zip is finished, as the photo entry streams
            // from it.
            source = new ZipFile(target);
            ZipEntry photoEntry = source.getEntry(LandscapeInfo.PHOTO_FILE_NAME);
            ZipEntry manifestEntry = source.getEntry(LandscapeInfo.MANIFEST_FILE_NAME);
            // The photo is copied from the old file and the manifest kept, so both are needed.
            if (photoEntry == null || manifestEntry == null) throw new IOException("not a landscape file " + target);
            photo = new ZipEntryBlobProvider(photoEntry, source);
            // The manifest is kept as it was, with the new horizon.
            manifest = new JSONObject(readText(source.getInputStream(manifestEntry)));
        } else {
            String title = PhotoLandscapeHelper.queryTitle(this, myPhotoData.sourceUri, RsLocale.translate("Landscape"));
            // Anything but word characters, hyphens and spaces becomes an underscore; for example,
            // "Lake: dawn" gives "Lake_ dawn".
            String name = myHelper.createUniqueName(title.replaceAll("[^\\w\\- ]", "_"), 1);
            target = myHelper.getLandscapeFileByName(name, 1);
            output = target;
            // The photo is written from the source uri, not from the loaded bitmap.
            photo = new UriBlobProvider(this, myPhotoData.sourceUri);
            LandscapeManifest m = info.getManifest();
            manifest = new JSONObject();
            manifest.put("name", name);
            manifest.put("type", m.getType());
            manifest.put("width", myPhotoData.width);
            manifest.put("height", myPhotoData.height);
            manifest.put("outlineBlurRequired", m.isOutlineBlurRequired());
        }
        manifest.put("horizonLevel", level);
        output.getParentFile().mkdirs();

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output));
        try {
            writeEntry(zip, LandscapeInfo.MANIFEST_FILE_NAME, new BytesBlobProvider(manifest.toString().getBytes("UTF-8")));
            writeEntry(zip, LandscapeInfo.PHOTO_FILE_NAME, photo);
            writeEntry(zip, LandscapeInfo.MASK_FILE_NAME, new BytesBlobProvider(maskPng));
        } finally {
            zip.close();
            if (source != null) source.close();
        }
        // Only an edit writes aside: the old file is deleted and the new one renamed in its place,
        // or copied by stream if the rename fails, and an error is thrown only when both fail.
        if (output != target) {
            target.delete();
            if (!output.renameTo(target) && !StreamFileWriter.write(new FileInputStream(output), target.getParentFile(), target.getName())) {
                throw new IOException("can't replace " + target);
            }
            output.delete();
        }
        // The info's manifest is parsed from the JSON just written, so it has the new horizon;
        // onSaved copies it to the collection's entry.
        info.setManifest(LandscapeManifest.loadJson(target.getAbsolutePath(), new ByteArrayInputStream(manifest.toString().getBytes("UTF-8"))));
        return target;
    }

    /**
     * Entries are stored as they are: the photo is a JPEG and the mask a PNG already.
     */
    private void writeEntry(ZipOutputStream zip, String name, PhotoBlobProvider blob) throws IOException {
        ZipEntry entry = new ZipEntry(name);
        entry.setMethod(ZipEntry.STORED);
        // ZipOutputStream needs a STORED entry's size and CRC before putNextEntry;
        // configureZipEntry gets the blob for them.
        myHelper.configureZipEntry(blob, entry);
        zip.putNextEntry(entry);
        myHelper.writePhotoBlob(zip, blob);
        zip.closeEntry();
    }

    /**
     * Reads the stream to its end as UTF-8 and closes it even on failure.
     */
    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            return out.toString("UTF-8");
        } finally {
            IoUtils.closeSilently(in);
        }
    }

    private void onSaved(File file) {
        myIsSaving = false;
        String landscapeId = "file://" + file.getAbsolutePath();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(landscapeId);
        // A new file gets an info in the collection; a known one keeps its entry and takes the new
        // manifest.
        if (info == null) {
            info = new LandscapeInfo(Uri.parse(landscapeId));
            LandscapeInfoCollection.geti().put(info);
        }
        info.setManifest(myPhotoData.landscapeInfo.getManifest());
        if (myIsEditing) {
            // Whoever shows the landscape reads it again.
            info.requestDelta();
            info.apply();
        }

        // The source is removed only on request and only after the file is written.
        if (getIntent().getBooleanExtra("param_remove_source", false) && myPhotoData.sourceUri != null) {
            removeSource(myPhotoData.sourceUri);
        }

        Intent data = new Intent();
        data.setData(Uri.parse(landscapeId));
        data.putExtra("param_landscape_updated", true);
        Bundle params = getIntent().getBundleExtra("extra_params");
        if (params != null) {
            data.putExtra("extra_params", params);
        }
        setResult(Activity.RESULT_OK, data);
        finish();
    }

    private void removeSource(Uri uri) {
        try {
            // A file uri is deleted from disk and any other through the content resolver; a
            // failure is only logged, as the landscape is already saved by then.
            if ("file".equals(uri.getScheme())) {
                new File(uri.getPath()).delete();
            } else {
                getContentResolver().delete(uri, null, null);
            }
        } catch (RuntimeException e) {
            Log2.log(LOG_TAG, "source not removed %s", e);
        }
    }

    /**
     * Hands in-memory bytes, the manifest's JSON or the mask's PNG, to writeEntry in the same way
     * as the photo's providers.
     */
    private static class BytesBlobProvider implements PhotoBlobProvider {
        private final byte[] myBytes;

        BytesBlobProvider(byte[] bytes) {
            myBytes = bytes;
        }

        /**
         * Each call gives a new stream from the first byte, so the blob can be read more than
         * once.
         */
        @Override
        public InputStream openStream() {
            return new ByteArrayInputStream(myBytes);
        }
    }
}
