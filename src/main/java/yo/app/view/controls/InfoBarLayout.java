/*
 * Positions a left icon, a text field and an optional right icon around the row's vertical center,
 * taking the button slot width from the ToolbarRow. In RTL mode, x runs into negative values from
 * the origin, so each element's left edge is set its own width further left.
 */
package yo.app.view.controls;

import rs.lib.graphics.Image;
import rs.lib.gui.Container;
import rs.lib.locale.RsLocale;
import rs.lib.text.TextField;

/**
 * Lays out a left icon, a text field and an optional right icon in one row, mirrored for RTL.
 */
public class InfoBarLayout extends Container {
	private final ToolbarRow settings;
	
	public Image leftIcon;
	public TextField textField;
	public Image rightIcon;

	public InfoBarLayout(ToolbarRow settings) {
		super(null);
		this.settings = settings;
	}

	@Override
	protected void doContentLayout() {
		boolean isRtl = RsLocale.rtl;
		float density = stage.getRenderer().density;
		float spacing = 8 * density;
		// Text width example: width 300, padding 16, right button 48, visible left icon 24 and
		// density 1 give 300 - 16 - 48 - 24 - 8 = 204.
		float w = getWidth() - paddingLeft;
		if(rightIcon != null) w -= settings.buttonSize;
		float textWidth = (leftIcon.isVisible()) ? w - leftIcon.getWidth() : w;
		textWidth -= spacing;
		textField.setMaxWidth(textWidth);
		float x = paddingLeft;
		if(isRtl) x = -paddingLeft;
		float y = getHeight()/2;
		if(isRtl) x -= leftIcon.getWidth();
		leftIcon.setX(x);
		leftIcon.setY(y - leftIcon.getHeight()/2);
		
		// In RTL the text is placed to the left of the icon by its measured text width plus
		// spacing, not by the max width.
		if(isRtl) x = x - (textField.getTextWidth() + spacing);
		else x += leftIcon.getWidth() + spacing;
		textField.setX(x);
		textField.setY(y - textField.getTextHeight()/2);
		
		if(rightIcon != null) {
			Image g = rightIcon;
			// Centers the right icon within the last buttonSize-wide slot of the row, mirrored to
			// the far negative side in RTL.
			float rx = getWidth() - settings.buttonSize/2 - g.getWidth()/2;
			if(isRtl) rx = -getWidth() + settings.buttonSize/2 - g.getWidth()/2;
			g.setX(rx);
			g.setY(y - g.getHeight()/2);
		}
	}
}
