/*
 * Runs one person's trip between a street door and a car. For HOME, a car is spawned at once. When
 * it stops at the door, the man appears beside it and walks back to the door, a door script takes
 * him in, and after a random delay the car starts and the script finishes. For AWAY, random
 * countdowns make the man leave through the door and spawn a car. Whichever of the two becomes
 * ready second starts boarding. The man walks to the car and is disposed there, and the car then
 * leaves after a delay. Detaching the street life cancels the whole script.
 */
package yo.lib.town.man;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.town.car.Car;
import yo.lib.town.street.StreetDoorLocation;
import yo.lib.town.street.StreetDoorScript;
import yo.lib.town.street.StreetLife;
import yo.lib.town.street.StreetLocation;

public class CarRideToDoorScript extends Script {

	/**
	 * Values for myWhere.
	 */
	public static final int HOME = 1;
	public static final int AWAY = 2;

	/**
	 * Values for myState. It holds 0 until doStart sets IDLE.
	 */
	public static final int IDLE = 1;
	public static final int BOARDING = 2;
	public static final int CABIN = 3;
	public static final int CAR_WAIT_TO_START = 4;

	private Man myMan;
	/**
	 * Endpoints for boarding interpolation: set 1 is the door side and set 2 the car side. Y2 is
	 * 20 vector units, and scale 2 is 70% of the man's scale.
	 */
	private float myBoardingY1, myBoardingScale1, myBoardingZ1;
	private float myBoardingY2, myBoardingScale2, myBoardingZ2;
	private StreetDoorLocation myDoorLocation;
	private StreetLife myStreetLife;
	private int myWhere = HOME;
	private int myState = 0;
	/**
	 * Countdowns in milliseconds, decremented in doTick while IDLE. Each one fires once when it
	 * drops to 0 or below, and a value of 0 means inactive.
	 */
	private float myManExitDelayMs;
	private float myCarSpawnDelayMs;
	/**
	 * Used only for AWAY, where boarding waits until both flags are true.
	 */
	private boolean myIsManReadyForBoarding = false;
	private boolean myIsCarReadyForBoarding = false;
	private float myNextDoorTryDelayMs;
	private Car myCar;
	private float myCarTakeoffDelay;

	public CarRideToDoorScript(Man man, StreetDoorLocation doorLocation, int where) {
		myMan = man;
		myDoorLocation = doorLocation;
		myWhere = where;
		myStreetLife = myMan.getStreetLife();
	}

	@Override
	protected void doStart() {
		// Removed again in doFinish.
		myStreetLife.onDetach.add(onStreetLifeDetach);
		float vs = myMan.getLandscape().getVectorScale();
		myState = IDLE;
		myBoardingY1 = 0;
		myBoardingY2 = vs * 20;
		myBoardingScale2 = myMan.getScale() * 0.7f;
		if (myWhere == HOME) {
			spawnCar();
		} else {
			// Each delay is random between 0 and 1000 ms.
			myManExitDelayMs = (float) (1 * Math.random() * 1000);
			myCarSpawnDelayMs = (float) (1 * Math.random() * 1000);
		}
	}

