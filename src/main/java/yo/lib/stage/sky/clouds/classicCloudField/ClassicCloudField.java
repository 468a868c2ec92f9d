package yo.lib.stage.sky.clouds.classicCloudField;

import rs.lib.graphics.DisplayObjectContainer;

/**
 * The field of cumulus clouds that drift over the sky, with the surprise clouds among them.
 */
public class ClassicCloudField extends DisplayObjectContainer {
	private final AmelieClouds myAmelieClouds = new AmelieClouds();
	private boolean myIsPlay = false;

	public ClassicCloudField() {
		// A child of the field, so the surprise clouds show and move with it.
		addChild(myAmelieClouds);
	}

	public AmelieClouds getAmelieClouds() {
		return myAmelieClouds;
	}

	public void setPlay(boolean value) {
		// Only records the flag, which isPlay reports.
		myIsPlay = value;
	}

	public boolean isPlay() {
		return myIsPlay;
	}
}
