package rs.lib.graphics;

/**
 * Loads a texture's image from its path, through the TextureCache.
 */
public class SourceLoader {
    public static class Callback extends TextureLoader.Callback {
        /**
         * The texture this load is for, fixed when the callback is made.
         */
        private final GlTexture myTexture;

        public Callback(GlTexture texture) {
            myTexture = texture;
        }
    }
}
