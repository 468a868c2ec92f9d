package yo.lib.ui.timeBar;

import rs.lib.graphics.DisplayObject;
import rs.lib.gui.SkinnedControl;

/**
 * The mark of the time shown on the time bar: one picture for live time, another for a time the
 * user moved to, each with a focused form; the theme gives them.
 */
public class TimeBarCursor extends SkinnedControl {
	private DisplayObject myLiveSkin;
	private DisplayObject myCurrentSkin;
	private DisplayObject myLiveFocusedSkin;
	private DisplayObject myCurrentFocusedSkin;
	private boolean myIsLive = true;

	public TimeBarCursor() {
		super(null);
	}

	public void setLiveSkin(DisplayObject value) {
		myLiveSkin = value;
		invalidateSkin();
	}

	public void setCurrentSkin(DisplayObject value) {
		myCurrentSkin = value;
		invalidateSkin();
	}

	public void setLiveFocusedSkin(DisplayObject value) {
		myLiveFocusedSkin = value;
		invalidateSkin();
	}

	public void setCurrentFocusedSkin(DisplayObject value) {
		myCurrentFocusedSkin = value;
		invalidateSkin();
	}

	public void setLive(boolean value) {
		// An unchanged state costs no skin update.
		if (myIsLive == value) return;
		myIsLive = value;
		invalidateSkin();
	}

	/**
	 * The focused form where there is one.
	 */
	@Override
	protected DisplayObject doPickSkin() {
		// Without a focused form, a focused cursor keeps the unfocused picture of the same state.
		DisplayObject focused = myIsLive ? myLiveFocusedSkin : myCurrentFocusedSkin;
		if (myIsFocused && focused != null) return focused;
		return myIsLive ? myLiveSkin : myCurrentSkin;
	}

	/**
	 * Of its picture's size.
	 */
	@Override
	protected void doLayout() {
		// The skin is picked before it is measured, so the size is that of the picture shown;
		// without a skin the size stays as it was.
		if (myIsInvalidSkin) updateSkin();
		if (mySkin != null) setSizeInternal(mySkin.getWidth(), mySkin.getHeight(), false);
	}
}
