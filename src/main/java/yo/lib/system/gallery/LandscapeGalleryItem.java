package yo.lib.system.gallery;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * One landscape file of the gallery. A sample is not the user's own and can't be edited or
 * deleted.
 */
public class LandscapeGalleryItem {
    private final LandscapeInfo myLandscapeInfo;
    private final boolean myIsSample;

    public LandscapeGalleryItem(LandscapeInfo landscapeInfo, boolean isSample) {
        myLandscapeInfo = landscapeInfo;
        myIsSample = isSample;
    }

    public LandscapeInfo getLandscapeInfo() {
        return myLandscapeInfo;
    }

    public boolean isSample() {
        return myIsSample;
    }

    @Override
    public String toString() {
        // The item reads as its landscape info; a null info makes this throw, as toString is
        // called on it.
        return myLandscapeInfo.toString();
    }
}
