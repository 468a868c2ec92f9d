/*
 * Stretches a skin cut into a 3x3 grid to any size. Corners keep the plain skin scale, top and
 * bottom edges stretch horizontally, side edges stretch vertically, and the center stretches both
 * ways. The constructor builds one Image per cell and scales the skin's overall size and border
 * rectangle. layout, called by the SizeableImage setters, positions and scales the cells from
 * width and height, with the border rectangle marking the stretchable center region.
 */
package rs.lib.ui2;

import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.graphics.Rectangle;
import rs.lib.skin.NineSliceSkin;

public class NineSliceImage extends SizeableImage {

    private float scale = 1;
    private DisplayObjectContainer topLeft;
    private DisplayObjectContainer topCenter;
    private DisplayObjectContainer topRight;
    private DisplayObjectContainer middleLeft;
    private DisplayObjectContainer middleCenter;
    private DisplayObjectContainer middleRight;
    private DisplayObjectContainer bottomLeft;
    private DisplayObjectContainer bottomCenter;
    private DisplayObjectContainer bottomRight;

    /**
     * Whole skin size times scale; the fixed margins are derived from it together with borderRect.
     */
    private float totalWidth;
    private float totalHeight;
    /**
     * Border rectangle in scaled units, so layout can combine it directly with width and height.
     */
    private Rectangle borderRect;

    public NineSliceImage(NineSliceSkin skin) {
        this(skin, 1.0f);
    }

    /**
     * Children are added but no layout runs here, so the cells keep their default placement until
     * a size is set.
     */
    public NineSliceImage(NineSliceSkin skin, float scale) {
        this.scale = scale;
        topLeft = new Image(skin.getTopLeft());
        topCenter = new Image(skin.getTopCenter());
        topRight = new Image(skin.getTopRight());
        middleLeft = new Image(skin.getMiddleLeft());
        middleCenter = new Image(skin.getMiddleCenter());
        middleCenter.name = "middleCenter";
        middleRight = new Image(skin.getMiddleRight());
        bottomLeft = new Image(skin.getBottomLeft());
        bottomCenter = new Image(skin.getBottomCenter());
        bottomRight = new Image(skin.getBottomRight());
        Rectangle baseSize = skin.getTexture().getRect();
        totalWidth = baseSize.width * scale;
        totalHeight = baseSize.height * scale;
        addChild(topLeft);
        addChild(topCenter);
        addChild(topRight);
        addChild(middleLeft);
        addChild(middleCenter);
        addChild(middleRight);
        addChild(bottomLeft);
        addChild(bottomCenter);
        addChild(bottomRight);
        Rectangle border = skin.getBorderRect();
        borderRect = new Rectangle(border.x * scale, border.y * scale, border.width * scale, border.height * scale);
    }

    @Override
    protected void layout() {
        Rectangle border = borderRect;
        // Space left for the middle column after the fixed left and right margins. Example with
        // scale 1, a 30x30 skin, border (10,10,10,10) and size 100x50: centerWidth = 100 - 20 =
        // 80, so scaleH = 8.
        float centerWidth = width - (totalWidth - border.width);
        float centerHeight = height - (totalHeight - border.height);
        float scaleH = centerWidth / border.width;
        float scaleV = centerHeight / border.height;
        // Width of the right margin; in the example 30 - 20 = 10, which puts the right column at x
        // = 90.
        float rightInset = totalWidth - (border.x + border.width);
        // Top-left is never repositioned; it stays at the origin with the plain skin scale.
        topLeft.setScaleX(1 * scale);
        topLeft.setScaleY(1 * scale);
        topCenter.setX(border.x);
        topCenter.setScaleX(scaleH * scale);
        topCenter.setScaleY(1 * scale);
        topRight.setX(width - rightInset);
        topRight.setScaleX(1 * scale);
        topRight.setScaleY(1 * scale);
        middleLeft.setY(border.y);
        middleLeft.setScaleX(1 * scale);
        middleLeft.setScaleY(scaleV * scale);
        middleCenter.setX(border.x);
        middleCenter.setY(border.y);
        middleCenter.setScaleX(scaleH * scale);
        middleCenter.setScaleY(scaleV * scale);
        middleRight.setX(width - rightInset);
        middleRight.setY(border.y);
        middleRight.setScaleX(1 * scale);
        middleRight.setScaleY(scaleV * scale);
        // Top of the bottom row, the height minus the bottom margin; in the example 50 - (30 - 20)
        // = 40, with centerHeight 30 and scaleV 3.
        float bottomY = height - (totalHeight - (border.y + border.height));
        bottomLeft.setX(0);
        bottomLeft.setY(bottomY);
        bottomLeft.setScaleX(1 * scale);
        bottomLeft.setScaleY(1 * scale);
        bottomCenter.setY(bottomY);
        bottomCenter.setX(border.x);
        bottomCenter.setScaleX(scaleH * scale);
        bottomCenter.setScaleY(1 * scale);
        bottomRight.setX(width - rightInset);
        bottomRight.setY(bottomY);
        bottomRight.setScaleX(1 * scale);
        bottomRight.setScaleY(1 * scale);
    }

}
