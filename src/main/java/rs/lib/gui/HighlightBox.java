/*
 * Draws a content object whose colour and alpha are tweened to normal or selected values whenever
 * selection changes. Each value resolves from an explicit setting, then a style key read from the
 * stage renderer, then white or full opacity; dense mode swaps the alpha key. While any style key
 * is set, the box resolves its values again every frame. startHighlight runs a 16 ms timer that
 * pulses colour and alpha toward the highlight colour until stopHighlight. Selection and
 * highlighting survive stage removal, and the timer and listeners resume in doStageAdded.
 */
package rs.lib.gui;

import rs.lib.Log2;
import rs.lib.animation.ColorEvaluator;
import rs.lib.animation.Tween;
import rs.lib.color.ColorUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Sprite;
import rs.lib.image.ImageCache;
import rs.lib.ui2.Box;
import rs.lib.ui2.LayoutUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;

public class HighlightBox extends Box implements Selectable {
	private Tween colorTween;
	private Tween alphaTween;
	private EventListener refreshListener = new EventListener() {
		public void onEvent(Event e) {
			refresh();
		}
	};
	private EventListener pulseListener = new EventListener() {
		public void onEvent(Event e) {
			pulse();
		}
	};
	private boolean selected = false;
	private boolean dense = false;
	/**
	 * Tween length in milliseconds, read only when each tween is first created.
	 */
	private int duration = 250;
	/**
	 * -1 and NaN mean unset, so the matching style key decides.
	 */
	private int selectedColor = -1;
	private float selectedAlpha = Float.NaN;
	private int normalColor = -1;
	private float normalAlpha = Float.NaN;
	/**
	 * Last targets passed to animateColor and animateAlpha, used to skip repeats; they are not
	 * necessarily the values currently shown.
	 */
	private int color = 0xffffff;
	private float alpha = 0;
	private String normalAlphaStyle;
	private String normalColorStyle;
	private String selectedAlphaStyle;
	private String selectedColorStyle;
	private int styleCount = 0;
	/**
	 * Resolved colour and alpha that the pulse starts from, refreshed by setSelected and refresh.
	 */
	private int baseColor = 0;
	private float baseAlpha = 0;
	private boolean highlighting = false;
	private Timer highlightTimer;
	private long unusedTime = 0;
	private long highlightStartTime = 0;
	private long pulsePeriod = 1500;
	
	private DisplayObject content;
	
	public HighlightBox() {
		this(new Sprite());
	}
	
	public HighlightBox(DisplayObject content) {
		this.content = content;
		addChild(content);
	}
	
	@Override
	protected void doDispose() {
		super.doDispose();
		
		if (highlightTimer != null) {
			highlightTimer.stop();
			highlightTimer = null;
		}
		
		content = null;
	}
	
	@Override
	protected void doLayout() {
		LayoutUtils.fitTo(content, myWidth, myHeight);
		// A horizontal flip is detected only by a scale of exactly -1.
		if (content.getScaleX() == -1) content.setX(LayoutUtils.mirroredX(content));
	}
	
	@Override
	public void setSelected(boolean value) {
		if (selected == value) return;
		
		selected = value;
		
		// Off stage only the flag is stored, and the colours wait for the refresh in doStageAdded.
		if (stage == null) return;
		
		int oldColor = resolveColor();
		float oldAlpha = resolveAlpha();
		// The base values are updated too, so a running pulse continues from the new state.
		baseColor = oldColor;
		baseAlpha = oldAlpha;
		if (colorTween != null && colorTween.isRunning()) colorTween.stop();
		if (alphaTween != null && alphaTween.isRunning()) alphaTween.stop();
		
		animateAlpha(oldAlpha);
		animateColor(oldColor);
	}
	
	@Override
	public void doStageAdded() {
		super.doStageAdded();
		Stage s = stage.getRenderer();
		if (styleCount != 0) s.frameEvent.addListener(refreshListener);
		// Restarting resets the pulse phase, so it begins at its peak: alpha 0.8 and the highlight
		// colour.
		if (highlighting) {
			highlightTimer.start();
			highlightStartTime = System.currentTimeMillis();
		}
		refresh();
	}
	
