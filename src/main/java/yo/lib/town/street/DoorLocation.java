package yo.lib.town.street;

import yo.lib.town.car.CarStreet;
import yo.lib.town.house.Door;

/**
 * The place in front of a house's door, on the street where people walk, where cars of carStreet
 * stop for it. The door is busy while someone goes through it.
 */
public class DoorLocation extends StreetLocation {
	public final Door door;
	public CarStreet carStreet;
	private boolean myIsBusy = false;

	public DoorLocation(StreetLife streetLife, Door door, String tag) {
		this.door = door;
	}

	public boolean isBusy() {
		return myIsBusy;
	}

	/**
	 * The caller turns it on and off around a passage; this class never checks it itself.
	 */
	public void setBusy(boolean value) {
		myIsBusy = value;
	}
}
