package yo.lib.ui;

import rs.lib.gui.Control;
import rs.lib.graphics.Image;

public class ArrowControl extends Control {
	private Image myImage;
	public ArrowControl(Image image) {
		myImage = image;
		// The control is a square as wide as the longer image side, so the rotated image stays
		// inside it at any angle.
		float s = Math.max(image.getWidth(), image.getHeight());
		setSize(s, s);
		// prepare image for rotation around center
		image.setPivotX((float)Math.floor(image.getWidth() / 2 / image.getScaleX()));
		image.setPivotY((float)Math.floor(image.getHeight() / 2 / image.getScaleY()));
		image.setX((float)Math.floor(s / 2));
		image.setY((float)Math.floor(s / 2));
		addChild(image);
	}
	
	public void setDirection(float rad) {
		// add half a turn to the given direction
		myImage.setRotation((float) (rad + Math.PI));
	}

	public Image getImage() {
		return myImage;
	}
}
