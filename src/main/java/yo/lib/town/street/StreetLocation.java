package yo.lib.town.street;

import yo.lib.town.car.CarStreet;

/**
 * A place in the street: for a car, an end of a lane (anchor 1 where the lane comes in from off
 * screen, 2 where it leaves); for a walker, the point x across, at depth z of the road (NaN: the
 * walker keeps his own), such as past the edge of the screen.
 */
public class StreetLocation {
	/**
	 * Only the start anchor has a name; 2 marks where the lane leaves.
	 */
	public static final int ANCHOR_START = 1;

	public CarStreet.Lane lane;
	public int anchor = ANCHOR_START;
	public Road road;
	public float x = Float.NaN;
	public float z = Float.NaN;

	public StreetLocation() {
	}
}
