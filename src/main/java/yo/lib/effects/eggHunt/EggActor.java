package yo.lib.effects.eggHunt;

import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.graphics.TouchEvent;
import rs.lib.ui2.DisplayUtil;
import rs.lib.ui2.TapDetector;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;

/**
 * A hidden egg in a landscape, the EasterEgg of the landscapes' shared sprite tree; a tap finds
 * it, and a found egg is not seen.
 */
public class EggActor extends LandscapeActor {
	public final Egg egg;
	private final TapDetector myTapDetector = new TapDetector();

	private final TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent e) {
			// Found stays on the model, so an actor made again for this egg starts hidden.
			egg.found = true;
			setVisible(false);
		}
	};

	public EggActor(Egg egg, Landscape landscape) {
		super(landscape, landscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree().createSprite("EasterEgg"));
		this.egg = egg;
		// An egg already found is never shown again.
		setVisible(!egg.found);
		setInteractive(true);
		myTapDetector.attach(this, onTap);
	}

	/**
	 * At the point (x, y) of the landscape's land, in its vector units, seen in the container.
	 */
	public void setLandscapeVectorCoordinates(DisplayObjectContainer container, float x, float y) {
		// Vector units are scaled to the land's pixels, then taken through global space into the
		// container's own coordinates.
		float vs = myLandscape.getVectorScale();
		Point2 point = DisplayUtil.localToGlobal(myLandscape.getLand().getContentContainer(), new Point2(x * vs, y * vs));
		DisplayUtil.globalToLocal(container, point);
		setX(point.x);
		setY(point.y);
	}

	@Override
	protected void doDispose() {
		// The detector is detached before disposal so a tap no longer reaches this actor.
		myTapDetector.detach();
		super.doDispose();
	}
}
