package rs.lib.text;

import android.graphics.Paint;
import android.graphics.Typeface;

import rs.lib.graphics.DisplayObject;

/**
 * One line of text in a system font, measured with the font of its style (the font's name and
 * size in pixels); without a style, Android's default font and size.
 */
public class Label extends DisplayObject {
	private final Paint myPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String myText = "";

	public Label(LabelStyle style) {
		if (style == null) return;
		if (style.fontName != null) myPaint.setTypeface(Typeface.create(style.fontName, Typeface.NORMAL));
		if (style.size != -1) myPaint.setTextSize(style.size);
	}

	public void setText(String value) {
		myText = value;
	}

	public String getText() {
		return myText;
	}

	public float getMeasuredWidth() {
		return myPaint.measureText(myText);
	}

	/**
	 * The height of a line of the font, from its ascent to its descent.
	 */
	public float getMeasuredHeight() {
		Paint.FontMetrics metrics = myPaint.getFontMetrics();
		return metrics.descent - metrics.ascent;
	}

	@Override
	public float getWidth() {
		return getMeasuredWidth();
	}

	@Override
	public float getHeight() {
		return getMeasuredHeight();
	}
}
