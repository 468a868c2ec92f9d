package rs.lib.graphics;

/**
 * A rectangle showing a texture, or filled with its colour when it has none. Its size is the
 * texture's until one is set.
 */
public class Image extends Icon {
    /**
     * How the texture is sampled, a GL filter value.
     */
    public int filtering;

    private Texture myTexture;
    /**
     * NaN means unset. The size then follows the texture region, or is 0 without a texture.
     */
    private float myWidth = Float.NaN;
    private float myHeight = Float.NaN;

    public Image(Texture texture) {
        myTexture = texture;
    }

    public void setTexture(Texture value) {
        // A size that was set stays. An unset size follows the new texture.
        myTexture = value;
    }

    public Texture getTexture() {
        return myTexture;
    }

    public void setWidth(float value) {
        myWidth = value;
    }

    @Override
    public float getWidth() {
        if (!Float.isNaN(myWidth)) return myWidth;
        return myTexture == null ? 0 : myTexture.getRect().width;
    }

    public void setHeight(float value) {
        myHeight = value;
    }

    public void setSize(float width, float height) {
        // Passing NaN makes that side follow the texture again.
        myWidth = width;
        myHeight = height;
    }

    @Override
    public float getHeight() {
        if (!Float.isNaN(myHeight)) return myHeight;
        return myTexture == null ? 0 : myTexture.getRect().height;
    }
}
