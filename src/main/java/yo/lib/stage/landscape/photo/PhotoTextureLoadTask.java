/*
 * Decodes a landscape photo and an optional mask from either a zip archive or a directory,
 * combines them off the calling thread, and hands the result to a GL texture as a pixel buffer.
 * doStart spawns a thread running loadBitmaps, which picks a sample size from the photo bounds and
 * the display, then reads the photo and mask, cuts the mask out of the photo, optionally softens
 * the edges and converts the bitmap to a PixelBuffer. On OutOfMemoryError it doubles the sample
 * size and retries, up to MAX_SAMPLE_SIZE. The outcome is posted back through myThreadController
 * to finish or errorFinish, and doFinish then gives the buffer to the texture or disposes it.
 */
package yo.lib.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.RsError;
import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.bitmap.PixelBuffer;
import rs.lib.gl.TextureUtil;
import rs.lib.AndroidHost;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.TextureLoadTask;
import rs.lib.image.ImageData;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.Debug;
import rs.lib.util.ObjectUtils;
import rs.lib.util.DeviceUtils;

import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

/**
 * Loads task asynchronously photo (background) and optional mask (foreground), sets transparent areas in background as defined in foreground,
 * prepares result bitmap for quick uploading to OpenGl,
 * loads (converts to) PixelBuffer,
 * passes prepared data to the texture.
 */
class PhotoTextureLoadTask extends TextureLoadTask {

    /**
     * Ceiling for the out-of-memory retry loop; starting from 1 the sample size goes 1, 2, 4, 8,
     * 16, and the next doubling to 32 ends the task with an error.
     */
    public static final int MAX_SAMPLE_SIZE = 16;

    /**
     * Edge blur shrinks the image by this divisor and scales it back with filtering, so a 1000x800
     * image passes through 500x400.
     */
    private static final int BLUR_FACTOR = 2;

    private LandscapeInfo myLandscapeInfo;
    /**
     * When set, loadBitmaps overwrites the first row of the pixel buffer with transparent pixels
     * after conversion.
     */
    private boolean myCleanAlphaForFirstPixelRow = false;
    /**
     * Used as inSampleSize when decoding the photo, and copied to the texture's sampleCount in
     * doFinish.
     */
    private int mySampleSize;
    /**
     * Owned by this task until doFinish either passes it to the texture or disposes it.
     */
    private PixelBuffer myPixelBuffer;
    /**
     * Only one of this and myZipFile is set by loadBitmaps; openInputStream checks the zip first.
     */
    private File myLandscapeDir;
    private ZipFile myZipFile;
    /**
     * Decoded bitmaps shared between readPhoto/readMask and renderLandscapeBitmap; recycleBitmaps
     * frees whatever is still set after each attempt.
     */
    private Bitmap myPictureBitmap;
    private Bitmap myMaskBitmap;

    public PhotoTextureLoadTask(GlTexture texture, LandscapeInfo landscapeInfo) {
        super(texture);
        myLandscapeInfo = landscapeInfo;
    }

