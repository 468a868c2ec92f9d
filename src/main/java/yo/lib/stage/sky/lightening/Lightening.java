package yo.lib.stage.sky.lightening;

import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Sprite;

/**
 * The flash of one thunderbolt: a picture of lightning.
 */
public class Lightening extends DisplayObjectContainer {
	private final Sprite myBody;

	public Lightening(Sprite body) {
		myBody = body;
		// The body becomes this container's child; getBody returns the same sprite.
		addChild(body);
	}

	public Sprite getBody() {
		return myBody;
	}
}
