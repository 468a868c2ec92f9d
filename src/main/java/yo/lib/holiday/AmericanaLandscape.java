package yo.lib.holiday;

import rs.lib.Projector;
import rs.lib.graphics.DisplayObject;

import yo.lib.landscape.LandView;
import yo.lib.landscape.NativeLandscape;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.sound.NatureSoundPart;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLife;

/**
 * The built-in landscape of an American street. Things standing on its lawn are seen in depth:
 * its view's projector puts the horizon at the manifest's 815 units, and things at the land's
 * bottom edge at their own size. Its street life walks the lawn's edge and drives the two lanes;
 * pumpkins lie on the lawn on Halloween, and on Easter, when the scene has its fun, two of the
 * hunt's eggs are hidden.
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
		// The horizon sits at 815 units, with the 385 units from it to the land's bottom at 1200,
		// both scaled to pixels.
		mainView.projector = new Projector(HORIZON * vs, (HEIGHT - HORIZON) * vs, FOCAL_LENGTH);
		StreetLife streetLife = new StreetLife("streetLife");
		Projector p = mainView.projector;
		streetLife.projector = p;
		// Screen rows become depths through the same projector, so walkers are drawn to the scale
		// of the picture.
		streetLife.street = new Street(0, 1200 * vs, p.screenYToZ(1078 * vs), p.screenYToZ(1110 * vs));
		// Each lane's depth goes with the int at the same index.
		streetLife.carStreet = new CarStreet(new float[] {p.screenYToZ(970 * vs), p.screenYToZ(1030 * vs)}, new int[] {1, 2});
		streetLife.ghostPoints = new LandscapePoint[] {new LandscapePoint(200, Float.NaN, 1150), new LandscapePoint(650, Float.NaN, 1170),
			new LandscapePoint(1050, Float.NaN, 1140)};
		mainView.add(streetLife);
		mainView.add(new PumpkinPart());
		// The eggs are hidden only on Easter, and only when the scene has its fun.
		if (getStageModel().getDay().isNotableDate(MomentDay.EASTER) && getStageModel().haveFun()) {
			// The eggs go into the view's pictures, the street's and the second line's.
			mainView.add(new EggHuntPart() {
				@Override
				protected DisplayObject doCreateDob() {
					return null;
				}
			});
		}
		mainView.add(new NatureSoundPart(NatureSoundPart.BIRDS | NatureSoundPart.CRICKETS | NatureSoundPart.DOG));
	}
}
