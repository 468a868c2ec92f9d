package rs.lib.graphics;

import android.util.SparseArray;

/**
 * The renderer, as a stand-in that draws nothing: it makes textures in its layer and keeps which
 * texture is bound to each texture unit.
 */
public class Stage {
    private final StageLayer myLayer = new StageLayer();
    private final SparseArray<GlTexture> myBoundTextures = new SparseArray<GlTexture>();

    public GlTexture createTexture() {
        return new GlTexture(myLayer);
    }

    /**
     * Only a texture with an image, not disposed, can be bound.
     */
    public boolean bindTexture(GlTexture texture, int unit) {
        if (texture.isDisposed() || texture.getSource() == null) return false;
        myBoundTextures.put(unit, texture);
        return true;
    }

    /**
     * A disposed sprite leaves the renderer; the stand-in made no GL program or buffer for it, so
     * there is nothing to free.
     */
    public void removeSprite(RenderableSprite sprite) {
    }
}
