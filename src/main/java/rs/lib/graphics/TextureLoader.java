package rs.lib.graphics;

/**
 * Loads the images of textures.
 */
public class TextureLoader {
    /**
     * What a texture keeps in order to load its image again.
     */
    public static abstract class Callback {
    }
}
