package yo.lib.town.car;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.util.RandomUtil;

import yo.lib.town.Vehicle;
import yo.lib.town.street.StreetDoorLocation;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

/**
 * A car of the street. Given a point of interest, a door, it slows down to stop in front of it
 * and tells onPoiStop; start() sends it on its way again.
 */
public class Car extends Vehicle {
	public EventDispatcher onPoiStop = new EventDispatcher();
	private StreetDoorLocation myPoi;

	public Car(StreetLife host) {
		super(host, "CarSymbol", 0.35f);
		setIdentityWidth(420);
		setSpeedRange(0.08f, 0.16f);
		addHeadlight(200, -60);
		setGroundLightPoint(280, 10);
	}

	@Override
	public void randomise() {
		super.randomise();
		// A colour given before stays; only -1 draws one.
		if (myColor == -1) myColor = RandomUtil.pick(CarColor.BUG);
	}

	/**
	 * On the location's lane, at the end its anchor names.
	 */
	public void setStreetLocation(StreetLocation location) {
		setDirection(location.lane.direction);
		setZ(location.lane.z);
		// ANCHOR_START puts it off screen where it comes in; any other anchor, just past where it
		// leaves.
		setX(location.anchor == StreetLocation.ANCHOR_START ? getEntryX() : getExitX());
	}

	public void setPoi(StreetDoorLocation poi) {
		myPoi = poi;
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		if (myState != DRIVING) return;
		if (myPoi == null) {
			tickSpeed(dt, myPreferredSpeed, myPreferredAcceleration);
			tickMotion(dt);
			return;
		}
		// Distance still to go, positive while the door is ahead whichever way the car drives.
		float distance = (myPoi.x - getX()) * (getDirection() == 1 ? -1 : 1);
		// Slow enough to stop at the door, but never to a crawl before it.
		float braking = (float) Math.sqrt(2 * myPreferredAcceleration * Math.max(0, distance));
		// e.g. acceleration 0.0001 and 200 px to go give 0.2 px per ms; the floor, 0.01 px per ms
		// at scale 1, keeps it moving until it arrives.
		tickSpeed(dt, Math.max(Math.min(myPreferredSpeed, braking), 0.01f * myHost.getVectorScale()), myPreferredAcceleration);
		// On the step that would reach or pass the door it stops exactly at it.
		if (xSpeed * dt < distance) {
			tickMotion(dt);
			return;
		}
		setX(myPoi.x);
		xSpeed = 0;
		// The point is cleared so start() sends it on as plain traffic.
		myPoi = null;
		myState = STOPPED;
		// Dispatched after the state is set, so a listener may call start() at once.
		onPoiStop.dispatch(new Event("poiStop"));
	}
}
