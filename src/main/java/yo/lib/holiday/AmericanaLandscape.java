package yo.lib.holiday;

import rs.lib.Projector;

import yo.lib.landscape.LandView;
import yo.lib.landscape.NativeLandscape;

/**
 * The built-in landscape of an American street. Things standing on its lawn are seen in depth:
 * its view's projector puts the horizon at the manifest's 815 units, and things at the land's
 * bottom edge at their own size.
 */
public class AmericanaLandscape extends NativeLandscape {
	private static final float HORIZON = 815;
	private static final float HEIGHT = 1200;
	/**
	 * Depth, in meters, at which a thing on the ground is drawn at its own size.
	 */
	private static final float FOCAL_LENGTH = 10;
	public LandView mainView;

	@Override
	protected void doInit() {
		super.doInit();
		mainView = myView;
		float vs = getVectorScale();
		mainView.projector = new Projector(HORIZON * vs, (HEIGHT - HORIZON) * vs, FOCAL_LENGTH);
	}
}
