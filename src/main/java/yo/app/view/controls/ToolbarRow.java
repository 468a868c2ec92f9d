/*
 * Lays out a toolbar row made of a left and a right button, plus an optional background and title.
 * doLayout stretches the background over the row and places the buttons at full height from the
 * trailing edge inward. The title gets the span that remains up to the leading edge, and all
 * positions are mirrored in RTL. The button size is 50 density units, or 70 on large screens.
 */
package yo.app.view.controls;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.graphics.DisplayObject;
import rs.lib.gui.Button2;
import rs.lib.gui.Container;
import rs.lib.locale.RsLocale;
import rs.lib.text.FontStyle;
import rs.lib.ui2.DisplayUtil;
import yo.app.App;

public class ToolbarRow extends Container {
	private Container title;
	public Button2 leftButton;
	public Button2 rightButton;
	/**
	 * Kept in left-to-right order; layout walks it backward so the right button takes the trailing
	 * edge.
	 */
	public Button2[] buttons;
	private Button2 leftItem;
	public float edgeInset = 0;
	private DisplayObject background;
	public int buttonSize;
	public FontStyle labelFontStyle;

	public ToolbarRow(App app) {
		super();
		float density = app.getView().screen.stage.getRenderer().dpiScale;
		buttonSize = (int)(50 * density);
		if (AppUtils.isLargeScreen) {
			buttonSize = (int)(70 * density);
		}
		
		leftButton = new Button2();
		leftButton.name = "yo-transparent-button";
		addChild(leftButton);
		
		rightButton = new Button2();
		rightButton.name = "yo-transparent-button";
		addChild(rightButton);
		
		buttons = new Button2[2];
		buttons[0] = leftButton;
		buttons[1] = rightButton;
	}

	@Override
	protected void doInit() {
	}

	@Override
	protected void doLayout() {
		// Layout needs the renderer's dpi scale, so it does nothing until the row is on a stage.
		if (stage == null) return;
		boolean rtl = RsLocale.rtl;
		float density = stage.getRenderer().dpiScale;
		if (background != null) {
			background.setX(0);
			background.setY(0);
			DisplayUtil.setSize(background, getWidth(), getHeight());
		}
		
		float dx = rtl ? -1 : 1;
		int left = rtl ? (int)(getWidth() - edgeInset) : (int)Math.floor(edgeInset);
		if (leftItem != null && leftItem.isVisible()) {
			leftItem.validate();
			leftItem.setHeight(getHeight());
			leftItem.setX(left);
			leftItem.setY((float)Math.floor(getHeight()/2 - leftItem.getHeight()/2));
			leftItem.getWidth();
		}
		
		// right is the running edge. In LTR at width 400 with 50-wide buttons, the right button
		// goes at 350 and the left at 300, and the title spans 0 to 300; in RTL the buttons go at
		// 0 and 50 and the title starts at 100 with width 300.
		int right = rtl ? 0 : (int)getWidth();
		int leftEnd = rtl ? (int)getWidth() : 0;
		// The padding is 0 at any density, so adjacent buttons touch.
		int padding = (int)(0 * density);
		// buttons are placed from the trailing edge towards the title
		for(int i = 0, n = buttons.length; i < n; i++) {
			Button2 button = buttons[n - 1 - i];
			if (null == button || !button.isVisible()) continue;
			button.validate();
			button.setHeight(getHeight());
			if (!rtl) right -= button.getWidth();
			button.setX(right);
			if (rtl) right += button.getWidth();
			right -= dx * padding;
			button.setY(0);
		}

		if (title != null) {
			title.validate();
			title.setWidth(Math.abs(right - leftEnd));
			title.setHeight(getHeight());
			// The title is validated again after its size is set, before its height is read for
			// vertical centering.
			title.validate();
			title.setX(rtl ? right : leftEnd);
			title.setY((float)Math.floor(getHeight()/2 - title.getHeight()/2));
		}
	}
		
	@Override
	public void setInteractive(boolean isInteractive) {
		super.setInteractive(isInteractive);
		if (leftItem != null) leftItem.setInteractive(isInteractive);
		for(int i = 0, n = buttons.length; i < n; i++) {
			buttons[i].setInteractive(isInteractive);
		}
	}
	
	public void setBackground(DisplayObject value) {
		// A replaced background is removed; the new one goes in at index 0, so it draws beneath
		// the buttons and the title.
		if (background != null) {
			removeChild(background);
		}
		background = value;
		addChildAt(background , 0);
		invalidate();
	}

	public void setTitle(Container value) {
		// The title can be set only once; a second call logs an error and is ignored.
		if (title != null) {
			Log2.error("title is already added");
			return;
		}
		title = value;
		addChild(title);
		invalidate();
	}
}
