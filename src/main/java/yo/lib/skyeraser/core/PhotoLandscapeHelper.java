/*
 * Turns picker results and incoming intents into load results that describe either a still photo
 * or a packaged landscape archive, then decodes the chosen photo, and a sky mask, into bitmaps
 * sized to the memory available. handleActivityResult and loadFromIntent sort the source into
 * three kinds. A camera capture reuses the cameraUri set earlier by createPickerIntent, so that
 * call must come first. An image gets a fresh "picture" manifest. Anything else is read as a zip
 * whose "ywlj" entry holds the manifest. loadPhotoOrLandscape then reads either from the source
 * Uri or from the archive's mask.png and photo.jpg, and both paths go through readPhoto, which
 * probes memory to pick a power-of-two sample size. The rest maps location codes to directories
 * and builds unique .yla file names.
 */
package yo.lib.skyeraser.core;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import rs.lib.graphics.Size;
import rs.lib.util.Debug;
import rs.lib.util.DeviceUtils;
import rs.lib.locale.RsLocale;
import rs.lib.Log2;

import yo.lib.YoStageContext;
import yo.lib.skyeraser.core.io.PhotoBlobProvider;
import yo.lib.skyeraser.core.io.UriBlobProvider;
import yo.lib.skyeraser.core.io.UriStreams;
import yo.lib.skyeraser.core.io.ZipEntryBlobProvider;
import yo.lib.radar.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.system.gallery.LandscapeGallery;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;

public class PhotoLandscapeHelper {

    /**
     * Used for the content resolver, the package manager, the screen size and the app's cache and
     * files directories.
     */
    private final Context context;
    /**
     * Set by createPickerIntent and read by applyCameraResult; it stays null until
     * createPickerIntent has run.
     */
    private Uri cameraUri;
    /**
     * Multiplier in estimateMemoryMb; with 7, a 1000x1000 bitmap is estimated at
     * 1000*1000*4*7/1024/1024 = 26 MB after integer division.
     */
    private int memoryFactor = 7;
    /**
     * When non-null, readPhoto decodes new photos in strict mode: fixed target dimensions, and a
     * failed memory probe throws instead of sampling down further.
     */
    private Size targetSize;

    public PhotoLandscapeHelper(Context context) {
        this.context = context;
    }

    /**
     * A null Intent counts as a camera capture, as does an explicit ACTION_IMAGE_CAPTURE action;
     * anything else is handled as a pick that should carry a data Uri.
     */
    private boolean isCameraCaptureIntent(Intent data) {
        if (data == null) return true;
        return MediaStore.ACTION_IMAGE_CAPTURE.equals(data.getAction());
    }

    /**
     * Filled in by the loaders below: success is set by the caller path, photo is true for camera
     * and picture sources and false for zip landscapes, and landscapeInfo stays null for camera
     * results.
     */
    public class LoadResult {
        public Uri uri;
        private boolean success = false;
        private boolean fromCamera = false;
        private boolean photo = false;
        private LandscapeInfo landscapeInfo = null;

        public boolean isSuccess() {
            return success;
        }

        public boolean isPhoto() {
            return photo;
        }

        public LandscapeInfo getLandscapeInfo() {
            return landscapeInfo;
        }
    }