    @Override
    protected void doStart() {
        // Decoding runs on a fresh thread; results return to the task's own thread through
        // myThreadController posts.
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                loadBitmaps();
            }
        });
        t.start();
    }

    /**
     * Passes the pixel buffer to the texture, or disposes it when the task was cancelled or failed.
     */
    @Override
    protected void doFinish(TaskEvent event) {
        super.doFinish(event);
        boolean disposePixelBuffer;

        // A cancelled or failed task still owns the buffer, so it is disposed below.
        if (isCancelled() || myError != null) {
            disposePixelBuffer = true;
        } else {
            myBaseTexture.replaceSource(new ImageData(myPixelBuffer));
            // Clearing the field hands ownership to the texture and keeps the disposal step below
            // from freeing it.
            myPixelBuffer = null;
            myBaseTexture.sampleCount = mySampleSize;
            disposePixelBuffer = false;
        }
        if (disposePixelBuffer && myPixelBuffer != null) {
            myPixelBuffer.dispose();
            myPixelBuffer = null;
        }
    }

    /**
     * Runs in a background thread.
     */
    @WorkerThread
    private void loadBitmaps() {
        String landscapeLocalPath = myLandscapeInfo.getLocalPath();
        File landscapeFile = new File(landscapeLocalPath);
        // A regular file is read as a zip archive; anything else is treated as the landscape
        // directory.
        boolean archiveMode = landscapeFile.isFile();
        try {
            if (archiveMode) {
                if (!landscapeFile.exists()) {
                    onBitmapsThreadError(new RsError("error", "file NOT found " + landscapeLocalPath));
                    return;
                }
                myZipFile = new ZipFile(landscapeFile.getAbsolutePath());
            } else {
                myLandscapeDir = landscapeFile;
            }
        } catch (FileNotFoundException e) {
            onBitmapsThreadError(new RsError(e));
            return;
        } catch (IOException e) {
            onBitmapsThreadError(new RsError(e));
            return;
        }
        // Default used when the bounds pass fails to compute a value.
        mySampleSize = 1;
        InputStream is = null;
        try {
            // determine sample size
            do {
                is = openInputStream("photo.jpg");
                if (is == null) {
                    onBitmapsThreadError(new RsError("error", "Can't open photo.jpg"));
                    return;
                }
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // inJustDecodeBounds fills only outWidth/outHeight and allocates no pixels.
                BitmapFactory.decodeStream(is, null, options);
                int screenWidth = AppUtils.getDisplayWidth();
                int screenHeight = AppUtils.getDisplayHeight();
                int pictureWidth = options.outWidth;
                int pictureHeight = options.outHeight;
                int maxPictureSize = Math.max(screenWidth, screenHeight);
                // Only the photo width is compared with the larger screen side; for a 4000-wide
                // photo on a 1080x1920 display, floor(4000/1920) = 2 is passed to toSampleSize.
                double floor = Math.floor((float) pictureWidth / maxPictureSize);
                mySampleSize = (int) floor;
                mySampleSize = ObjectUtils.toSampleSize(mySampleSize);
            } while (false);
        } catch (IOException e) {
            IoUtils.closeSilently(is);
            onBitmapsThreadError(new RsError(e));
            return;
        }
        // Each pass decodes everything from scratch; only an OutOfMemoryError reaches the doubling
        // step, since success breaks and an IOException returns.
        while (mySampleSize <= MAX_SAMPLE_SIZE) {
            try {
                myPictureBitmap = readPhoto();
                // Mask is read without rotation and sized against the photo just decoded.
                myMaskBitmap = readMask(myPictureBitmap, 0);
                if (myPictureBitmap == null) {
                    throw new RuntimeException("myPictureBitmap is null");
                }
                Bitmap landscapeBitmap = renderLandscapeBitmap();
                if (landscapeBitmap == null) {
                    throw new RuntimeException("landscapeBitmap is null, landscape.url=" + myLandscapeInfo.getUrl());
                }
                // The bitmap is recycled right after conversion; the log line below only reads its
                // dimensions.
                myPixelBuffer = TextureUtil.toPixelBuffer(landscapeBitmap);
                landscapeBitmap.recycle();
                Log2.log("PhotoTextureLoadTask, new PixelBuffer, Display: " + AppUtils.getDisplayWidth() + " : " + AppUtils.getDisplayHeight() + ", Image: " + landscapeBitmap.getWidth() + " : " + landscapeBitmap.getHeight() + ", mySampleSize=" + mySampleSize);
                break;
            } catch (IOException e) {
                onBitmapsThreadError(new RsError(e));
                return;
            } catch (OutOfMemoryError oom) { // out of memory, try again with a twice larger sample size
            } finally {
                // dispose source bitmaps
                recycleBitmaps();
            }
            mySampleSize *= 2;
        }

        // Reaching here means every attempt up to MAX_SAMPLE_SIZE ran out of memory.
        if (mySampleSize > MAX_SAMPLE_SIZE) {
            // finish with error in any case when we failed to create pixel buffer
            onBitmapsThreadError(new RsError("error", RsLocale.translate("Landscape load error")));
            return;
        }

        if (myCleanAlphaForFirstPixelRow) {
            // Pixels are row-major, so indices 0 to width-1 are the top row.
            final IntBuffer data = (IntBuffer) myPixelBuffer.getData();
            final int[] pixels = data.array();
            final int width = myPixelBuffer.getWidth();
            for (int i = 0; i < width; i++) {
                pixels[i] = Color.TRANSPARENT;
            }
        }

        onBitmapsThreadSuccess();

    }

    /**
     * Posts to the controller thread, decrementing the global loading counter before errorFinish.
     */
    private void onBitmapsThreadError(final RsError error) {
        myThreadController.post(new Runnable() {

            @Override
            public void run() {
                Log2.loadingTaskCount--;
                errorFinish(error);
            }
        });
    }
    private void onBitmapsThreadSuccess() {
        // Success is not posted once the controller is disposed.
        if (myThreadController.isDisposed()) {
            return;
        }
        myThreadController.post(new Runnable() {

            @Override
            public void run() {
                Log2.loadingTaskCount--;
                finish();
            }
        });
    }

    private void recycleBitmaps() {
        if (myPictureBitmap != null) {
            myPictureBitmap.recycle();
            myPictureBitmap = null;
        }
        if (myMaskBitmap != null) {
            myMaskBitmap.recycle();
            myMaskBitmap = null;
        }
    }

    @Nullable
    private InputStream openInputStream(String fileName) throws IOException {
        // Returns null for a missing entry or file, so callers can tell an absent file apart from
        // an I/O failure.
        if (myZipFile != null) {
            ZipEntry entry = myZipFile.getEntry(fileName);
            if (entry == null) return null;
            return myZipFile.getInputStream(entry);
        }

        File file = new File(myLandscapeDir, fileName);
        if (!file.exists()) return null;
        return new FileInputStream(file);
    }

    /**
     * Without a mask the decoded photo is returned as is. Otherwise DST_OUT scales each photo
     * pixel's alpha by one minus the mask alpha, so opaque mask areas become transparent. Drawing
     * into the photo needs a mutable bitmap, which readPhoto requests with inMutable.
     */
    private Bitmap renderLandscapeBitmap() {
        Bitmap result = myPictureBitmap;
        String landscapeLocalPath = myLandscapeInfo.getLocalPath();
        int pictureWidth = result.getWidth();
        int pictureHeight = result.getHeight();
        if (pictureWidth <= 0 || pictureHeight <= 0) {
            throw new RuntimeException("Unexpected bitmap dimensions, width=" + pictureWidth + ", height=" + pictureHeight + ", landscapeLocalPath=" + landscapeLocalPath);
        }

        boolean hasMask = myMaskBitmap != null;

        if (!hasMask) {
            return result;
        }

        // A JPEG decodes as opaque; this makes the bitmap keep the alpha the mask produces.
        result.setHasAlpha(true);

        // draw mask on photo, subtracting (DST_OUT)
        Bitmap mask = myMaskBitmap;
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        Paint paint = new Paint();
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // Drawn at the origin without scaling, so it relies on readMask producing a mask aligned
        // with the photo.
        canvas.drawBitmap(mask, 0, 0, paint);
        mask.recycle();
        myMaskBitmap = null;

        if (myLandscapeInfo.getManifest().isOutlineBlurRequired()) {
            // blur photo edges
            Bitmap blur1 = null;
            Bitmap blurredImageEdges;
            try {
                blur1 = Bitmap.createScaledBitmap(result, result.getWidth() / BLUR_FACTOR, result.getHeight() / BLUR_FACTOR, true);
                if (blur1 == null) {
                    // A null is turned into OutOfMemoryError so the retry loop in loadBitmaps
                    // tries a larger sample size.
                    throw new OutOfMemoryError("blur1 is null");
                }
                blurredImageEdges = Bitmap.createScaledBitmap(blur1, result.getWidth(), result.getHeight(), true);
            } catch (OutOfMemoryError oom) {
                if (blur1 != null) blur1.recycle();
                throw oom;
            }
            blur1.recycle();
            Canvas canvas2 = new Canvas();
            Paint paint2 = new Paint();
            canvas2.setBitmap(blurredImageEdges);
            // SRC_ATOP keeps the blurred copy's alpha and paints the sharp image inside it, so the
            // cut-out edge becomes soft while interior colours stay sharp.
            paint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas2.drawBitmap(result, 0, 0, paint2);
            result.recycle();
            result = blurredImageEdges;
        }
        // Clearing the field stops recycleBitmaps from recycling the bitmap being returned, or one
        // already recycled in the blur branch.
        myPictureBitmap = null;
        return result;
    }

    /**
     * Resets the stream to its mark; if that fails, closes it and opens the file again.
     */
    private InputStream resetStream(InputStream is, String fileName) throws IOException {
        // The result is either the same stream at its mark or a new stream from the file's start;
        // the reopened stream can be null if the file is gone.
        try {
            is.reset();
            return is;
        } catch (IOException e) {
            // reset failed, reopen the file
            IoUtils.closeSilently(is);
            return openInputStream(fileName);
        }
    }

    private Bitmap readPhoto() throws IOException {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Decoder downsamples by mySampleSize, so the retry loop shrinks the photo on each
        // doubling.
        opt.inSampleSize = mySampleSize;
        opt.inMutable = true;

        Bitmap bitmap = null;
        Bitmap rotatedBitmap = null;
        InputStream is = null;
        try {
            is = openInputStream("photo.jpg");
            if (is == null) {
                throw new IOException("Error opening stream for photo.jpg");
            }
            is = is.markSupported() ? is : new BufferedInputStream(is);
            // Reading EXIF consumes part of the stream, so it must be reset before the pixel
            // decode.
            int rotation = ExifUtils.getRotation(is);
            is = resetStream(is, "photo.jpg");
            bitmap = BitmapFactory.decodeStream(is, null, opt);
            if (bitmap == null) {
                // If the decode fails, this will return null.
                throw new IOException("Can't load photo");
            }

            // Applies the EXIF rotation so the bitmap is upright before the mask is cut from it.
            rotatedBitmap = BitmapUtil.rotate(bitmap, rotation);
            bitmap = rotatedBitmap;
            return bitmap;
        } catch (OutOfMemoryError oom) {
            // Freeing the partial result before rethrowing leaves more memory for the next, more
            // downsampled attempt.
            if (bitmap != null) bitmap.recycle();
            throw oom;
        }
        finally {
            IoUtils.closeSilently(is);
        }

    }

    public Bitmap readMask(Bitmap photo, int pictureRotation) throws IOException {
        Bitmap mask = null;
        Bitmap sourceMask = null;
        InputStream is = null;
        try {
            is = openInputStream("mask.png");
            // A missing mask is optional; the photo is then used without a foreground cut-out.
            if (is == null) {
                return null;
            }

            // read mask source dimensions
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            // determine source bitmap dimensions
            is = is.markSupported() ? is : new BufferedInputStream(is);
            // Readlimit is available(); if the bounds decode reads past it, the reset fails and
            // resetStream reopens the file.
            is.mark(is.available());
            BitmapFactory.decodeStream(is, null, opt);
            int maskWidth = opt.outWidth;
            int maskHeight = opt.outHeight;

            // read mask
            is = resetStream(is, "mask.png");
            opt = new BitmapFactory.Options();
            boolean resample = false;
            int nearestPowerTwo = 1;
            // Example: a 3000-wide mask over a 1000-wide photo gives round(3.0) = 3, rounded down
            // to 2, so the mask decodes 1500 wide.
            if (maskHeight >= photo.getHeight() && maskWidth >= photo.getWidth()) {
                // load mask reduced by a power of 2 (rounded down)
                nearestPowerTwo = Math.round((float) maskWidth / photo.getWidth());
                nearestPowerTwo = toNearestPower2(nearestPowerTwo, false);
            } else {
                // mask is smaller than photo, resample it later
                resample = true;
            }
            opt.inSampleSize = nearestPowerTwo;
            is = resetStream(is, "mask.png");
            sourceMask = BitmapFactory.decodeStream(is, null, opt);
            if (sourceMask == null) {
                // If the decode fails, this will return null.
                RsError error = new RsError("error", RsLocale.translate("Landscape load error"));
                error.setDetails("BitmapFactory.decodeStream() produced null, inputStream=" + is +
                        ", opt=" + opt +
                        ", landscape.url=" + myLandscapeInfo.getUrl());
                Log2.reportError("mask_decode_error", "url=" + myLandscapeInfo.getUrl());
                throw new IOException("Can't load mask");
            }

            // Width ratio only: a 500-wide mask under a 1000-wide photo gives 2.0, while the
            // non-resample path uses 1.
            float sampleScale = resample ? (float) photo.getWidth() / maskWidth : 1;

            // rotate mask if required and/or resample
            if (pictureRotation != 0 || sampleScale > 1) {
                try {
                    Matrix cameraRollScaleMatrix = new Matrix();
                    cameraRollScaleMatrix.setRotate(pictureRotation);
                    cameraRollScaleMatrix.setScale(sampleScale, sampleScale);
                    mask = Bitmap.createBitmap(sourceMask, 0, 0, sourceMask.getWidth(), sourceMask.getHeight(), cameraRollScaleMatrix, false);
                    sourceMask.recycle();
                    sourceMask = null;
                }
                catch (NullPointerException e) {
                    double availableMemory = Debug.getAvailableMemory();
                    int[] display = DeviceUtils.getScreenSize(AndroidHost.getInstance().getContext());
                    Log2.reportError("NPE in readMask 2", "available memory: " + availableMemory + ";" +
                            "display: w=" + display[0] + "h=" + display[1] + ";" +
                            String.format("mySampleSize: %d", mySampleSize) + ";" +
                            String.format("photo: w=%d, h=%d", photo.getWidth(), photo.getHeight()) + ";" +
                            String.format("mask: w=%d, h=%d", sourceMask.getWidth(), sourceMask.getHeight()) + ";" +
                            String.format("orientation: %d", pictureRotation) + ";"

                    );
                    throw new OutOfMemoryError("NPE in read mask");
                }

            } else {
                mask = sourceMask;
            }
        } catch (OutOfMemoryError oom) {
            if (sourceMask != null) sourceMask.recycle();
            throw oom;
        }
        finally {
            IoUtils.closeSilently(is);
        }

        return mask;
    }

    /**
     * Values of zero or less give 1; otherwise the base-2 log is floored or ceiled, so 6 gives 4
     * when rounding down and 8 when rounding up.
     */
    public static int toNearestPower2(int desired, boolean roundUp) {
        if (desired <= 0) {
            return 1;
        }
        double l2 = Math.log(desired) / Math.log(2);
        return (int) Math.pow(2, roundUp ? Math.ceil(l2) : Math.floor(l2));
    }

    public void setCleanAlphaForFirstPixelRow(boolean value) {
        myCleanAlphaForFirstPixelRow = value;
    }

    /**
     * Holds the texture, landscape and first-row flag so that each call to create builds a
     * configured task.
     */
    public static class Builder extends TextureLoadTask.Builder {

        private final GlTexture myTexture;
        private final LandscapeInfo myLandscapeInfo;

        public Builder(GlTexture texture, LandscapeInfo landscapeInfo) {
            myTexture = texture;
            myLandscapeInfo = landscapeInfo;
        }
        /**
         * Set before create; copied into each task that create returns.
         */
        public boolean cleanAlphaForFirstPixelRow = false;

        @Override
        public TextureLoadTask create() {
            PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeInfo);
            task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
            return task;
        }

    }

}
