// Stand-in for the DragonBones skeletal animation runtime (dragonBones.*), which no registry
// serves: armatures of named bones built from the symbols of a sprite tree, whose slots the app
// shows, hides and colours; animations keep their state and time. It draws nothing.
package dragonBones;

/**
 * The animation of an armature: which one is on, whether it plays, and how far it has gone.
 */
public class Animation {
	private String myName;
	private boolean myIsPlaying = false;
	private float myTime = 0;

	public void gotoAndPlay(String name) {
		if (!name.equals(myName)) myTime = 0;
		myName = name;
		myIsPlaying = true;
	}

	public void gotoAndStop(String name) {
		myName = name;
		myTime = 0;
		myIsPlaying = false;
	}

	public void stop() {
		myIsPlaying = false;
	}

	void advanceTime(float seconds) {
		if (myIsPlaying) myTime += seconds;
	}
}
