package yo.lib.town.car;

import yo.lib.town.street.StreetLife;

/**
 * Makes the cars of a street.
 */
public class CarFactory {
	private final StreetLife myHost;

	public CarFactory(StreetLife host) {
		myHost = host;
	}

	/**
	 * A car of random colour and speed, at that speed, not yet on the street.
	 */
	public Car randomise() {
		Car car = new Car(myHost);
		car.randomise();
		// It starts at its preferred speed, so it needs no run-up.
		car.xSpeed = car.getPreferredSpeed();
		return car;
	}
}
