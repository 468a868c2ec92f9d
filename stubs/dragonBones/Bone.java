// Stand-in for the DragonBones skeletal animation runtime (dragonBones.*), which no registry
// serves: armatures of named bones built from the symbols of a sprite tree, whose slots the app
// shows, hides and colours; animations keep their state and time. It draws nothing.
package dragonBones;

import rs.lib.graphics.DisplayObject;

/**
 * A bone: its display, and its origin, the transform it rests in, which shows at the armature's
 * next advanceTime.
 */
public class Bone {
	private final DisplayObject myDisplay;
	private final Transform myOrigin = new Transform();

	Bone(DisplayObject display) {
		myDisplay = display;
	}

	public Transform getOrigin() {
		return myOrigin;
	}

	public Object getDisplay() {
		return myDisplay;
	}

	public void setVisible(boolean value) {
		myDisplay.setVisible(value);
	}

	void update() {
		myDisplay.setScaleX(myOrigin.scaleX);
		myDisplay.setScaleY(myOrigin.scaleY);
	}
}
