/*
 * Stretches a three-piece skin along one axis. The start and end pieces keep their length and the
 * middle piece scales to fill the rest, while all three scale across the other axis to fit.
 * Orientation comes from the skin. The constructor places the pieces in texture units and lays out
 * at the texture size times scale, and later size changes through SizeableImage rerun layout.
 */
package rs.lib.ui2;

import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Image;
import rs.lib.graphics.Rectangle;
import rs.lib.skin.ThreePartSkin;
import rs.lib.util.ObjectUtils;

public class ThreePartImage extends SizeableImage {

    private float scale = 1;
    private ThreePartSkin skin;
    private DisplayObjectContainer startPiece;
    private DisplayObjectContainer endPiece;
    private DisplayObjectContainer middlePiece;
    /**
     * Unscaled length of the middle part of the texture. It stays 0 for an orientation that is
     * neither horizontal nor vertical, and layout then changes nothing.
     */
    private float middleLength;

    public ThreePartImage(ThreePartSkin skin) {
        this(skin, 1.0f);
    }

    public ThreePartImage(ThreePartSkin skin, float scale) {
        this.skin = skin;
        this.scale = scale;
        startPiece = new Image(skin.getStartTexture());
        endPiece = new Image(skin.getEndTexture());
        middlePiece = new Image(skin.getMiddleTexture());
        addChild(startPiece);
        addChild(endPiece);
        addChild(middlePiece);
        float startInset = skin.getStartSize();
        float endInset = skin.getEndSize();
        Rectangle size = this.skin.getTexture().getRect();
        if (ObjectUtils.equal(skin.getOrientation(), ThreePartSkin.HORIZONTAL)) {
            // Example: a 40x20 horizontal texture with 10-unit ends gives middleLength 20, the
            // middle piece at x 10 and the end piece at x 30.
            middleLength = size.width - startInset - endInset;
            endPiece.setX(middleLength + startInset);
            middlePiece.setX(startInset);
        } else if (ObjectUtils.equal(skin.getOrientation(), ThreePartSkin.VERTICAL)) {
            middleLength = size.height - startInset - endInset;
            endPiece.setY(middleLength + startInset);
            middlePiece.setY(startInset);
        }
        setSizeAndLayout(size.width * scale, size.height * scale);
    }

    @Override
    protected void layout() {
        Rectangle size = skin.getTexture().getRect();
        if (ObjectUtils.equal(skin.getOrientation(), ThreePartSkin.HORIZONTAL)) {
            float startInset = skin.getStartSize() * scale;
            float endInset = skin.getEndSize() * scale;
            // Cross-axis factor: the requested height over the scaled texture height.
            float h = height / (size.height * scale);
            startPiece.setScaleX(1 * scale);
            startPiece.setScaleY(h * scale);
            middlePiece.setX(startInset);
            // Continuing the example at scale 1 and width 100: s = (100 - 20) / 20 = 4 and the end
            // piece moves to x 90; a height of 20 gives h = 1.
            float s = (width - startInset - endInset) / (middleLength * scale);
            middlePiece.setScaleX(s * scale);
            middlePiece.setScaleY(h * scale);
            endPiece.setX(width - endInset);
            endPiece.setScaleX(1 * scale);
            endPiece.setScaleY(h * scale);
        } else if (ObjectUtils.equal(skin.getOrientation(), ThreePartSkin.VERTICAL)) {
            float startInset = skin.getStartSize() * scale;
            float endInset = skin.getEndSize() * scale;
            // Cross-axis factor for the vertical case, taken from width.
            float w = width / (size.width * scale);
            startPiece.setScaleX(w * scale);
            // Here the start piece keeps a fixed length factor of 1, as in the horizontal branch.
            startPiece.setScaleY(1 * scale);
            middlePiece.setScaleX(w * scale);
            float s = (height - startInset - endInset) / (middleLength * scale);
            middlePiece.setScaleY(s * scale);
            endPiece.setY(height - endInset);
            endPiece.setScaleX(w * scale);
            endPiece.setScaleY(1 * scale);
        }
    }
}
