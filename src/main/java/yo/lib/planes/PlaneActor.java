package yo.lib.planes;

import rs.lib.actor.Actor;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Sprite;
import rs.lib.script.Script;
import rs.lib.texture.TextureAtlas;

import yo.lib.stage.landscape.LandscapePart;

/**
 * A plane of the airport, a part under one of PlanesPart's views: its picture, an actor, is the
 * symbol of its name in the planes atlas; a motion script moves it.
 */
public class PlaneActor extends LandscapePart {
	private final String mySymbol;
	private Script myMotion;

	public PlaneActor(String symbol) {
		super(symbol);
		mySymbol = symbol;
	}

	/**
	 * Null when the planes atlas is not there.
	 */
	@Override
	protected DisplayObject doCreateDob() {
		// The plane must sit two levels under a PlanesPart when its picture is made, or the cast
		// fails.
		TextureAtlas atlas = ((PlanesPart) getParent().getParent()).getPlaneTextures();
		if (atlas == null) return null;
		Actor actor = new Actor(new Sprite(atlas.getTexture(mySymbol)));
		// The actor points back to the plane it shows.
		actor.data = this;
		actor.autoSizeAndHitArea();
		return actor;
	}

	public Actor getActor() {
		return (Actor) getDob();
	}

	/**
	 * The jets fly at their own speed, the others faster.
	 */
	public boolean isFast() {
		// The test is by symbol prefix only, and case matters.
		return mySymbol.startsWith("Boing");
	}

	/**
	 * Moves the plane by the script, on the stage's clock.
	 */
	public void startMotion(Script motion) {
		myMotion = motion;
		// The ticker is set before start, so even the first tick comes from the stage's clock.
		motion.setTicker(getLandscape().getStageModel().ticker);
		motion.start();
	}

	@Override
	protected void doDispose() {
		// A running motion is cancelled first, so it stops moving a display object that is about
		// to be disposed.
		if (myMotion != null && myMotion.isRunning()) myMotion.cancel();
		if (myDob != null) myDob.dispose();
	}
}
