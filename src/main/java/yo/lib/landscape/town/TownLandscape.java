package yo.lib.landscape.town;

import rs.lib.Projector;

import yo.lib.effects.halloween.HalloweenPumpkinPart;
import yo.lib.landscape.NativeLandscape;
import yo.lib.sound.NatureSoundPart;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.stage.landscape.parts.garland.GarlandPart;
import yo.lib.town.car.CarStreet;
import yo.lib.town.house.SimpleHousePart;
import yo.lib.town.street.Street;
import yo.lib.town.street.StreetLife;

/**
 * The built-in landscape of the town, with a New Year garland across its street. Three houses
 * stand behind the pavement, where people come out of their doors; cars and motorbikes drive the
 * two lanes of the street in front, seen in depth through the projector, which draws things at
 * their own size 805 units away. A pumpkin sits by the first door on Halloween.
 */
public class TownLandscape extends NativeLandscape {
	/**
	 * The picture's y of the pavement's far edge, at the doors, and near edge, and of the lanes.
	 */
	private static final float PAVEMENT_Y1 = 852;
	private static final float PAVEMENT_Y2 = 876;
	private static final float[] LANE_Y = new float[] {930, 1000};

	@Override
	protected void doInit() {
		super.doInit();
		float vs = getVectorScale();
		// That is 35 pixels to a meter at vector scale 1.
		pixelsPerMeter = 35 * vs;
		// Each house finds its picture in the view by this name.
		myView.add(new SimpleHousePart("house1", 25));
		myView.add(new SimpleHousePart("house2", 25));
		myView.add(new SimpleHousePart("house3", 25));
		StreetLife streetLife = new StreetLife("streetLife");
		// The projector is built in vs-scaled pixels, like the rows passed to screenYToZ, so
		// depths match the picture.
		Projector projector = new Projector(420 * vs, 480 * vs, 805 * vs);
		streetLife.projector = projector;
		// The two depths are the pavement's far and near edges.
		streetLife.street = new Street(0, 1200 * vs, projector.screenYToZ(PAVEMENT_Y1 * vs), projector.screenYToZ(PAVEMENT_Y2 * vs));
		// Each lane's depth goes with the int at the same index.
		streetLife.carStreet = new CarStreet(new float[] {projector.screenYToZ(LANE_Y[0] * vs), projector.screenYToZ(LANE_Y[1] * vs)}, new int[] {1, 2});
		streetLife.ghostPoints = new LandscapePoint[] {new LandscapePoint(150, Float.NaN, 1100), new LandscapePoint(420, Float.NaN, 1140),
			new LandscapePoint(700, Float.NaN, 1080), new LandscapePoint(980, Float.NaN, 1150), new LandscapePoint(1120, Float.NaN, 1090)};
		myView.add(streetLife);
		myView.add(new GarlandPart("garland_mc"));
		HalloweenPumpkinPart pumpkin = new HalloweenPumpkinPart(25);
		// These are unscaled units; 852 is PAVEMENT_Y1, the pavement's far edge at the doors.
		pumpkin.x = 290;
		pumpkin.y = 852;
		pumpkin.identityScale = 0.5f;
		pumpkin.scaleRadiusPercent = 0.1f;
		myView.add(pumpkin);
		myView.add(new NatureSoundPart(NatureSoundPart.BIRDS | NatureSoundPart.CRICKETS | NatureSoundPart.DOG));
	}
}
