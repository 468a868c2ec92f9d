package rs.lib.gui;

import rs.lib.graphics.DisplayObject;
import rs.lib.ui2.Box;
import rs.lib.ui2.LayoutUtils;

/**
 * A control drawn over a skin, the default one or, while focused, the focused one; the skin and
 * the content, if any, take the control's size.
 */
public class SkinnedControl extends Component {
	protected DisplayObject myDefaultSkin;
	protected DisplayObject myFocusedSkin;
	protected DisplayObject mySkin;
	protected boolean myIsInvalidSkin = false;
	protected DisplayObject myContent;

	public SkinnedControl(DisplayObject content) {
		myContent = content;
		// The content is added at construction; the skin, added later, goes below it at index 0.
		if (content != null) addChild(content);
	}

	public void setDefaultSkin(DisplayObject value) {
		if (myDefaultSkin == value) return;
		myDefaultSkin = value;
		invalidateSkin();
	}

	public DisplayObject getDefaultSkin() {
		return myDefaultSkin;
	}

	public void setFocusedSkin(DisplayObject value) {
		if (myFocusedSkin == value) return;
		myFocusedSkin = value;
		invalidateSkin();
	}

	@Override
	public void setFocused(boolean value) {
		super.setFocused(value);
		// The skin is marked for a new pick even when the focus did not change.
		invalidateSkin();
	}

	public void invalidateSkin() {
		myIsInvalidSkin = true;
		invalidate();
	}

	/**
	 * The skin to show now.
	 */
	protected DisplayObject doPickSkin() {
		if (myIsFocused && myFocusedSkin != null) return myFocusedSkin;
		return myDefaultSkin;
	}

	/**
	 * The skin goes under everything else.
	 */
	protected void updateSkin() {
		myIsInvalidSkin = false;
		DisplayObject skin = doPickSkin();
		// For the same skin nothing is removed or added, so its place among the children stays.
		if (skin == mySkin) return;
		if (mySkin != null) removeChild(mySkin);
		mySkin = skin;
		if (skin != null) addChildAt(skin, 0);
	}

	@Override
	protected void doLayout() {
		if (myIsInvalidSkin) updateSkin();
		if (mySkin != null) LayoutUtils.fitTo(mySkin, getWidth(), getHeight());
		// Only a Box content is sized to the control; other content keeps its own size.
		if (myContent instanceof Box) LayoutUtils.fitTo(myContent, getWidth(), getHeight());
	}
}
