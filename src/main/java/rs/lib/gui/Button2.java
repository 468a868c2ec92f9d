/*
 * Implements a pressable control drawn as a swappable background face with an optional icon and
 * label placed inside padding. Motion events drive an up/down state: a release while down that is
 * still a hit, or any key action, dispatches onPress. Most setters only record a value, mark the
 * face or icon dirty and invalidate; doLayout later swaps the face, attaches the pending icon,
 * measures the size and places the face, icon and label. While a colour or alpha style key is set,
 * a per-frame listener re-reads those keys from the stage renderer. An attached SelectionModel
 * toggles dense mode on a HighlightBox up face.
 */
package rs.lib.gui;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Icon;
import rs.lib.graphics.Image;
import rs.lib.graphics.KeyEvent;
import rs.lib.graphics.MotionEvent;
import rs.lib.graphics.TextField;
import rs.lib.graphics.Texture;
import rs.lib.locale.RsLocale;
import rs.lib.text.Label;
import rs.lib.text.LabelStyle;
import rs.lib.ui2.LayoutManager;
import rs.lib.ui2.LayoutUtils;
import rs.lib.util.ObjectUtils;

public class Button2 extends Control {
	
	public static int ALIGN_START = 0;
	public static int ALIGN_CENTER = 1;
	public static int ALIGN_END = 2;
	
	public static String STATE_UP = "up";
	public static String STATE_DOWN = "down";
	
	/**
	 * Icon given to setIcon, held here until the next doLayout attaches it through applyIcon.
	 */
	private Icon pendingIcon;
	private float iconSpacing = 0;
	private float paddingLeft = 0;
	private float paddingTop = 0;
	private float paddingRight = 0;
	private float paddingBottom = 0;
	/**
	 * Decides whether motion events change state; setAllowsPress keeps it in step with
	 * setInteractive.
	 */
	private boolean interactive = true;
	private String alphaStyle;
	private String colorStyle;
	private SelectionModel selection;
	public LabelStyle labelStyle;
	private DisplayObject currentFace;
	private DisplayObject upFace;
	private DisplayObject downFace;
	private DisplayObject focusFace;
	private Label label;
	private LayoutManager layoutManager;
	private Icon icon;
	
	/**
	 * Press and release are marked handled; a roll-over only refreshes the face's selected state.
	 * Hover is written back to the event even when the button is not interactive.
	 */
	private EventListener motionListener = new EventListener() {
		public void onEvent(Event e) {
			MotionEvent event = (MotionEvent)e;
			
			if (interactive) {
				if (event.isPress()) {
					event.handled = true;
					handlePress(event);
				} else if (event.isRollOver()) {
					handleRollOver(event);
				} else if (event.isRelease()) {
					event.handled = true;
					handleRelease(event);
				}
			}
			
			event.hovered = hovered;
		}
	};
	
	private EventListener frameListener = new EventListener() {
		public void onEvent(Event e) {
			refreshAll();
		}
	};
	
	private EventListener selectionListener = new EventListener() {
		public void onEvent(Event e) {
			updateHighlight();
		}
	};
	
	public boolean hovered = false;
	/**
	 * Set when the state or a face changes, so that doLayout picks the face again; iconDirty does
	 * the same for a pending icon.
	 */
	private boolean faceDirty = false;
	private boolean iconDirty = false;
	private String state = STATE_UP;
	private int alignment = ALIGN_CENTER;
	/**
	 * -1 means no explicit icon colour, so the colour style decides; a NaN alpha likewise means
	 * unset.
	 */
	private int iconColor = -1;
	private float iconAlpha = Float.NaN;
	/**
	 * When true, the down state rotates the up face half a turn instead of showing the down face.
	 */
	private boolean flipWhenDown = false;
	/**
	 * Each non-null style assignment adds one and each null assignment subtracts one; the frame
	 * listener stays registered only while the count is non-zero.
	 */
	private int styleCount = 0;
	
	public EventDispatcher onPress = new EventDispatcher();
	public EventDispatcher onClick = new EventDispatcher();
	
