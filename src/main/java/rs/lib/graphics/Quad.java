package rs.lib.graphics;

/**
 * A rectangle filled with a colour at each corner, blended between them: top left, top right,
 * bottom left, bottom right.
 */
public class Quad extends Sprite {
    /**
     * Indices 0..3 follow the corner order above. Every corner starts white.
     */
    private final int[] myVertexColors = new int[] {0xffffff, 0xffffff, 0xffffff, 0xffffff};

    public void setVertexColor(int index, int color) {
        myVertexColors[index] = color;
    }
}
