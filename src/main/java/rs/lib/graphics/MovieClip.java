/*
 * Holds the frame array it was given and the current frame index, starting at frame 0.
 */
package rs.lib.graphics;

/**
 * A sprite that shows one of several textures, its frames.
 */
public class MovieClip extends Sprite {
    private final Texture[] myFrames;
    private int myFrame = 0;

    public MovieClip(Texture[] frames) {
        // An empty array throws here, since frame 0 is shown first.
        super(frames[0]);
        myFrames = frames;
    }

    /**
     * The index is not checked, so a value outside the frames throws.
     */
    public void setFrame(int value) {
        myFrame = value;
        setTexture(myFrames[value]);
    }

    public int getFrame() {
        return myFrame;
    }

    public Texture[] getFrames() {
        return myFrames;
    }

    public int getFrameCount() {
        return myFrames.length;
    }
}