    /**
     * Only request code 100 with RESULT_OK is handled; every other combination returns a result
     * whose success is still false.
     */
    public PhotoLandscapeHelper.LoadResult handleActivityResult(int requestCode, int resultCode, Intent data) {
        LoadResult result = new LoadResult();
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 100:
                    result.success = true;
                    if (isCameraCaptureIntent(data)) {
                        applyCameraResult(result);
                    }
                    else {
                        // Reached only with non-null data, because a null Intent was already
                        // routed to the camera branch.
                        Uri uri = data.getData();
                        if (uri == null) {
                            result.success = false;
                            return result;
                        }

                        // A plain suffix match on the Uri path; matching paths are read as
                        // landscape archives and all others as pictures.
                        if (uri.getPath().endsWith("yla")) {
                            loadLandscapeFromZip(result, uri);
                        }
                        else {
                            applyPictureSource(uri, result);
                        }
                    }
                    break;
            }
        }

        return result;
    }

    /**
     * Unlike the picker path, a Uri that is neither a jpeg/png by MIME type nor by file name is
     * always tried as a zip, and loadLandscapeFromZip clears success again if no manifest entry is
     * found.
     */
    public PhotoLandscapeHelper.LoadResult loadFromIntent(Intent intent) {
        LoadResult result = new LoadResult();
        Uri uri = intent.getData();

        if(uri == null) {
            result.success = false;
            return result;
        }

        result.success = true;
        if(isImageType(intent) || hasImageFileName(intent)) {
            applyPictureSource(uri, result);
        }
        else {
            loadLandscapeFromZip(result, uri);
        }

        return result;
    }

    private boolean hasImageFileName(Intent intent) {
        Uri uri = intent.getData();
        if(uri == null) return false;
        // The segment is lowercased first, so "IMG_1.JPG" matches ".jpg".
        String s = uri.getLastPathSegment().toLowerCase();
        return  s.endsWith(".png") || s.endsWith(".jpg") || s.endsWith(".png");
    }

    public boolean isImageType(Intent intent) {
        String type = intent.getType();
        // For example, "image/jpeg" and "image/png" pass, while "image/gif" or a missing type
        // fail.
        return (type != null && type.startsWith("image") && (type.contains("jpeg") || type.contains("png")));
    }

    /**
     * Only the Uri and flags are set; landscapeInfo stays null, so the caller must build the
     * landscape description for a camera photo.
     */
    private void applyCameraResult(LoadResult result) {
        Uri uri = cameraUri;
        result.uri = uri;
        result.fromCamera = true;
        result.photo = true;
    }

    /**
     * The new LandscapeInfo has no Uri of its own; the image location travels in result.uri, and
     * the manifest marks the source as a picture that needs its outline blurred.
     */
    private void applyPictureSource(Uri uri, LoadResult result) {
        LandscapeInfo info = new LandscapeInfo();
        LandscapeManifest mf = new LandscapeManifest();
        mf.setType("picture");
        mf.setOutlineBlurRequired(true);
        info.setManifest(mf);
        result.photo = true;
        result.landscapeInfo = info;
        result.uri = uri;
    }

    /**
     * Falls back to titleDefault when the query is denied (null cursor), returns no rows, or has
     * no TITLE column; any non-null cursor is closed.
     */
    public static String queryTitle(Context context, Uri uri, String titleDefault) {
        String title = titleDefault;
        Cursor cursor = queryContent(context, uri);
        if (cursor != null) {
            if (cursor.moveToFirst())
                if (cursor.getColumnIndex(MediaStore.MediaColumns.TITLE) >= 0)
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));
            cursor.close();
        }

        return title;
    }

    /**
     * Reads the archive sequentially and stops at the first entry whose name ends with "ywlj". A
     * cached LandscapeInfo keyed by the Uri string is reused; otherwise the manifest is parsed
     * from that entry and cached. If no stream can be opened the method returns with success
     * unchanged, and any exception is logged and turns success off.
     */
    public void loadLandscapeFromZip(LoadResult result, Uri uri) {
        ZipInputStream zis;
        try {
            InputStream is = UriStreams.open(context, uri);
            if (is != null) {
                zis = new ZipInputStream(is);
            }
            else {
                return;
            }

            ZipEntry ze;

            while ((ze = zis.getNextEntry()) != null) {

                if(!ze.getName().endsWith("ywlj")) {
                    // closeEntry skips the rest of this entry so getNextEntry lands on the next
                    // header.
                    zis.closeEntry();
                    continue;
                }

                String landscapeUri = uri.toString();
                result.landscapeInfo = LandscapeInfoCollection.geti().get(landscapeUri);

                if (result.landscapeInfo  == null) {
                    result.landscapeInfo = new LandscapeInfo(uri);
                    // The stream is positioned at the start of the manifest entry, and
                    // ZipInputStream reports end of data at the entry's end, so loadJson sees only
                    // this entry's bytes.
                    LandscapeManifest mf = LandscapeManifest.loadJson(landscapeUri, zis);
                    result.landscapeInfo.setManifest(mf);
                    LandscapeInfoCollection.geti().put(result.landscapeInfo);
                }

                break;
            }

            // No "ywlj" entry means the Uri was not a usable landscape archive.
            if (result.landscapeInfo == null) {
                result.success = false;
            }
            else {
                result.photo = false;
            }
        } catch (Exception e) {
            Log2.error(e);
            result.success = false;
        }
    }

    /**
     * A non-null sourceUri means a photo read from that Uri; otherwise the landscape archive at
     * landscapeInfo.getLocalPath() is opened. An existing mask is kept, which readPhoto needs when
     * editing; otherwise mask.png is decoded. On any failure, including OutOfMemoryError, the mask
     * is recycled and cleared, even one passed in by the caller, and the error is rethrown.
     */
    public PhotoData loadPhotoOrLandscape(PhotoData photoData) throws IOException {
        Logger.debug("PhotoLandscapeHelper", "loadPhotoOrLandscape: photoData=%s", photoData);

        if(photoData.sourceUri != null) {
            loadDataFromSource(photoData);
            return photoData;
        }

        // null source means it is landscape as Zip

        ZipFile zf = null;
        InputStream is = null;
        try {
            zf = new ZipFile(photoData.landscapeInfo.getLocalPath());

            if (photoData.mask == null) {
                Logger.debug("PhotoLandscapeHelper", "loadPhotoOrLandscape: reading mask ...");
                String entryName = "mask.png";
                ZipEntry entry = zf.getEntry(entryName);
                if (entry == null) {
                    throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry " +
                            "%s", entryName));
                }

                // decodeZipBitmap throws rather than returning null, so the mask is never null
                // after this line.
                photoData.mask = decodeZipBitmap(entry, zf);
                Logger.debug("PhotoLandscapeHelper", "loadPhotoOrLandscape: loaded mask %d x %d",
                        photoData.mask.getWidth(), photoData.mask.getHeight());
            }

            String fileName = "photo.jpg";
            ZipEntry entry = zf.getEntry(fileName);
            if (entry == null) {
                throw new IOException(String.format("loadPhotoOrLandscape: problem getting zip entry " +
                        "%s", fileName));
            }

            is = zf.getInputStream(entry);

            // The blob provider lets readPhoto reopen the entry when its stream cannot be reset
            // between the bounds pass and the full decode.
            photoData.photo = readPhoto(photoData, new ZipEntryBlobProvider(entry, zf), 0);
        } catch (Throwable t) {
            if (photoData.mask != null) {
                photoData.mask.recycle();
                photoData.mask = null;
            }
            throw t;
        } finally {
            IoUtils.closeSilently(is);
        }

        return photoData;
    }

    @NonNull
    private Bitmap decodeZipBitmap(@NonNull ZipEntry zipEntry, @NonNull ZipFile zipFile) throws IOException {
        InputStream is = null;
        Bitmap bitmap;
        try {
            is = zipFile.getInputStream(zipEntry);
            bitmap = BitmapFactory.decodeStream(is);
            if (bitmap == null) {
                throw new IOException("Problem decoding stream for " + zipEntry.getName());
            }
        } finally {
            if (is != null) IoUtils.closeSilently(is);
        }
        return bitmap;
    }

    /**
     * Reads the whole blob once to get its CRC-32 and byte count, and sets size and compressed
     * size to the same count as ZipOutputStream requires for STORED entries. The provider must
     * yield identical bytes when writePhotoBlob reopens it, or the written data will not match the
     * recorded CRC.
     */
    public void configureZipEntry(PhotoBlobProvider photoBlobProvider, ZipEntry entry) throws IOException {
        Logger.debug("PhotoLandscapeHelper", "configurePhotoBlobZipEntry");
        CRC32 crc32 = new CRC32();
        byte[] buff = new byte[8192];
        InputStream is = null;
        long size = 0;
        try {
            is = photoBlobProvider.openStream();
            if (is == null) {
                throw new IOException("configurePhotoBlobZipEntry: problem opennig stream");
            }
            int n;
            // With the 8192-byte buffer, a 20000-byte blob is read as 8192 + 8192 + 3616 bytes.
            while ((n = is.read(buff)) != -1) {
                crc32.update(buff, 0, n);
                size += n;
            }
        }
        finally {
            IoUtils.closeSilently(is);
        }

        entry.setSize(size);
        entry.setCompressedSize(size);
        entry.setCrc(crc32.getValue());
    }

    /**
     * Copies the provider's stream into os in 8192-byte chunks; only the input stream is closed,
     * and os stays open for the caller.
     */
    public void writePhotoBlob(OutputStream os, PhotoBlobProvider photoBlobProvider) throws IOException {
        Logger.debug("PhotoLandscapeHelper", "writePhotoBlob");
        int n;
        long written = 0;
        byte[] buff = new byte[8192];
        InputStream is = null;
        try {
            is = photoBlobProvider.openStream();
            if (is == null) {
                throw new IOException("writePhotoBlob: problem openning stream");
            }

            while ((n = is.read(buff)) != -1) {
                os.write(buff, 0, n);
                written += n;
            }
        }
        finally {
            IoUtils.closeSilently(is);
        }

        Logger.debug("PhotoLandscapeHelper", "writePhotoBlob: %d bytes written", written);
    }

    private void loadDataFromSource(PhotoData photoData) throws IOException {
        Logger.debug("PhotoLandscapeHelper", "loadDataFromSource: dataType=%s", context.getContentResolver().getType(photoData.sourceUri));
        // PNG sources also get a mask built from transparency; other sources only decode the photo
        // and leave any existing mask untouched.
        if (isPngSource(photoData)) {
            loadDataFromPngSource(photoData);
        } else {
            InputStream is = null;
            try {
                photoData.photo = readPhoto(photoData, new UriBlobProvider(context, photoData.sourceUri), 0);
            } finally {
                IoUtils.closeSilently(is);
            }
        }
    }

    /**
     * The MIME type from the content resolver is checked first, then a ".png" file extension in
     * any letter case.
     */
    private boolean isPngSource(PhotoData photoData) {
        String type = context.getContentResolver().getType(photoData.sourceUri);
        if (type != null && type.toLowerCase().contains("png")) return true;

        if (photoData.sourceUri == null) return false;
        String lastSegment = photoData.sourceUri.getLastPathSegment();
        if (lastSegment == null) return false;
        return lastSegment.toLowerCase().endsWith(".png");
    }

    /**
     * Each pixel with alpha below 255 becomes opaque red in the mask and every other pixel becomes
     * fully transparent. The horizon level is the lowest row holding any such pixel: with width
     * 100, a transparent pixel at index 250 lies in row 2. A fully opaque image leaves level at -1
     * and the manifest untouched; otherwise landscapeInfo and its manifest must be non-null.
     */
    private void loadDataFromPngSource(PhotoData photoData) throws IOException {
        InputStream is = null;
        try {
            UriBlobProvider provider = new UriBlobProvider(context, photoData.sourceUri);
            Logger.debug("PhotoLandscapeHelper", "loadDataFromPngSource: reading image ...");
            photoData.photo = readPhoto(photoData, provider, 0);
            Logger.debug("PhotoLandscapeHelper", "loadDataFromPngSource: generating mask and horizon level detection");
            // A mutable ARGB_8888 copy of the same size, so setPixels is allowed; all of its
            // pixels are overwritten below.
            Bitmap mask = photoData.photo.copy(Bitmap.Config.ARGB_8888, true);
            // Two int arrays of width*height are allocated; a 4000x3000 photo needs 12,000,000
            // ints, about 48 MB, per array.
            int length = photoData.photo.getHeight() * photoData.photo.getWidth();
            int[] pixels = new int[length];
            int[] maskPixels = new int[length];
            photoData.photo.getPixels(pixels, 0, photoData.photo.getWidth(), 0, 0, photoData.photo.getWidth(), photoData.photo.getHeight());
            int level = -1;

            for (int i = 0; i < length; i++) {
                int a = Color.alpha(pixels[i]);
                if (a < 255) {
                    maskPixels[i] = 0xFFFF0000;
                    level = Math.max(level, i/photoData.photo.getWidth());
                }
                else {
                    maskPixels[i] = 0x00000000;
                }
            }

            if(level >= 0) {
                photoData.landscapeInfo.getManifest().setHorizonLevel(level);
            }

            mask.setPixels(maskPixels, 0, mask.getWidth(), 0, 0, mask.getWidth(), mask.getHeight());
            photoData.mask = mask;
        } finally {
            IoUtils.closeSilently(is);
        }

        Logger.debug("PhotoLandscapeHelper", "loadDataFromPngSource: finished");
    }

    /**
     * Adds the MediaStore orientation to the requested rotation modulo 360; for example 270 + 180
     * = 450 gives 90. A null Uri contributes 0.
     */
    private int getAdjustedRotation(PhotoData photoData, int rotation) {
        int imageRotation = getExifOrientation(photoData.sourceUri);
        rotation = (imageRotation + rotation) % 360;
        return rotation;
    }

    /**
     * Makes two passes over the stream: a bounds-only decode and then a sampled decode. The target
     * size is the mask's size when editing, so the photo lines up with the existing mask;
     * otherwise it is targetSize in strict mode, else the screen. Rotation is applied after
     * decoding, and photoData.width/height hold the raw size swapped for quarter turns.
     */
    private Bitmap readPhoto(PhotoData photoData, PhotoBlobProvider src, int rotation) throws IOException {
        boolean isEditing = !photoData.isNewPhoto();
        boolean isStrict = targetSize != null;

        Logger.debug("PhotoLandscapeHelper", "readPhoto: rotation=%d, editing=%b, strictSize=%b, provider=%s, photo=%s", rotation, isEditing, isStrict, src, photoData);

        rotation = getAdjustedRotation(photoData, rotation);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        // Load image bounds only
        InputStream is = src.openStream();
        // mark/reset needs mark support, which BufferedInputStream adds. If the bounds decode
        // reads past the mark limit, the reset fails and resetStream reopens the blob instead.
        if (!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        is.mark(is.available());
        BitmapFactory.decodeStream(is, null, opts);
        int[] dstSize = DeviceUtils.getScreenSize(context);
        int dstWidth = dstSize[0];
        int dstHeight = dstSize[1];

        if(isEditing) {
            // Editing requires photoData.mask to be non-null.
            dstWidth =  photoData.mask.getWidth();
            dstHeight = photoData.mask.getHeight();
        }
        else if(isStrict) {
            dstWidth = (int)targetSize.width;
            dstHeight = (int)targetSize.height;
        }

        Logger.debug("PhotoLandscapeHelper", "readPhoto: destination width=%d, height=%d", dstWidth, dstHeight);

        int width = opts.outWidth;
        int height = opts.outHeight;
        Logger.debug("PhotoLandscapeHelper", "readPhoto: raw image width=%d, height=%d ", width, height);
        photoData.width = opts.outWidth;
        photoData.height = opts.outHeight;

        is = resetStream(is, src);

        // When neither the request nor MediaStore gave a rotation, the EXIF orientation read from
        // the stream supplies it; the stream is reset again before the full decode.
        if (rotation == 0 && (photoData.sourceUri == null || !photoData.sourceUri.getScheme().equalsIgnoreCase("http") || !photoData.sourceUri.getScheme().equalsIgnoreCase("https"))) {
            rotation = ExifUtils.getRotation(is);
        }

        // For example, a raw 4000x3000 image with rotation 90 is recorded as 3000 wide and 4000
        // high.
        if (rotation % 180 != 0) {
            int t = photoData.width;
            photoData.width = photoData.height;
            photoData.height = t;
        }

        float scale;
        // When editing, the scale is the width ratio to the mask: 4000 over a 1000-wide mask gives
        // 4.0. For a new photo it is the longest side over the shortest target side: 4000x3000 on
        // a 1080x1920 screen gives about 3.7.
        if(isEditing) {
            scale = (float)photoData.width / dstWidth;
        }
        else {
            scale = (float)Math.max(photoData.width, photoData.height) / Math.min(dstWidth, dstHeight);
        }

        // Images can be sampled down by power of two
        int sampleSize = computePowerOfTwoSampleSize((int)Math.round(Math.floor(scale)), false);
        int mem;

        // Each pass estimates the decoded bitmap at the current sample size times memoryFactor,
        // adds 20% rounded up, and tries allocating that many bytes as a probe. For example,
        // 4000x3000 at sample 2 is 2000x1500, so 84,000,000 bytes is 80 MB, plus 16 MB gives 96
        // MB.
        while(sampleSize <= 16) {
            Logger.debug("PhotoLandscapeHelper", "readPhoto: sample size %d", sampleSize);

            mem = estimateMemoryMb(photoData.width / sampleSize, photoData.height / sampleSize);
            long needMem = mem + (int)Math.round(Math.ceil(mem*0.2f));
            long availMem = Math.round(Debug.getAvailableMemoryMb());

            Logger.debug("PhotoLandscapeHelper", "readPhoto: testing memory capability. Required %d Mb, available %d Mb", needMem, availMem);

            long needMemBytes = needMem*1024*1024;
            try {
                byte[] test = new byte[(int)needMemBytes];
                Logger.debug("PhotoLandscapeHelper", "testMemoryAllocation: testing OK.");
                Runtime.getRuntime().gc();
                break;
            } catch (OutOfMemoryError err) {
                Logger.debug("PhotoLandscapeHelper", "testMemoryAllocation: testing FAILED");
                // On a failed probe: a strict new photo throws, a non-strict new photo doubles the
                // sample size and retries, and an edit keeps the sample size but disables mask
                // editing and turns horizon and crop editing on only if memory allows.
                if(!isEditing) {
                    if (isStrict) {
                        Logger.error("PhotoLandscapeHelper", "readPhoto: not enough memory for strict size photo and all needed buffers");
                        throw new NotEnoughMemoryException("Not enough memory");
                    }
                    else {
                        sampleSize *= 2;
                    }
                }
                else {
                    photoData.setMaskEditEnabled(false);
                    // Plain 4-byte-per-pixel size without memoryFactor; 2000x1500 gives 12,000,000
                    // bytes, that is 11 MB.
                    mem = photoData.width / sampleSize * (photoData.height / sampleSize) * 4 / 1024 / 1024;
                    photoData.setHorizonEditEnabled(hasEnoughMemory(3 * mem + 0));
                    photoData.setCropEditEnabled(hasEnoughMemory(mem * 2 + 4));
                    Logger.error("PhotoLandscapeHelper", "readPhoto: disabling mask edit, cropEdit=%b, " +
                            "horizonEdit=%b", photoData.isCropEditEnabled(), photoData.isHorizonEditEnabled());
                    break;
                }
            }
        }

        // Only a non-strict new photo can get here, after the sample size was doubled past 16.
        if(sampleSize > 16) {
            Logger.error("PhotoLandscapeHelper", "readPhoto: max sample size reached!!!");
            throw new NotEnoughMemoryException("Not enough memory");
        }

        // Fresh options turn off the bounds-only flag; the chosen sample size is stored in
        // photoData so callers can map bitmap coordinates back to the raw image.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = sampleSize;
        photoData.sampleSize = opts.inSampleSize;
        // Tracks whichever stream is current, since resetStream may replace it, so the finally
        // block closes the right one.
        InputStream isToClose = is;
        Bitmap result = null;

        try {
            is = resetStream(is, src);
            isToClose = is;
            result = BitmapFactory.decodeStream(is, null, opts);
            if (result == null) {
                throw new IOException("Can't load photo");
            }
            if (rotation != 0) {
                // Rotate
                Matrix matrix = new Matrix();
                matrix.setRotate(rotation);
                // The rotation matrix produces a rotated copy; the unrotated bitmap is recycled at
                // once to free its memory.
                Bitmap bitmap = Bitmap.createBitmap(result, 0, 0, result.getWidth(), result.getHeight(), matrix, false);
                result.recycle();
                result = bitmap;
            }
        }
        catch (OutOfMemoryError err) {
            // A bitmap already decoded is recycled before an OutOfMemoryError is rethrown, so it
            // is not left holding memory.
            if (result != null) {
                result.recycle();
            }

            throw err;
        }
        finally {
            IoUtils.closeSilently(isToClose);
        }

        Logger.debug("PhotoLandscapeHelper", "readPhoto: result width=%d, height=%d rotate=%d, sampleSize=%d", result.getWidth(), result.getHeight(), rotation, photoData.sampleSize);
        return result;
    }

    /**
     * Applies the same 20% margin as readPhoto but compares against reported free memory without a
     * probe allocation; for example, mem 11 needs 11 + ceil(2.2) = 14 MB.
     */
    private boolean hasEnoughMemory(long mem) {
        long needMem = mem + Math.round(Math.ceil(mem*0.2f));
        long availMem = Math.round(Debug.getAvailableMemoryMb());
        return availMem >= needMem;
    }

    /**
     * Returns a stream positioned at the start: the same one if reset works, otherwise the old
     * stream is closed and a new one is opened from the provider. Callers must switch to the
     * returned stream.
     */
    public static InputStream resetStream(InputStream is, PhotoBlobProvider src) throws IOException {
        try {
            is.reset();
        } catch (IOException ex) {
            Logger.debug("PhotoLandscapeHelper", "resetStream: reset error %s. Reopening stream.", ex);
            IoUtils.closeSilently(is);
            is = src.openStream();
        }

        return is;
    }

    /**
     * Integer arithmetic truncates toward zero, so small images estimate as 0 MB.
     */
    private int estimateMemoryMb(int width, int height) {
        int mem = width * height * 4 * memoryFactor / 1024 / 1024;
        return mem;
    }

    public interface StreamSource {
        void openStream();
    }

    /**
     * Returns the MediaStore ORIENTATION value in degrees; 0 when the Uri is null, the query is
     * denied, there are no rows, or the column is absent.
     */
    public int getExifOrientation(@Nullable Uri photoUri) {
        int result = 0;
        if (photoUri == null) return result;
        Cursor cursor = queryContent(context, photoUri);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.ORIENTATION);
                if (index != -1) result = cursor.getInt(index);
            }
            cursor.close();
        }
        return result;
    }

    /**
     * A SecurityException yields null instead of failing; other exceptions propagate. Callers must
     * close any non-null cursor.
     */
    public static Cursor queryContent(@NonNull Context context, @NonNull Uri photoUri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(photoUri, null, null, null, null);
        } catch (SecurityException ex) {
            // Ignore security exceptions
        }
        return cursor;
    }

    /**
     * Returns the largest power of two not above value, or with ceiling the smallest not below it:
     * 5 gives 4, or 8 with ceiling. Zero or a negative value gives 1.
     */
    public static int computePowerOfTwoSampleSize(int value, boolean ceiling) {
        if (value <= 0) return 1;
        double y = Math.log(value) / Math.log(2.0);
        return (int) Math.pow(2.0, ceiling ? Math.ceil(y) : Math.floor(y));
    }

    /**
     * Builds a chooser with the gallery picker as its main target, plus every camera activity and,
     * when archives exist, the landscape gallery as extra choices. A fresh random .jpg path under
     * the app's camera folder becomes cameraUri, and each camera intent is pinned to its component
     * with EXTRA_OUTPUT set to it. Calling this again replaces cameraUri, so a later camera result
     * is read from the newest path.
     */
    public Intent createPickerIntent() throws Exception {
        File cameraFile = new File(Environment.getExternalStorageDirectory() + File.separator + YoStageContext.appRootDir + "/camera" + File.separator);
        cameraFile.mkdirs();

        String photoPath = UUID.randomUUID().toString() + ".jpg";
        cameraUri = Uri.fromFile(new File(cameraFile, photoPath));

        // Collect all camera intents
        List<Intent> allIntents = new ArrayList();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null) throw new Exception("Can't find package manager");
        List<ResolveInfo> listCam = packageManager.queryIntentActivities(captureIntent, 0);

        for (ResolveInfo res : listCam) {
            if(res.activityInfo == null) continue;
            String packageName = res.activityInfo.packageName;
            Intent intent = new Intent(captureIntent)
                    .setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name))
                    .setPackage(packageName)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            allIntents.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        Intent mainIntent = Intent.createChooser(galleryIntent, RsLocale.translate("Select source"));
        // The landscape gallery is offered only when hasLocalLandscapes finds at least one .yla
        // archive.
        if(hasLocalLandscapes()) allIntents.add(new Intent(context, LandscapeGallery.class));
        mainIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, allIntents.toArray(new Parcelable[allIntents.size()]));

        return mainIntent;
    }

    /**
     * True only when the external landscapes directory exists and lists at least one ".yla" file;
     * a null listing counts as none.
     */
    public boolean hasLocalLandscapes() {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + YoStageContext.externalLandscapesDir);
        if(!file.exists()) return false;
        String[] files = file.list(new FilenameFilter() {
            @Override
            public boolean accept(File file, String s) {
                return s.endsWith(".yla");
            }
        });
        //noinspection SimplifiableIfStatement
        if(files == null || files.length == 0) return false;
        return true;
    }

    public boolean hasThumbnailFile(PhotoData photoData, int location) {
        // Location codes follow getDirectoryPath.
        File file = getLandscapeFile(photoData.landscapeInfo, location);
        return file != null && file.exists();
    }

    @NonNull
    public File getLandscapeFile(LandscapeInfo landscapeInfo, int location) {
        return getLandscapeFileByName(landscapeInfo.getManifest().getName(), location);
    }

    @NonNull
    public File getLandscapeFileByName(String name, int location) {
        name += ".yla";
        return new File(getDirectoryPath(location) + File.separator + name);
    }

    /**
     * Code 3 is the thumbnails folder in the cache, 4 the internal landscapes folder, 5 a
     * temporary folder in the external cache, and any other code the external landscapes folder.
     */
    @NonNull
    public String getDirectoryPath(int location) {
        switch (location) {
            case 3:
                return new File(context.getCacheDir().getAbsolutePath(), ".thumbnails").getAbsolutePath();
            case 4:
                return new File(context.getFilesDir(), YoStageContext.internalLandscapesDir).getAbsolutePath();
            case 5:
                return new File(context.getExternalCacheDir(), ".landscapes_temp").getAbsolutePath();
            default: return  Environment.getExternalStorageDirectory() + File.separator + YoStageContext.externalLandscapesDir;
        }
    }


    /**
     * Tries name.yla, then name_1.yla, name_2.yla and so on: if "lake.yla" and "lake_1.yla" exist,
     * the result is "lake_2.yla".
     */
    public File createUniqueFile(String fileName, int location) {
        File file = new File(getDirectoryPath(location), fileName + ".yla");
        int fileIndex = 0;
        while(file.exists()) {
            file = new File(getDirectoryPath(location), fileName + "_" + ++fileIndex + ".yla");
        }

        return file;
    }

    /**
     * Returns a name without extension, and numbering starts at 2 because the index is
     * pre-incremented from 1: if only "lake.yla" exists the result is "lake_2".
     */
    public String createUniqueName(String fileName, int location) {
        String baseName = fileName;
        int nameIndex = 1;
        File file = new File(getDirectoryPath(location), baseName + ".yla");

        while(file.exists()) {
            fileName =  baseName + "_" + ++nameIndex;
            file = new File(getDirectoryPath(location), fileName + ".yla");
        }

        return fileName;
    }

    /**
     * Reduces the rotation modulo 360 before rotating; the input bitmap is not recycled here, so
     * the caller still owns it.
     */
    public Bitmap rotateBitmap(Bitmap bitmap, int rotation) {
        Matrix matrix = new Matrix();
        matrix.setRotate(rotation % 360);
        Bitmap bm = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
        return bm;
    }

    /**
     * Passing null turns strict mode off for later readPhoto calls.
     */
    public void setTargetSize(Size targetSize) {
        this.targetSize = targetSize;
    }

    /**
     * Affects only memory estimates made by later readPhoto calls.
     */
    public void setMemoryFactor(int memoryFactor) {
        this.memoryFactor = memoryFactor;
    }

    /**
     * The thumbnail is named after the archive's file name with ".thumb_new" added, inside the
     * thumbnails folder: ".../lake.yla" maps to ".thumbnails/lake.yla.thumb_new".
     */
    public File getThumbnailFile(LandscapeInfo landscapeInfo) {
        String path = landscapeInfo.getLocalPath();
        File ref = new File(path);
        return new File(getThumbnailDirectory() + File.separator + ref.getName() + ".thumb_new");
    }

    public String getThumbnailDirectory() {
        return getDirectoryPath(3);
    }
}
