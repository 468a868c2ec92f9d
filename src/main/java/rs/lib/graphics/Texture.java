package rs.lib.graphics;

/**
 * A rectangle of a GL texture, in the texture's pixels.
 */
public class Texture {
    private final GlTexture myBaseTexture;
    private final Rectangle myRect;

    /**
     * The rectangle is held as given, not copied, so later changes to it change this texture's
     * area.
     */
    public Texture(GlTexture baseTexture, Rectangle rect) {
        myBaseTexture = baseTexture;
        myRect = rect;
    }

    public GlTexture getBaseTexture() {
        return myBaseTexture;
    }

    public Rectangle getRect() {
        return myRect;
    }
}
