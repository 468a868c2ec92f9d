// Stand-in for the DragonBones skeletal animation runtime (dragonBones.*), which no registry
// serves: armatures of named bones built from the symbols of a sprite tree, whose slots the app
// shows, hides and colours; animations keep their state and time. It draws nothing.
package dragonBones;

import java.util.HashMap;

import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;

/**
 * A figure of bones, each a child of its display.
 */
public class Armature {
	private final String myName;
	private final Container myDisplay;
	private final Animation myAnimation = new Animation();
	private final HashMap<String, Bone> myBones = new HashMap<String, Bone>();

	public Armature(String name, Container display) {
		myName = name;
		myDisplay = display;
		for (int i = 0; i < display.children.size(); i++) {
			DisplayObject child = display.children.get(i);
			myBones.put(child.name, new Bone(child));
		}
	}

	public String getName() {
		return myName;
	}

	public Object getDisplay() {
		return myDisplay;
	}

	/**
	 * Null when the armature has no bone of the name.
	 */
	public Bone findBone(String name) {
		return myBones.get(name);
	}

	public Animation getAnimation() {
		return myAnimation;
	}

	/**
	 * Moves the animation on by seconds and puts the bones' displays in their origins' scale.
	 */
	public void advanceTime(float seconds) {
		myAnimation.advanceTime(seconds);
		for (Bone bone : myBones.values()) {
			bone.update();
		}
	}
}
