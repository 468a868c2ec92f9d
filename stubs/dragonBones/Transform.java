// Stand-in for the DragonBones skeletal animation runtime (dragonBones.*), which no registry
// serves: armatures of named bones built from the symbols of a sprite tree, whose slots the app
// shows, hides and colours; animations keep their state and time. It draws nothing.
package dragonBones;

/**
 * A bone's transform; the app sets its scale.
 */
public class Transform {
	public float scaleX = 1;
	public float scaleY = 1;
}
