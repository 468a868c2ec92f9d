package rs.lib.graphics;

import rs.lib.texture.Atlas;

/**
 * One picture of an atlas: a region of the atlas texture, and the atlas image it lies on.
 */
public class Frame {
    /**
     * Both are set once at construction and never replaced.
     */
    private final Atlas myImage;
    private final Texture myTexture;

    public Frame(Atlas image, Texture texture) {
        myImage = image;
        myTexture = texture;
    }

    /**
     * The atlas the frame was cut from; its dpi tells the density the picture was drawn for.
     */
    public Atlas getImage() {
        return myImage;
    }

    public Texture getTexture() {
        return myTexture;
    }
}
