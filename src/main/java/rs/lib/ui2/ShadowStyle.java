package rs.lib.ui2;

/**
 * A drop shadow of text: its offset, colour and alpha.
 */
public class ShadowStyle {
    public float offsetX;
    public float offsetY;
    public int color;
    /**
     * Every field starts at 0, so a new style has no offset and zero alpha.
     */
    public float alpha;
}
