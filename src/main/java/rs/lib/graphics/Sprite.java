package rs.lib.graphics;

/**
 * Another name of Image; a sprite made without a texture is a rectangle of its colour.
 */
public class Sprite extends Image {
    public Sprite() {
        // A null texture gives a colour-filled rectangle of size 0 until a size is set.
        super(null);
    }

    public Sprite(Texture texture) {
        super(texture);
    }
}
