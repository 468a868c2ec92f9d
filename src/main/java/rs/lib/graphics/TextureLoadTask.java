package rs.lib.graphics;

import rs.lib.Log2;
import rs.lib.task.Task;

/**
 * Loads the image of a texture; the subclass decodes it and hands it to the texture when it
 * finishes.
 */
public abstract class TextureLoadTask extends Task {
    protected GlTexture myBaseTexture;

    public TextureLoadTask(GlTexture texture) {
        myBaseTexture = texture;
    }

    /**
     * Counts the load among those under way; the subclass counts it off when it ends.
     */
    @Override
    public void start() {
        // The count is raised before super.start() whatever start does, so the subclass must count
        // the load off exactly once.
        Log2.loadingTaskCount++;
        super.start();
    }

    /**
     * Kept by the texture as its load callback, so that its image can be loaded again.
     */
    public static abstract class Builder extends TextureLoader.Callback {
        public abstract TextureLoadTask create();
    }
}