	@Override
	public void doStageRemoved() {
		Stage s = stage.getRenderer();
		if (styleCount != 0) s.frameEvent.removeListener(refreshListener);
		if (highlighting) highlightTimer.stop();
		super.doStageRemoved();
	}
	
	public void animateAlpha(float value) {
		// The comparison is against the last target, so repeating a target while a tween runs does
		// not restart it.
		if (this.alpha == value) return;
		this.alpha = value;
		
		if (alphaTween == null) {
			// Created once and reused; later calls only change the end value and restart it.
			Tween t = Tween.create(content, "alpha", new float[0]);
			t.setTarget(content);
			t.setDuration(duration);
			alphaTween = t;
		}
		
		alphaTween.setValues(new float[] {value});
		if (alphaTween.isRunning()) alphaTween.stop();
		alphaTween.start();
	}
	
	public void setSelectedAlpha(float value) {
		selectedAlpha = value;
	}
	
	public void setNormalAlpha(float value) {
		this.normalAlpha = value;
	}
	
	public float getNormalAlpha() {
		return normalAlpha;
	}
	
	public void animateColor(int value) {
		// Without an image cache context the colour is left unchanged and the target is not
		// recorded.
		if (ImageCache.getInstance().getContext() == null) return;
		
		if (color == value) return;
		this.color = value;
		
		if (colorTween == null) {
			Tween t = Tween.create(content, "color", new ColorEvaluator(), new Object[] {value});
			t.setTarget(content);
			t.setDuration(duration);
			colorTween = t;
		}
		
		colorTween.setValues(new Object[] {value});
		if (colorTween.isRunning()) colorTween.stop();
		colorTween.start();
	}
	
	public void setSelectedColor(int value) {
		selectedColor = value;
	}
	
	public void setNormalColor(int value) {
		normalColor = value;
	}
	
	public void setNormalAlphaStyle(String value) {
		if (ObjectUtils.equal(normalAlphaStyle, value)) return;
		normalAlphaStyle = value;
		updateStyleListener(value);
	}
	
	public void setNormalColorStyle(String value) {
		if (ObjectUtils.equal(normalColorStyle, value)) return;
		normalColorStyle = value;
		updateStyleListener(value);
	}
	
	public void setSelectedAlphaStyle(String value) {
		if (ObjectUtils.equal(selectedAlphaStyle, value)) return;
		selectedAlphaStyle = value;
		updateStyleListener(value);
	}
	
	public void setSelectedColorStyle(String value) {
		if (ObjectUtils.equal(selectedColorStyle, value)) return;
		selectedColorStyle = value;
		updateStyleListener(value);
	}
	
	public void setNormalAlphaKey(String value) {
		setNormalAlphaStyle(value);
	}
	
	public void setNormalColorKey(String value) {
		setNormalColorStyle(value);
	}
	
	public void setHighlightAlphaKey(String value) {
		setSelectedAlphaStyle(value);
	}
	
	public void setHighlightColorKey(String value) {
		setSelectedColorStyle(value);
	}
	
	public void setHighlightAlpha(float value) {
		setSelectedAlpha(value);
	}
	
	public void setHighlightColor(int value) {
		setSelectedColor(value);
	}
	
	public void setAlphaProperty(String value) {
		setNormalAlphaStyle(value);
	}
	
	public void setColorProperty(String value) {
		setNormalColorStyle(value);
	}
	
	private void updateStyleListener(String style) {
		// Counted as in the button: each non-null key adds one, each null key subtracts one, and
		// the refresh listener follows the changes to 1 and to 0.
		styleCount += style == null ? -1 : 1;
		if (stage == null) return;
		
		Stage s = stage.getRenderer();
		if (styleCount == 1) s.frameEvent.addListener(refreshListener);
		else if (styleCount == 0) s.frameEvent.removeListener(refreshListener);
	}
	