	public Button2() {
		setInteractive(true);
	}
	
	@Override
	public void doStageAdded() {
		super.doStageAdded();
		// The frame listener is attached here only if a style key was set before the button
		// reached the stage; updateStyleCount attaches it in the other case.
		Stage s = stage.getRenderer();
		if (styleCount != 0) s.frameEvent.addListener(frameListener);
		onMotion.addListener(motionListener);
		
		// Styles need the stage renderer, so they are applied once here, as soon as the renderer
		// exists.
		refreshAll();
	}
	
	@Override
	public void doStageRemoved() {
		Stage s = stage.getRenderer();
		if (styleCount != 0) s.frameEvent.removeListener(frameListener);
		onMotion.removeListener(motionListener);
		super.doStageRemoved();
	}
	
	@Override
	protected void updateWorldTransform() {
		super.updateWorldTransform();
		
		// The dense decision depends on world position, so it is recomputed whenever the transform
		// changes.
		updateHighlight();
	}
	
	private void handlePress(MotionEvent event) {
		setState(STATE_DOWN);
		event.hovered = true;
	}
	
	private void handleRollOver(MotionEvent event) {
		updateFaceState();
	}
	
	private void handleRelease(MotionEvent event) {
		// A release with no preceding press on this button changes nothing except keeping it
		// hovered.
		if (!ObjectUtils.equal(state, STATE_DOWN)) {
			event.hovered = true;
			return;
		}
		
		setState(STATE_UP);
		// onPress fires only if the pointer is still over the button at release; releasing outside
		// just resets the state.
		if (isHit()) onPress.dispatch(null);
	}
	
	@Override
	protected void doKeyAction(KeyEvent event) {
		super.doKeyAction(event);
		event.consumed = true;
		// Keyboard activation fires onPress directly, with no down state in between.
		onPress.dispatch(null);
	}
	
	@Override
	public void dragged() {
		super.dragged();
		handleDragged();
	}
	
	private void handleDragged() {
		// A drag cancels a pending press, so the later release finds the state up and dispatches
		// nothing.
		if (ObjectUtils.equal(state, STATE_DOWN)) setState(STATE_UP);
	}
	
	private void updateFaceState() {
		// Only faces implementing Selectable react: they show as selected while the button is
		// pressed and under the pointer.
		if (currentFace instanceof Selectable) ((Selectable)currentFace).setSelected(state == STATE_DOWN && isHit());
	}
	
