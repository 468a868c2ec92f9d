package rs.lib.graphics;

/**
 * Makes movie clips of the same frames, such as the icons of a set.
 */
public class MovieClipFactory {
    private Texture[] myFrames;

    public MovieClipFactory(Texture[] frames) {
        myFrames = frames;
    }

    public MovieClip create() {
        return new MovieClip(myFrames);
    }

    /**
     * The frames stay with the atlas that holds them.
     */
    public void dispose() {
        // create() must not be called after this.
        myFrames = null;
    }
}
