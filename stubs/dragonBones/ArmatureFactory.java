// Stand-in for the DragonBones skeletal animation runtime (dragonBones.*), which no registry
// serves: armatures of named bones built from the symbols of a sprite tree, whose slots the app
// shows, hides and colours; animations keep their state and time. It draws nothing.
package dragonBones;

import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.texture.SpriteTree;

/**
 * Builds armatures from the symbols of a sprite tree: the symbol of the armature's name holds one
 * child per bone, the bone's display, whose children are its slots.
 */
public class ArmatureFactory {
	private final SpriteTree mySource;

	public ArmatureFactory(SpriteTree source) {
		mySource = source;
	}

	/**
	 * A new armature, null when the tree has no such symbol.
	 */
	public Armature buildArmature(String name) {
		DisplayObject display = mySource.createDisplayObject(name);
		if (!(display instanceof Container)) return null;
		return new Armature(name, (Container) display);
	}
}
