package rs.lib.graphics;

/**
 * An animation track: a movie clip whose frames are atlas frames.
 */
public class Clip extends MovieClip {
    public Clip(Frame[] frames) {
        // One texture per frame, in the same order; a null frame throws NullPointerException.
        super(toTextures(frames));
    }

    private static Texture[] toTextures(Frame[] frames) {
        Texture[] result = new Texture[frames.length];
        for (int i = 0; i < frames.length; i++) {
            result[i] = frames[i].getTexture();
        }
        return result;
    }
}
