package rs.lib.graphics;

/**
 * A sprite showing one glyph of a bitmap font.
 */
public class GlyphSprite extends Sprite {
    /**
     * The size follows the glyph's texture region until a size is set.
     */
    public GlyphSprite(Texture texture) {
        super(texture);
    }
}
