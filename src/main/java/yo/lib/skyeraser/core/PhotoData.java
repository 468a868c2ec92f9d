package yo.lib.skyeraser.core;

import android.graphics.Bitmap;
import android.net.Uri;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * The photo being made into a landscape: where it comes from, its landscape, the decoded photo and
 * sky mask (opaque where the sky is), the photo's full size and the sample size it was decoded at,
 * and which edits the memory allows.
 */
public class PhotoData {
    /**
     * The photo picked or taken; null when the photo is read from the landscape's own file.
     */
    public Uri sourceUri;
    public LandscapeInfo landscapeInfo;
    public Bitmap photo;
    public Bitmap mask;
    /**
     * Size of the full photo, after its rotation.
     */
    public int width;
    public int height;
    /**
     * Decode sample size. At 2 the photo holds a quarter of the pixels, so a 4000x3000 photo
     * decodes to 2000x1500 while width and height stay 4000 and 3000.
     */
    public int sampleSize = 1;

    /**
     * All edits start enabled; the setters turn off the ones memory does not allow.
     */
    private boolean myIsMaskEditEnabled = true;
    private boolean myIsHorizonEditEnabled = true;
    private boolean myIsCropEditEnabled = true;

    public PhotoData(Uri sourceUri, LandscapeInfo landscapeInfo) {
        this.sourceUri = sourceUri;
        this.landscapeInfo = landscapeInfo;
    }

    /**
     * A new photo has no mask yet; a landscape being edited brings its mask.
     */
    public boolean isNewPhoto() {
        return mask == null;
    }

    public void setMaskEditEnabled(boolean value) {
        myIsMaskEditEnabled = value;
    }

    public boolean isMaskEditEnabled() {
        return myIsMaskEditEnabled;
    }

    public void setHorizonEditEnabled(boolean value) {
        myIsHorizonEditEnabled = value;
    }

    public boolean isHorizonEditEnabled() {
        return myIsHorizonEditEnabled;
    }

    public void setCropEditEnabled(boolean value) {
        myIsCropEditEnabled = value;
    }

    public boolean isCropEditEnabled() {
        return myIsCropEditEnabled;
    }

    /**
     * Frees the bitmaps.
     */
    public void recycle() {
        // Both fields are nulled after recycling, so a second call does nothing, and isNewPhoto
        // turns true once the mask is freed.
        if (photo != null) {
            photo.recycle();
            photo = null;
        }
        if (mask != null) {
            mask.recycle();
            mask = null;
        }
    }

    @Override
    public String toString() {
        // The bitmaps are left out; only where the photo comes from and its sizes are printed.
        return "sourceUri=" + sourceUri + ", landscape=" + landscapeInfo + ", size=" + width + "x" + height + ", sampleSize=" + sampleSize;
    }
}