	@Override
	protected void doFinish() {
		myStreetLife.onDetach.remove(onStreetLifeDetach);
		if (myCar != null) {
			myCar.onPoiStop.remove(onCarPoiStop);
			myCar = null;
		}

		// Disposes a man still owned here. The HOME door finish and the cabin entry both null
		// myMan first, so this is skipped for them.
		if (myMan != null) {
			if (myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().removeActor(myMan); 
			myMan.dispose();
			myMan = null;
		}

	}

	private void tryDoor() {
		if (!myDoorLocation.isBusy()) {
			startDoorScript();
		} else {
			// A busy door is retried after 5000 ms through the IDLE countdown.
			myNextDoorTryDelayMs = 1000 * 5;
		}
	}

	private void startDoorScript() {
		StreetDoorScript s = new StreetDoorScript(myDoorLocation, myMan);
		if (myWhere == HOME) {
			myMan.setDirection(Man.BACK);
			s.doorScript.z2 = myMan.getZ();
			s.onFinishSignal.add(onDoorScriptFinish);
			runSubScript(s);
		} else {
			myMan.selectStreetLocation(myDoorLocation);
			myMan.setDirection(Man.FRONT);
			// For AWAY, the door script ends the man one unit before the road's z1, which is where
			// startAwayBoarding begins.
			s.doorScript.z2 = myDoorLocation.road.z1 - 1;
			s.onFinishSignal.add(onDoorScriptFinish);
			runSubScript(s);
		}
	}

	private void validateBoarding() {
		// Whichever of the door finish and the car stop arrives second starts boarding.
		if (myIsManReadyForBoarding && myIsCarReadyForBoarding) startAwayBoarding();
	}

	private void startHomeBoarding() {
		myState = BOARDING;
		myBoardingScale1 = myMan.getScale();
		myBoardingZ1 = myDoorLocation.road.z1 - 1;
		// The car side of the walk lies 0.1 past the car's own z.
		myBoardingZ2 = myCar.getZ() + 0.1f;
		myMan.updateZSpeed();
		myMan.setX(myDoorLocation.x);
		// The man starts at the car end of the walk, so k is 1 and he appears lowered and at 70%
		// scale.
		myMan.setZ(myBoardingZ2);
		myMan.setY(myBoardingY2);
		myMan.setScale(myBoardingScale2);
		myMan.setDirection(Man.BACK);
		myMan.getBody().selectArmature("Back");
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		if (!myMan.getStreetLife().isChild(myMan)) myMan.getStreetLife().addActor(myMan);
	}

	private void startAwayBoarding() {
		myState = BOARDING;
		// AWAY boarding starts from wherever the door script left the man.
		myBoardingZ1 = myMan.getZ();
		myBoardingZ2 = myCar.getZ() + 0.1f;
		myMan.getBody().setAnimationName("walk");
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(true);
		myMan.setBigThreat(true);
		myBoardingScale1 = myMan.getScale();
	}

	private void spawnCar() {
		Car car = myMan.getStreetLife().getCarsController().getFactory().randomise();
		myCar = car;
		StreetLocation location = new StreetLocation();
		// The car enters on the first lane of the door's car street with the door as its point of
		// interest. Its stop event drives the boarding.
		location.lane = myDoorLocation.carStreet.lanes[0];
		location.anchor = 1;
		car.setStreetLocation(location);
		car.setPoi(myDoorLocation);
		car.onPoiStop.add(onCarPoiStop);
		car.start();
	}


	@Override
	protected void doTick(float dt) {
		// Each of the three countdowns runs on its own, and the return skips the other states.
		if (myState == IDLE) {
			if (myManExitDelayMs > 0) {
				myManExitDelayMs -= dt;
				if (myManExitDelayMs <= 0) {
					tryDoor();
				}
			}
			if (myCarSpawnDelayMs > 0) {
				myCarSpawnDelayMs -= dt;
				if (myCarSpawnDelayMs <= 0) {
					spawnCar();
				}
			}
			if (myNextDoorTryDelayMs > 0) {
				myNextDoorTryDelayMs -= dt;
				if (myNextDoorTryDelayMs <= 0) {
					tryDoor();
				}
			}
			return;
		} else
			if (myState == BOARDING) {
				// z moves by zSpeed times dt. BACK ends at Z1, the door (HOME), and FRONT ends at
				// Z2, the car (AWAY).
				float dZ = dt*myMan.zSpeed;
				float z2 = myMan.getZ() + dZ;

				if (myMan.getDirection() == Man.BACK) {
					if (z2 >= myBoardingZ1) {
						z2 = myBoardingZ1;

						myState = IDLE;
						tryDoor();
					}
				} else
					if (myMan.getDirection() == Man.FRONT) {
						if (z2 <= myBoardingZ2) {
							z2 = myBoardingZ2;
							myState = CABIN;
							myMan.getBody().stopAnimation();

							handleCabinEnter();
							return;
						}
					}

				// k is the fraction from door to car and is taken from z before the step. For
				// example, with Z1 = 10, Z2 = 5 and z = 7.5, k = 0.5, so y and scale sit halfway
				// between their two ends.
				float k = (myMan.getZ() - myBoardingZ1) / (myBoardingZ2 - myBoardingZ1);
				float y = myBoardingY1 + (myBoardingY2-myBoardingY1)*k;
				myMan.setY(y);

				float s = myBoardingScale1 + (myBoardingScale2 - myBoardingScale1)*k;
				myMan.setScale(s);

				myMan.setZ(z2);
			}

		// Reached on the tick after the state changes, because IDLE and the cabin entry both
		// return first.
		if (myState == CAR_WAIT_TO_START) {
			myCarTakeoffDelay -= dt;
			if (myCarTakeoffDelay <= 0) {
				myState = IDLE;
				// The car may have been disposed during the wait, and the script finishes either
				// way.
				if (!myCar.isDisposed()) myCar.start();
				finish();
			}
		}

	}

	private void handleCabinEnter() {
		// The man must still be on the street; he is removed and disposed here, and nulled so that
		// doFinish skips him.
		if (!myMan.getStreetLife().isChild(myMan)) throw new RuntimeException("Man doesn't belong to StreetLife");
		myMan.getStreetLife().removeActor(myMan); 
		myMan.dispose();
		myMan = null;
		myState = CAR_WAIT_TO_START;
		myCarTakeoffDelay = randomiseCarTakeoffDelay(); 
	}

	private float randomiseCarTakeoffDelay() {
		// From 500 to 2500 ms.
		return (float) ((0.5 + 2 * Math.random())*1000);
	}

	private EventListener onStreetLifeDetach = new EventListener() {
		@Override
		public void onEvent(Event event) {
			cancel();
		}
	};

	private EventListener onDoorScriptFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			StreetDoorScript s = (StreetDoorScript)((Script.ScriptFinishEvent)event).script;
			// A cancelled door script does not advance the ride.
			if (s.isCancelled()) return;
			if (myWhere == HOME) {
				myState = CAR_WAIT_TO_START;
				myCarTakeoffDelay = randomiseCarTakeoffDelay(); 
				// Dropping the reference means doFinish neither removes nor disposes the man who
				// went through the door.
				myMan = null;
			} else {
				myIsManReadyForBoarding = true;
				validateBoarding();
			}
		}
	};

	private EventListener onCarPoiStop = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (myWhere == HOME) {
				startHomeBoarding();
			} else {
				myIsCarReadyForBoarding = true;
				validateBoarding();
			}

		}
	};


}
