package yo.lib.town.man;

import java.util.ArrayList;

import rs.lib.script.Script;

import yo.lib.town.street.StreetDoorLocation;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

/**
 * A man walks a route of the street: out of its first place if that is a door, then along the
 * street to each place in turn; at the last he goes in if it is a door, else, past the edge of
 * the screen, he is gone.
 */
public class ManRouteScript extends Script {
	private final Man myMan;
	private final ArrayList<StreetLocation> myRoute;
	private int myIndex = 0;
	private boolean myIsWalking = false;

	private final FinishListener onOut = new FinishListener() {
		@Override
		public void onEvent(Script script) {
			walkToNext();
		}
	};

	private final FinishListener onIn = new FinishListener() {
		@Override
		public void onEvent(Script script) {
			finish();
		}
	};

	public ManRouteScript(Man man, ArrayList<StreetLocation> route) {
		myMan = man;
		myRoute = route;
	}

	@Override
	protected void doStart() {
		// Reset so that a restarted script walks from the route's start again.
		myIndex = 0;
		StreetLocation start = myRoute.get(0);
		if (start instanceof StreetDoorLocation) {
			myMan.setDirection(Man.FRONT);
			// He faces the viewer while coming out, then walks on once the exit script ends.
			runSubScript(((StreetDoorLocation) start).createExitScript(myMan, Float.NaN), onOut);
			return;
		}
		walkToNext();
	}

	private void walkToNext() {
		// Whether he came out of a door or stands at the start, the first target is the second
		// place.
		myIndex++;
		// A route of a single place ends here at once.
		if (myIndex >= myRoute.size()) {
			leave();
			return;
		}
		// 1 when the target lies left of him, else 2.
		myMan.setDirection(myRoute.get(myIndex).x < myMan.getX() ? 1 : 2);
		myMan.setWalking(true);
		myIsWalking = true;
	}

	@Override
	protected void doTick(float dt) {
		if (!myIsWalking) return;
		StreetLocation target = myRoute.get(myIndex);
		float dx = target.x - myMan.getX();
		float step = myMan.getXSpeed() * dt;
		// Within one step of the target he snaps onto it, so he never overshoots.
		if (Math.abs(dx) > step) {
			myMan.setX(myMan.getX() + Math.signum(dx) * step);
			return;
		}
		myMan.setX(target.x);
		myIsWalking = false;
		// Only the last place is entered or left past; doors along the way are walked by.
		if (myIndex < myRoute.size() - 1) {
			walkToNext();
		} else if (target instanceof StreetDoorLocation) {
			runSubScript(((StreetDoorLocation) target).createEnterScript(myMan), onIn);
		} else {
			leave();
		}
	}

	/**
	 * Past the edge: off the street.
	 */
	private void leave() {
		finish();
		StreetLife life = myMan.getStreetLife();
		// He is taken off the street only while it still holds him, and disposed either way.
		if (life.isChild(myMan)) life.removeActor(myMan);
		myMan.dispose();
	}
}
