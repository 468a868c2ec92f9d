package rs.lib.graphics;

import java.util.ArrayList;

/**
 * The textures a renderer holds: a texture joins when its image is first bound and leaves when it
 * is disposed.
 */
public class StageLayer {
    private final ArrayList<GlTexture> myTextures = new ArrayList<GlTexture>();

    public void addTexture(GlTexture texture) {
        // A texture added twice is held twice; each removeTexture call drops only one of the
        // entries.
        myTextures.add(texture);
    }

    public void removeTexture(GlTexture texture) {
        // Removing a texture that is not held does nothing.
        myTextures.remove(texture);
    }

    /**
     * The GL framebuffer used to read texture pixels; 0, the default one, as the stand-in
     * renderer makes no framebuffer of its own.
     */
    public int getFramebuffer() {
        return 0;
    }
}
