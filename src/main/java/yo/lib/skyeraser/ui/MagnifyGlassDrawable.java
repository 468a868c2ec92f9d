/*
 * Draws a round magnifier over a canvas: each draw clears an offscreen square buffer, paints a
 * white disc, copies the source bitmap into it rotated and scaled about the buffer centre so the
 * source point at position minus offset lands in the middle, then outlines the disc. The buffer
 * goes into the top-left corner, or top-right when mirrored, under the supplied matrix, with an
 * optional crosshair; setters only store state that the next draw reads.
 */
package yo.lib.skyeraser.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import rs.lib.AppUtils;

import yo.lib.radar.utils.Logger;

public class MagnifyGlassDrawable extends Drawable {
    /**
     * One fifth of AppUtils.getDisplaySize(); e.g. 1080 gives a 216-pixel buffer and a 108 radius.
     * The halving is integer division, so an odd size such as 215 gives 107.
     */
    private final int size = (AppUtils.getDisplaySize() / 5);
    private final float radius = size / 2;
    private final Paint basePaint = new Paint();
    private final Paint circlePaint;
    private final Paint borderPaint;
    private final Paint bitmapPaint;
    private Bitmap buffer;
    private Bitmap sourceBitmap;
    private final Canvas bufferCanvas;

    private Matrix matrix;
    private boolean crosshairVisible;
    private float posX;
    private float posY;
    private float offsetX;
    private float offsetY;
    private int mirrorOffset;
    private boolean mirrored;
    private int rotation;
    private float scale;

    public MagnifyGlassDrawable() {
        this.basePaint.setAntiAlias(true);

        this.circlePaint = new Paint();
        this.circlePaint.setAntiAlias(true);
        this.circlePaint.setStrokeWidth(1);
        this.circlePaint.setColor(-1);
        this.circlePaint.setStyle(Paint.Style.FILL);

        this.borderPaint = new Paint();
        this.borderPaint.setAntiAlias(false);
        this.borderPaint.setColor(-16777216);
        this.borderPaint.setStyle(Paint.Style.STROKE);

        this.bitmapPaint = new Paint();
        this.bitmapPaint.setAntiAlias(true);
        this.bitmapPaint.setDither(true);
        // SRC_IN keeps source pixels only where the disc already has alpha, which clips the image
        // to the circle.
        this.bitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        this.buffer = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(this.buffer);
    }

    /**
     * After this, draw returns early and shows nothing; the buffer is not recreated.
     */
    public void releaseBuffer() {
        if (this.buffer != null) {
            this.buffer.recycle();
            this.buffer = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap magnifierBitmap = renderMagnifier(this.sourceBitmap);
        if (magnifierBitmap == null) return;

        int x = this.mirrorOffset;
        int y = this.mirrorOffset;

        int canvasWidth = canvas.getWidth();
        // Right-aligns with the same inset, e.g. width 1080, offset 20 and a 216 buffer give x =
        // 844.
        if (this.mirrored) x = canvasWidth - this.mirrorOffset - magnifierBitmap.getWidth();

        drawBitmapAt(canvas, x, y, magnifierBitmap);
    }

    private void drawBitmapAt(Canvas canvas, float x, float y, Bitmap bitmap) {
        // save/restore keeps the matrix from staying on the caller's canvas.
        canvas.save();
        canvas.concat(this.matrix);
        canvas.drawBitmap(bitmap, x, y, null);

        if (this.crosshairVisible) {
            x = x + bitmap.getWidth() / 2.0F;
            y = y + bitmap.getHeight() / 2.0F;
            // Each crosshair arm reaches a tenth of the size from the centre, e.g. 21.6 pixels for
            // 216.
            float size_div_10 = this.size / 10.0F;
            canvas.drawLine(x, y - size_div_10, x, y + size_div_10, this.borderPaint);
            canvas.drawLine(x - size_div_10, y, x + size_div_10, y, this.borderPaint);
        }

        canvas.restore();
    }

    // Draws the part of the bitmap around the current position into the circular buffer
    private Bitmap renderMagnifier(Bitmap bitmap) {
        if (this.buffer == null) return null;

        // Clearing to transparent drops the last frame and leaves the corners outside the disc
        // clear.
        this.buffer.eraseColor(0);
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, this.circlePaint);

        Matrix matrix = new Matrix();
        matrix.setRotate(this.rotation, this.radius, this.radius);
        // Scale starts at 0, so until setScale is called the source is drawn at zero size.
        matrix.postScale(this.scale, this.scale, this.radius, this.radius);

        float offsetWithScaleX = this.posX + -this.offsetX;
        float offsetWithScaleY = this.posY + -this.offsetY;
        this.bufferCanvas.save();
        this.bufferCanvas.concat(matrix);
        // The translation puts source point (posX-offsetX, posY-offsetY) at the buffer centre
        // before the matrix applies; e.g. position 500,300, offset 0,100 and radius 108 draw the
        // bitmap at -392,-92, so source pixel 500,200 sits at 108,108.
        this.bufferCanvas.drawBitmap(bitmap, -(offsetWithScaleX - this.radius), -(offsetWithScaleY - this.radius), this.bitmapPaint);
        this.bufferCanvas.restore();
        // Drawn after restore, so the outline is neither rotated nor scaled; the stroke straddles
        // the edge and its outer half falls outside the buffer.
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, this.borderPaint);

        return this.buffer;
    }

    public void setSourceBitmap(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public void setPosition(float x, float y) {
        this.posX = x;
        this.posY = y;
    }

    public void setBorderWidth(int width) {
        this.borderPaint.setStrokeWidth(width);
    }

    public void setMatrix(Matrix value) {
        this.matrix = value;
    }

    public void setCrosshairVisible(boolean visible) {
        this.crosshairVisible = visible;
    }

    public void setOffset(int offsetX, int offsetY) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    public void setMirrored(boolean mirrored) {
        this.mirrored = mirrored;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setScale(float scale) {
        Logger.v("MagnifyGlassDrawable", "setScale: scale=%f", scale);
        this.scale = scale;
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return -1;
    }
}