	public void refresh() {
		if (stage == null) return;
		
		int oldColor = resolveColor();
		float oldAlpha = resolveAlpha();
		baseColor = oldColor;
		baseAlpha = oldAlpha;
		if (highlighting) {
			// While highlighting, the pulse sets colour and alpha itself, so no tweens are
			// started.
			pulse();
			return;
		}

		if (colorTween != null && colorTween.isRunning()) colorTween.stop();
		if (alphaTween != null && alphaTween.isRunning()) alphaTween.stop();
		
		// Values are set immediately, and the animate calls then record them as targets, so a
		// following selection change tweens from here.
		content.setAlpha(oldAlpha);
		content.setColor(oldColor);
		
		animateAlpha(oldAlpha);
		animateColor(oldColor);
	}
	
	private int resolveColor() {
		Stage s = stage.getRenderer();
		if (selected) {
			// Selected: the explicit colour, else the selected style colour, else white.
			// Unselected follows the same order with the normal settings.
			if (selectedColor != -1) return selectedColor;
			int styleColor = s.getColor(selectedColorStyle);
			if (styleColor != -1) return styleColor;
			else return 0xffffff;
		}
		else {
			if (normalColor != -1) return normalColor;
			int styleColor = s.getColor(normalColorStyle);
			if (styleColor != -1) return styleColor;
			else return 0xffffff;
		}
	}
	
	private float resolveAlpha() {
		Stage s = stage.getRenderer();
		if (selected) {
			if (!Float.isNaN(selectedAlpha)) return selectedAlpha;
			// Dense mode reads the fixed key denseBackgroundAlpha instead of the configured style
			// key, but an explicit alpha still wins.
			float styleAlpha = dense ? s.getAlpha("denseBackgroundAlpha") : s.getAlpha(selectedAlphaStyle);
			if (!Float.isNaN(styleAlpha)) return styleAlpha;
			else return 1.0f;
		}
		else {
			if (!Float.isNaN(normalAlpha)) return normalAlpha;
			float styleAlpha = dense ? s.getAlpha("denseBackgroundAlpha") : s.getAlpha(normalAlphaStyle);
			if (!Float.isNaN(styleAlpha)) return styleAlpha;
			else return 1.0f;
		}
	}
	
	public void setDense(boolean value) {
		if (dense == value) return;
		dense = value;
		refresh();
	}
	
	public void startHighlight() {
		// A second start only logs; the timer and start time are kept.
		if (highlighting) {
			Log2.log("already highlighting");
			return;
		}
		
		highlighting = true;
		if (highlightTimer == null) {
			// The timer is made once with a 16 ms tick and started now only if on stage; otherwise
			// doStageAdded starts it.
			highlightTimer = new Timer(16L);
			highlightTimer.onTick.addListener(pulseListener);
		}
		
		if (stage != null) highlightTimer.start();
		highlightStartTime = System.currentTimeMillis();
	
		refresh();
	}
	
	public void stopHighlight() {
		if (!highlighting) {
			Log2.log("Not highlighting yet");
			return;
		}
		
		highlighting = false;
		// The refresh after stopping restores the resolved values at once, with no fade.
		highlightTimer.stop();
		
		refresh();
	}
	
	public boolean isHighlighting() {
		return highlighting;
	}
	
	private void pulse() {
		int hc = stage.getRenderer().getColor("highlightColor");
		// Triangle wave over the pulse period: 1 at the ends, 0 in the middle
		float t = Math.abs((float)((System.currentTimeMillis() - highlightStartTime) % pulsePeriod) / pulsePeriod - 0.5f) * 2;
		// Peak alpha is 0.8: with a period of 1500, 375 ms elapsed gives t = 0.5, so a base alpha
		// of 0.2 becomes 0.2 + 0.6 * 0.5 = 0.5, and the colour is interpolated with the same t.
		float a = baseAlpha + (0.8f - baseAlpha) * t;
		int c = ColorUtils.interpolate(baseColor, hc, t);
		content.setAlpha(a);
		content.setColor(c);
	}
}
