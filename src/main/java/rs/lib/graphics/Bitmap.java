package rs.lib.graphics;

/**
 * Another name of Sprite, for a picture.
 */
public class Bitmap extends Sprite {
    /**
     * The texture goes unchanged to Sprite.
     */
    public Bitmap(Texture texture) {
        super(texture);
    }
}
