package yo.lib.town.car;

import rs.lib.Range;

import yo.lib.town.street.AbstractStreetSpawnController;
import yo.lib.town.street.StreetLife;

/**
 * The traffic: a car passes every 5 to 40 seconds from 6 to 24 h; its factory also makes the cars
 * that bring people home and take them away.
 */
public class CarsController extends AbstractStreetSpawnController {
	/**
	 * Wait between cars, in ms: 5 to 40 s.
	 */
	private static final Range DELAY_RANGE = new Range(5000, 40000);
	private final CarFactory myFactory;

	public CarsController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
		myFactory = new CarFactory(host);
	}

	public CarFactory getFactory() {
		return myFactory;
	}

	@Override
	protected boolean doCanSpawn() {
		float h = myHost.stageModel.moment.getLocalRealHour();
		// Strictly after 6 h: until then no car comes.
		return h > 6 && h < 24;
	}

	@Override
	protected int doProvideSaturateCount() {
		// One car is put on the street when it is filled at once.
		return 1;
	}

	@Override
	protected void doSpawn(boolean follow) {
		Car car = myFactory.randomise();
		car.randomiseLocation(follow);
		car.start();
	}
}
