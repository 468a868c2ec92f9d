package rs.lib.ui2;

import rs.lib.graphics.Clip;

/**
 * The animation tracks of one character, such as a horse's walk and turn.
 */
public class ClipSet {
    private final Clip[] myClips;

    public ClipSet(Clip[] clips) {
        // The array is kept, not copied, so the caller's later changes to it show here.
        myClips = clips;
    }

    public Clip[] getClips() {
        return myClips;
    }

    public void dispose() {
        // Disposes every clip; a null entry throws.
        for (Clip clip : myClips) {
            clip.dispose();
        }
    }

    /**
     * Told of the clip set once it has been made, or of null when it could not be.
     */
    public interface Callback {
        void onReady(ClipSet clipSet);
    }
}