	@Override
	public void doLayout() {
		if (layoutManager != null) layoutManager.apply();
		
		// The face is chosen again on a full invalidation or after a state or face change; the
		// icon is swapped only when setIcon was called since the last layout.
		if (myIsAllInvalid || faceDirty) updateFace();
		if (iconDirty) applyIcon();
		updateSize();
		
		DisplayObject f = currentFace;
		if (f != null) {
			LayoutUtils.fitTo(f, actualWidth, actualHeight);
			// Placing the face at its centre, with the pivot at the same point, rotates it by pi
			// around that centre without moving it; a width of 101 gives floor(50.5) = 50 for
			// both.
			if (flipWhenDown && ObjectUtils.equal(state, STATE_DOWN)) {
				f.setX((float)Math.floor(getWidth() / 2));
				f.setY((float)Math.floor(getHeight() / 2));
				f.setPivotX((float)Math.floor(getWidth() / 2));
				f.setPivotY((float)Math.floor(getHeight() /2));
				f.setRotation((float)Math.PI);
			} else {
				f.setX(0);
				f.setY(0);
				f.setPivotX(0);
				f.setPivotY(0);
				f.setRotation(0);
			}
		}
		
		Icon i = icon;
		boolean rtl = supportsRtl && RsLocale.rtl;
		float x = 0;
		float y;
		if (i != null) {
			// Icon x by alignment. Start: after the left padding, or against the right padding in
			// right-to-left. Centre: a width of 100 and an icon of 20 give 50 - 10 = 40. End: the
			// icon follows the label, at left padding plus label width plus spacing.
			if (ObjectUtils.equal(alignment, ALIGN_START)) {
				x = paddingLeft;
				if (rtl) x = getWidth() - i.getWidth() - paddingRight;
			} else if (ObjectUtils.equal(alignment, ALIGN_CENTER)) {
				x = getWidth() / 2 - i.getWidth() / 2;
			}
			if (ObjectUtils.equal(alignment, ALIGN_END)) x = paddingLeft + (label != null ? label.getMeasuredWidth() : 0) + iconSpacing;
			y = getHeight() / 2 - i.getHeight() / 2;
			i.setX((float)Math.floor(x));
			i.setY((float)Math.floor(y));
		}
		
		Label lab = label;
		if (lab != null) {
			// With an icon, start places the label after it (before it in right-to-left), end
			// places it at the left padding ahead of the icon, and centre keeps the x computed for
			// the icon.
			if (i != null) {
				if (ObjectUtils.equal(alignment, ALIGN_START)) {
					x = i.getX() + i.getWidth() + iconSpacing;
					if (rtl) x = i.getX() - iconSpacing - getLabel().getMeasuredWidth();
				} else if (ObjectUtils.equal(alignment, ALIGN_END)) {
					x = paddingLeft;
				}
			} else {
				// Without an icon, start uses the left padding, centre gives a width of 100 and a
				// label of 60 an x of 20, and end puts the label flush against the right edge.
				x = paddingLeft;
				if (ObjectUtils.equal(alignment, ALIGN_CENTER)) x = getWidth() / 2 - label.getMeasuredWidth() / 2;
				if (ObjectUtils.equal(alignment, ALIGN_END)) x = (getWidth() - label.getMeasuredWidth());
			}
			// Centred vertically between the top and bottom padding: a height of 40, a label of 20
			// and paddings of 4 and 6 give 4 + (40 - 20 - 4 - 6) / 2 = 9.
			y = paddingTop + ((actualHeight - lab.getMeasuredHeight() - paddingTop - paddingBottom) / 2);
			lab.setX((float)Math.floor(x));
			lab.setY((float)Math.floor(y));
		}
	}
	
	/**
	 * Measures only the dimensions with no explicit size and returns what setSizeInternal reports;
	 * with both explicit it does nothing and returns false. An icon of 24, spacing of 8, a label
	 * of 50 and paddings of 10 and 10 give a width of 102; label height joins the maximum only
	 * when height is measured.
	 */
	private boolean updateSize() {
		boolean measureX = Float.isNaN(explicitWidth);
		boolean measureY = Float.isNaN(explicitHeight);
		if (!measureX && !measureY) return false;
		
		float contentWidth = 0;
		float contentHeight = 0;
		
		Icon icon = this.icon;
		if (icon != null) {
			// Icon width is counted only when width is measured; label height can still
			// exceed the icon height.
			if (measureX) contentWidth += icon.getWidth() + iconSpacing;
			contentHeight = icon.getHeight();
		}
		
		Label label = this.label;
		if (label != null) {
			if (measureX) contentWidth += label.getMeasuredWidth();
			if (measureY) contentHeight = Math.max(contentHeight, label.getMeasuredHeight());
		}
		
		float w = contentWidth + (paddingLeft + paddingRight);
		float h = contentHeight + (paddingTop + paddingBottom);
		return setSizeInternal(w, h, false);
	}
	
	private void setState(String state) {
		// Equal states return early, so repeated presses or releases cause no re-layout.
		if (ObjectUtils.equal(this.state, state)) return;
		this.state = state;
		
		faceDirty = true;
		updateFaceState();
		invalidate();
	}
	
	public void setUpFace(DisplayObject value) {
		if (upFace == value) return;
		upFace = value;
		faceDirty = true;
		invalidate();
	}
	
	public DisplayObject getUpFace() {
		return upFace;
	}
	
