package yo.lib.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that rounds the picture's corners by radius pixels, inset by margin
 * pixels on each side.
 */
public class RoundedTransformation implements Transformation {
	private final int myRadius;
	private final int myMargin;

	public RoundedTransformation(int radius, int margin) {
		myRadius = radius;
		myMargin = margin;
	}

	@Override
	public Bitmap transform(Bitmap source) {
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		// CLAMP repeats the edge pixels, but only the rounded rectangle gets painted.
		paint.setShader(new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

		// Same size as the source; ARGB_8888 keeps the margin and cut corners transparent.
		Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		// Example: 100x100, margin 4, radius 10 gives a rectangle from 4 to 96 with 10-pixel
		// corners and a 4-pixel clear border.
		canvas.drawRoundRect(new RectF(myMargin, myMargin, source.getWidth() - myMargin, source.getHeight() - myMargin), myRadius, myRadius, paint);

		// Picasso requires the source to be recycled when a new bitmap is returned.
		if (source != output) {
			source.recycle();
		}
		return output;
	}

	/**
	 * Picasso caches transformed pictures under this key, so it names both parameters.
	 */
	@Override
	public String key() {
		return "rounded(radius=" + myRadius + ", margin=" + myMargin + ")";
	}
}
