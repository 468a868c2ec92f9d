package yo.lib.town.man;

import rs.lib.script.Script;

import yo.lib.town.street.StreetDoorLocation;
import yo.lib.town.street.StreetLife;

/**
 * A man goes through a door: facing FRONT he comes out of it, from the door's depth to z2; facing
 * BACK he walks from where he is to the door and in, and is gone. The door opens for him and
 * closes behind him.
 */
public class DoorScript extends Script {
	/**
	 * Where he comes out to, or where he walks to the door from.
	 */
	public float z2 = Float.NaN;
	private final Man myMan;
	private final StreetDoorLocation myLocation;
	private boolean myIsEntering;

	public DoorScript(Man man, StreetDoorLocation location) {
		myMan = man;
		myLocation = location;
	}

	public Man getMan() {
		return myMan;
	}

	@Override
	protected void doStart() {
		// The direction at start decides: BACK goes in, any other comes out.
		myIsEntering = myMan.getDirection() == Man.BACK;
		if (!myIsEntering) {
			// Coming out: put at the location if not yet on the street, and shown.
			if (!myMan.getStreetLife().isChild(myMan)) myLocation.add(myMan);
			myMan.setOutside(true);
		}
		myLocation.door.open();
		// The depth speed follows the direction: FRONT walks to smaller z, toward z2.
		myMan.updateZSpeed();
		myMan.setWalking(true);
	}

	@Override
	protected void doCancel() {
		myLocation.door.close();
	}

	@Override
	protected void doTick(float dt) {
		float target = myIsEntering ? myLocation.z : z2;
		float z = myMan.getZ() + myMan.zSpeed * dt;
		// On the step that would reach or pass the target he stops exactly on it.
		if (myIsEntering ? z < target : z > target) {
			myMan.setZ(z);
			return;
		}
		myMan.setZ(target);
		myLocation.door.close();
		// Finished before dispose, since disposing a man cancels a running script, which would
		// close the door again.
		finish();
		if (!myIsEntering) return;
		myMan.setOutside(false);
		StreetLife life = myMan.getStreetLife();
		if (life.isChild(myMan)) life.removeActor(myMan);
		myMan.dispose();
	}
}