	public void setFocusFace(DisplayObject value) {
		focusFace = value;
		faceDirty = true;
		invalidate();
	}
	
	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		refreshAll();
	}
	
	private void updateFace() {
		faceDirty = false;
		
		DisplayObject f;
		// The down face is used only when pressed, not flipping and set; otherwise the up face is
		// used, and the flip rotates it instead. A focus face, when set, overrides both while
		// focused.
		if (ObjectUtils.equal(state, STATE_DOWN) && !flipWhenDown && downFace != null) f = downFace;
		else f = upFace;
		
		if (myIsFocused && focusFace != null) f = focusFace;
		if (currentFace == f) return;
		
		if (currentFace != null) removeChild(currentFace);
		
		currentFace = f;
		
		// Inserted at child index 0, ahead of the icon and label in child order.
		if (f != null) addChildAt(f, 0);
	}
	
	public Label getOrCreateLabel() {
		if (label == null) {
			// Created lazily with the current labelStyle; applyLabelStyle does nothing until the
			// button is on a stage.
			label = new Label(labelStyle);
			addChild(label);
			applyLabelStyle();
			invalidate();
		}
		
		return label;
	}
	
	public Label getLabel() {
		return label;
	}
	
	public void setLabelText(String value) {
		getOrCreateLabel().setText(value);
		invalidate();
	}
	
	public void setIcon(Icon value) {
		// Attaching is deferred to the next layout; passing null removes the current icon at that
		// point.
		pendingIcon = value;
		iconDirty = true;
		invalidate();
	}
	
	private void applyIcon() {
		iconDirty = false;
		Icon value = pendingIcon;
		if (icon != null) removeChild(icon);
		
		icon = value;
		
		if (value != null) {
			addChild(value);
			applyIconStyle();
		}
	}
	
	public void setAlignment(int value) {
		if (alignment == value) return;
		alignment = value;
		invalidate();
	}
	
	public void setIconColor(int value) {
		if (iconColor == value) return;
		iconColor = value;
		// Applied at once rather than at layout, since colour does not affect size.
		applyIconStyle();
	}
	
	public void setIconSpacing(float value) {
		if (iconSpacing == value) return;
		iconSpacing = value;
		invalidate();
	}
	
	public void setPaddingLeft(float value) {
		if (paddingLeft == value) return;
		paddingLeft = value;
		invalidate();
	}
	
	public void setPaddingTop(float value) {
		if (paddingTop == value) return;
		paddingTop = value;
		invalidate();
	}
	
	public void setPaddingRight(float value) {
		if (paddingRight == value) return;
		paddingRight = value;
		invalidate();
	}
	
	public void setPaddingBottom(float value) {
		if (paddingBottom == value) return;
		paddingBottom = value;
		invalidate();
	}
	
	public void setStartPadding(float value) {
		// Start and end map to left and right, swapped when right-to-left is both supported and
		// active; the mapping is fixed at call time, so a later locale change does not move
		// padding already set.
		boolean rtl = supportsRtl && RsLocale.rtl;
		if (rtl) setPaddingRight(value);
		else setPaddingLeft(value);
	}
	
	public void setEndPadding(float value) {
		boolean rtl = supportsRtl && RsLocale.rtl;
		if (rtl) setPaddingLeft(value);
		else setPaddingRight(value);
	}
	
	public void setAllowsPress(boolean value) {
		if (interactive == value) return;
		interactive = value;
		setInteractive(value);
		invalidate();
	}
	
	public void setAlphaStyle(String value) {
		if (ObjectUtils.equal(alphaStyle, value)) return;
		alphaStyle = value;
		updateStyleCount(value);
	}
	
	public void setColorStyle(String value) {
		if (ObjectUtils.equal(colorStyle, value)) return;
		colorStyle = value;
		updateStyleCount(value);
	}
	
	private void updateStyleCount(String value) {
		// Setting a key non-null and then null returns the count to where it began; the listener
		// is added when the count reaches 1 and removed at 0. Off stage only the count changes,
		// and doStageAdded registers the listener later.
		styleCount += value == null ? -1 : 1;
		if (stage == null) return;
		
		Stage s = stage.getRenderer();
		if (styleCount == 1) s.frameEvent.addListener(frameListener);
		else if (styleCount == 0) s.frameEvent.removeListener(frameListener);
	}
	
	private void refreshAll() {
		applyIconStyle();
		applyLabelStyle();
	}
	
	private void applyIconStyle() {
		if (icon == null) return;
		if (stage == null) return;
		
		Stage s = stage.getRenderer();
		// An explicit icon colour or alpha takes priority, and style values fill in only where
		// those are unset; focus then forces white at full opacity.
		int clr = iconColor;
		float a = iconAlpha;
		if (colorStyle != null) {
			int styleColor = s.getColor(colorStyle);
			if (clr == -1 && styleColor != -1) clr = styleColor;
		}
		
		if (alphaStyle != null) {
			float styleAlpha = s.getAlpha(alphaStyle);
			if (Float.isNaN(a) && !Float.isNaN(styleAlpha)) a = styleAlpha;
		}
		
		if (myIsFocused) {
			clr = 0xffffff;
			a = 1.0f;
		}
		
		// -1 and NaN here mean nothing to apply, so the icon keeps its current values.
		if (clr != -1) icon.setColorLight(clr);
		if (!Float.isNaN(a)) icon.setAlpha(a);
	}
	
	private void applyLabelStyle() {
		if (label == null) return;
		if (stage == null) return;
		
		Stage s = stage.getRenderer();
		// The label has no explicit colour or alpha fallback: it takes the style values directly,
		// -1 or NaN leave it unchanged, and focus forces white at full opacity.
		int clr = s.getColor(colorStyle);
		float a = s.getAlpha(alphaStyle);
		
		if (myIsFocused) {
			clr = 0xffffff;
			a = 1.0f;
		}
		
		if (clr != -1) label.setColor(clr);
		if (!Float.isNaN(a)) label.setAlpha(a);
	}
	
	public void setUpSkin(DisplayObject value) {
		setUpFace(value);
	}
	
	public void setFocusSkin(DisplayObject value) {
		setFocusFace(value);
	}
	
	public void setSkin(DisplayObject value) {
		setUpFace(value);
	}
	
	public void setIcon(Texture value) {
		setIcon(new Image(value));
	}
	
	public void setAlphaProperty(String value) {
		setAlphaStyle(value);
	}
	
	public void setColorProperty(String value) {
		setColorStyle(value);
	}
	
	/**
	 * The label, made when missing.
	 */
	public rs.lib.text.TextField getTextField() {
		return getOrCreateLabel();
	}
	
	public void setAlphaKey(String value) {
		setAlphaStyle(value);
	}
	
	public void setColorKey(String value) {
		setColorStyle(value);
	}
	
	public void setGap(float value) {
		setIconSpacing(value);
	}
	
	/**
	 * The label's colour until the colour style, if any, gives another.
	 */
	public void setTextColor(int value) {
		getOrCreateLabel().setColor(value);
	}
	
	/**
	 * The label is made in the text field's font.
	 */
	public void setTextField(TextField value) {
		setLabel(new Label(value.textStyle));
	}
	
	public void setLabel(Label value) {
		if (label != null) removeChild(label);
		label = value;
		if (value != null) addChild(value);
		invalidateAll();
	}
	
	public void setSelection(SelectionModel value) {
		if (selection == value) return;
		if (selection != null) selection.onChange.removeListener(selectionListener);
		selection = value;
		if (value == null) return;
		selection.onChange.addListener(selectionListener);
		updateHighlight();
	}
	
	private void updateHighlight() {
		// Only a HighlightBox up face with a normal alpha other than zero is affected; NaN passes,
		// since it never equals zero.
		if (selection == null) return;
		if (!(upFace instanceof HighlightBox)) return;
		
		HighlightBox b = (HighlightBox)upFace;
		if (b.getNormalAlpha() == 0) return;
		
		int index = selection.getIndex();
		// Dense when an index is selected and the sixth world-transform entry plus the height
		// exceeds it: an entry of 10, a height of 30 and an index of 25 give 40 > 25.
		boolean dense = index != -1 && (myWorldTransform[5] + getHeight() > index);
		((HighlightBox)upFace).setDense(dense);
	}
}
