package rs.lib.gui;

import rs.lib.graphics.FilledRect;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.TextField;
import rs.lib.graphics.TextStyle;
import rs.lib.ui2.DisplayUtil;

/**
 * A note shown by a control, with a pointer toward it; the theme gives its pointer, font and colour.
 * Its text is white on a box of its colour, under the target's bounds (in its parent's space), or
 * over them where there is no room below, kept inside the stage.
 */
public class Tooltip extends Control {
	private final FilledRect myBackground = new FilledRect();
	private final TextField myText = new TextField(new TextStyle());
	private TooltipPointer myPointer;
	private Rectangle myTargetBounds;
	private int myColor = 0x000000;

	public Tooltip() {
		addChild(myBackground);
		myText.setColor(0xffffff);
		addChild(myText);
	}

	public void setPointer(TooltipPointer value) {
		if (myPointer != null) removeChild(myPointer);
		myPointer = value;
		if (value != null) {
			// The pointer takes the current colour, so pointer and box match whichever is set
			// first.
			value.setColor(myColor);
			addChild(value);
		}
		invalidate();
	}

	public void setFontStyle(TextStyle value) {
		myText.setFontStyle(value);
		invalidate();
	}

	public void setText(String value) {
		myText.setText(value);
		invalidate();
	}

	public void setMaxWidth(float value) {
		myText.setMaxWidth(value);
		invalidate();
	}

	/**
	 * The colour of the box and the pointer.
	 */
	@Override
	public void setColor(int value) {
		myColor = value;
		myBackground.setColor(value);
		if (myPointer != null) myPointer.setColor(value);
	}

	public void setTargetBounds(Rectangle value) {
		myTargetBounds = value;
		invalidate();
	}

	@Override
	protected void doLayout() {
		// Off a stage nothing is measured or placed, since the padding and the limits come from
		// the stage.
		if (stage == null) return;
		// 8 dp of padding on each side: at a dpiScale of 2, text 100 wide gives a box 132 wide.
		float padding = 8 * stage.getRenderer().dpiScale;
		float width = myText.getTextWidth() + 2 * padding;
		float height = myText.getTextHeight() + 2 * padding;
		setSizeInternal(width, height, false);
		myText.setX(padding);
		myText.setY(padding);
		myBackground.setSize(width, height);
		if (myTargetBounds == null) return;

		float pointerHeight = myPointer == null ? 0 : DisplayUtil.getHeight(myPointer);
		float pointerWidth = myPointer == null ? 0 : DisplayUtil.getWidth(myPointer);
		Rectangle target = myTargetBounds;
		float centerX = target.x + target.width / 2;
		// Centred on the target, then clamped at the stage's right edge and then at its left, so a
		// box wider than the stage starts at 0.
		float x = Math.max(0, Math.min(stage.getWidth() - width, centerX - width / 2));
		// Below only when the pointer and the box fit under the target; otherwise the box goes
		// above, and above is not checked.
		boolean below = target.y + target.height + pointerHeight + height <= stage.getHeight();
		float y = below ? target.y + target.height + pointerHeight : target.y - pointerHeight - height;
		setX((float)Math.floor(x));
		setY((float)Math.floor(y));
		if (myPointer == null) return;
		// the pointer's tip toward the target: up from the box's top, or down from its bottom
		myPointer.setX((float)Math.floor(Math.max(0, Math.min(width - pointerWidth, centerX - x - pointerWidth / 2))));
		// With scaleY -1 the pointer draws upward from its y, so a y of height + pointerHeight
		// puts it just below the box.
		myPointer.setScaleY(below ? 1 : -1);
		myPointer.setY(below ? -pointerHeight : height + pointerHeight);
	}
}
