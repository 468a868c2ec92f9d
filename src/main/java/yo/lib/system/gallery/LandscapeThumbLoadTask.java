/*
 * Background task that builds a JPEG preview of a photo-landscape archive: the photo with its mask
 * drawn over it in translucent light blue, turned by the manifest rotation. Callers set the
 * thumbnail directory, landscape info and listener, then execute with path, width and height
 * strings. doInBackground returns an existing thumbnail file if there is one. Otherwise it decodes
 * photo.jpg and mask.png from the zip at reduced size, composes and writes the result, and returns
 * that file. onPostExecute marks the task finished and hands a non-null file to the listener on
 * the main thread.
 */
package yo.lib.system.gallery;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.bitmap.BitmapUtil;
import rs.lib.AndroidHost;
import rs.lib.util.DeviceUtils;

import yo.lib.skyeraser.colorkill.MatrixUtils;
import yo.lib.radar.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class LandscapeThumbLoadTask extends AsyncTask<String, Void, File> {
    public static final String LOG_TAG = "LandscapeThumbLoadTask";
    /**
     * Shared by all tasks: alpha 180 of 255 makes the overlaid mask about 70% opaque.
     */
    private static Paint ourMaskPaint;
    private static Paint ourMaskConvertPaint;
    /**
     * Held in fields so recycleBitmaps can free whatever was decoded before each early return of
     * null.
     */
    private Bitmap myPhoto;
    private Bitmap myMask;

    static {
        ourMaskPaint = new Paint();
        ourMaskPaint.setAlpha(180);


        ourMaskConvertPaint = new Paint();
        int overlayColor = 0xFF84C2FF;
        // SRC_IN with an opaque color keeps each mask pixel's alpha but replaces its color, so the
        // mask's shape is repainted in that color.
        ColorFilter cf = new PorterDuffColorFilter(overlayColor, PorterDuff.Mode.SRC_IN);
        ourMaskConvertPaint.setColorFilter(cf);
    }

    private OnThumbResultListener myThumbResultListener;
    private String myThumbDir;
    /**
     * Required before execute: its manifest rotation is read while composing.
     */
    private LandscapeInfo myLandscapeInfo;
    private WeakReference<Activity> myActivity;
    /**
     * Set in onPostExecute whether or not a file was produced.
     */
    private boolean myIsFinished;


    public interface OnThumbResultListener {
        void onThumbFileReady(File thumbnail);
    }

    @Override
    protected void onPostExecute(File thumbFile) {
        super.onPostExecute(thumbFile);

        myIsFinished = true;

        // Null means the thumbnail could not be built; the listener is not called.
        if (thumbFile == null) {
            return;
        }

        if (myThumbResultListener != null) {
            myThumbResultListener.onThumbFileReady(thumbFile);
        }
    }

    @Override
    protected File doInBackground(String... params) {

        long t0 = System.currentTimeMillis();
        // Despite the name, this is a filesystem path opened as a zip below.
        String landscapeUri = params[0];
        Logger.debug(LOG_TAG, "doInBackground: processing %s", landscapeUri);
        File landscape = new File(landscapeUri);

        int w = Integer.parseInt(params[1]);
        int h = Integer.parseInt(params[2]);

        // Named after the archive file, e.g. a.yla becomes a.yla.thumb_new inside the thumbnail
        // directory.
        File thumbFile = new File(myThumbDir + File.separator + landscape.getName() + ".thumb_new");
        File thumbDir = thumbFile.getParentFile();
        if (!thumbDir.exists()){
            thumbDir.mkdirs();
        }

        // An existing file is returned as is, so width and height only matter when it is first
        // created.
        if (thumbFile.exists()) {
            Logger.debug(LOG_TAG, "doInBackground: thumbnail file found. Loading from %s ...", thumbFile.getAbsolutePath());
            return thumbFile;
        }

        ZipFile zip = null;
        InputStream manifestInputStream = null;
        try {
            zip = new ZipFile(landscape.getAbsolutePath());

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while(entries.hasMoreElements()){
                ZipEntry entry = entries.nextElement();
                String entryName = entry.getName();

                // Only these two entries are decoded; every other entry is ignored. readImage may
                // return null for either one.
                switch (entryName) {
                    case "photo.jpg":
                        myPhoto = readImage(zip, entry, w, h);
                        break;
                    case "mask.png":
                        myMask = readImage(zip, entry, w, h);
                        break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            recycleBitmaps();
            return null;
        } finally {
            IoUtils.closeSilently(manifestInputStream);
            if (zip != null) {
                try {
                    zip.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Both images are required; if either is missing, whatever was decoded is freed.
        if (myMask == null || myPhoto == null) {
            recycleBitmaps();
            return null;
        }

        //make mask with blue color
        if (!myMask.isMutable()) {
            Bitmap mutableBitmap = myMask.copy(Bitmap.Config.ARGB_8888, true);
            if (mutableBitmap == null) {
                recycleBitmaps();
                return null;
            }

            myMask.recycle();
            myMask = mutableBitmap;
        }

        Canvas tempCanvas = new Canvas(myMask);
        // Draws the mask onto itself through the SRC_IN filter, recoloring it in place while
        // keeping its alpha.
        tempCanvas.drawBitmap(myMask, 0, 0, ourMaskConvertPaint);


        // The output is sized to the photo; the mask is drawn at the origin without scaling.
        Bitmap thumbBitmap = Bitmap.createBitmap(myPhoto.getWidth(), myPhoto.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas thumbCanvas = new Canvas(thumbBitmap);

        // rotate canvas
        Matrix matrix = new Matrix();
        // A rotation of 0 leaves the identity matrix, so nothing is turned.
        if (myLandscapeInfo.getManifest().getRotation() != 0) {
            MatrixUtils.setRotation(matrix, myLandscapeInfo.getManifest().getRotation(), myPhoto.getWidth(), myPhoto.getHeight());
        }


        // save and restore keep the rotation confined to these two draws.
        thumbCanvas.save();
        thumbCanvas.concat(matrix);

        thumbCanvas.drawBitmap(myPhoto, 0, 0, null);
        thumbCanvas.drawBitmap(myMask, 0, 0, ourMaskPaint);
        thumbCanvas.restore();

        // The sources are freed before encoding because only thumbBitmap is needed from here on.
        recycleBitmaps();


        try {
            Logger.debug(LOG_TAG, "doInBackground: saving thumbnail to %s ...", thumbFile.getAbsolutePath());
            FileOutputStream thumbOutputStream = new FileOutputStream(thumbFile);
            // Written as JPEG at quality 100, so the mask's translucency is flattened into the
            // photo.
            thumbBitmap.compress(Bitmap.CompressFormat.JPEG, 100, thumbOutputStream);

            thumbOutputStream.flush();
            thumbOutputStream.close();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "doInBackground: saving thumbnail error: " + e.toString());
            e.printStackTrace();
        }

        long t1 = System.currentTimeMillis();
        Logger.debug(LOG_TAG, "doInBackground: %d ms", t1 - t0);

        thumbBitmap.recycle();

        return thumbFile;

    }

    private void recycleBitmaps() {
        if (myMask != null) {
            myMask.recycle();
            myMask = null;
        }
        if (myPhoto != null) {
            myPhoto.recycle();
            myPhoto = null;
        }
    }

    /**
     * Smallest power of two not below n, e.g. 3 gives 2^ceil(1.58) = 4, 4 gives 4, and 1 gives 1.
     * Zero or negative input gives 1.
     */
    private static int toNearestPower2(int n) {
        if (n <= 0) {
            return 1;
        }
        return (int) Math.pow(2, Math.ceil(Math.log(n) / Math.log(2)));
    }

    /**
     * Decodes the entry in three passes over one stream. The first reads only the bounds to choose
     * a power-of-two inSampleSize, the second decodes the pixels, and the third reads the EXIF
     * rotation. The result is center-cropped to w by h and rotated upright.
     */
    public static Bitmap readImage(ZipFile zipFile, ZipEntry entry, int w, int h) throws IOException {
        InputStream is = zipFile.getInputStream(entry);

        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        // Marks 1 MiB for the rewind; if the bounds pass reads past it, reset fails and
        // resetStream reopens the entry.
        is.mark(1024 * 1024);
        BitmapFactory.decodeStream(is, null, opt);

        // Power of 2 scaling using inSampleSize
        int[] screenSize = DeviceUtils.getScreenSize(AndroidHost.getInstance().getContext());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int bitmapWidth = opt.outWidth;
        int bitmapHeight = opt.outHeight;

        BitmapFactory.Options scaleOption = new BitmapFactory.Options();
        // Compares the image's longest side with the screen's shortest. E.g. 4000x3000 on a
        // 1080x1920 screen gives 3.70, floor 3, sample size 4, so it decodes at 1000x750. A ratio
        // below 1 floors to 0 and gives 1.
        float s = Math.max(bitmapWidth, bitmapHeight) / (float) Math.min(screenWidth, screenHeight);
        scaleOption.inSampleSize = toNearestPower2((int) Math.round(Math.floor(s)));

        InputStream bitmapInputStream = resetStream(is, zipFile, entry);
        Bitmap bitmap = BitmapFactory.decodeStream(bitmapInputStream, null, scaleOption);
        if (bitmap == null) {
            return null;
        }


        InputStream exifInputStream = resetStream(bitmapInputStream, zipFile, entry);
        int rotation = ExifUtils.getRotation(exifInputStream);
        // Odd multiples of 90 swap the target: 90 gives 1 and 270 gives 3, so they swap, while 180
        // gives 2 and keeps w and h. The crop then matches the image before it is rotated upright.
        if ((rotation / 90) % 2 != 0) {
            int tmp = w;
            //noinspection SuspiciousNameCombination
            w = h;
            h = tmp;
        }

        // extractThumbnail scales and center-crops to exactly w by h.
        Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, w, h);
        bitmap.recycle();

        // Rewinds or reopens once more only to close the current stream for this entry.
        IoUtils.closeSilently(resetStream(exifInputStream, zipFile, entry));

        return BitmapUtil.rotate(thumb, rotation);
    }

    /**
     * Rewinds to the mark; if reset throws, the stream is closed and a fresh one is opened from
     * the entry. The fresh stream has no mark, so a later reset on it reopens again.
     */
    private static InputStream resetStream(InputStream is, ZipFile zipFile, ZipEntry entry) throws IOException {
        try {
            is.reset();
        } catch (IOException e) {
            IoUtils.closeSilently(is);
            is = zipFile.getInputStream(entry);
        }
        return is;
    }


    public void setThumbResultListener(OnThumbResultListener thumbResultListener) {
        myThumbResultListener = thumbResultListener;
    }

    public void setThumbDir(String thumbDir) {
        myThumbDir = thumbDir;
    }

    public void setActivity(Activity activity) {
        myActivity = new WeakReference<>(activity);
    }

    public void setLandscapeInfo(LandscapeInfo landscapeInfo) {
        myLandscapeInfo = landscapeInfo;
    }

    /**
     * True once onPostExecute has run, whatever the result; a cancelled AsyncTask skips
     * onPostExecute, so it stays false then.
     */
    public boolean isFinished() {
        return myIsFinished;
    }
}
