package yo.lib.town.man;

import rs.lib.graphics.Container;
import rs.lib.script.Script;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.town.street.StreetDoorLocation;
import yo.lib.town.street.StreetLife;

/**
 * A person of the street, seen through the street's projector: his figure (the body's armature)
 * is seen from the side when he walks left (1) or right (2), from the back when he walks to the
 * houses' doors (BACK) and from the front when he comes out to the street (FRONT). Scripts lead
 * him; he goes with the one that runs him.
 */
public class Man extends LandscapeActor {
	/**
	 * Beyond left (1) and right (2); the actor itself knows only those two.
	 */
	public static final int BACK = 3;
	public static final int FRONT = 4;
	/**
	 * How fast people walk, in m/s.
	 */
	private static final float WALK_SPEED = 1.4f;
	/**
	 * The figures' sprite-tree units to the metre.
	 */
	private static final float UNITS_PER_METER = 100;

	/**
	 * Whether he may be drawn bigger than his depth gives; riders may not.
	 */
	public boolean canBeBig = true;
	public int role = 0;
	public float age = 35;
	protected final StreetLife myStreetLife;
	/**
	 * With no body, randomise and setWalking do nothing.
	 */
	protected ManBody myBody;
	private Script myScript;
	private int myManDirection = 2;
	private boolean myIsBigThreat = false;

	public Man(StreetLife streetLife) {
		super(streetLife.getLandscape(), new Container());
		myStreetLife = streetLife;
		setMcDirection(2);
		setProjector(streetLife.projector);
		setZOrderUpdateEnabled(true);
	}

	public StreetLife getStreetLife() {
		return myStreetLife;
	}

	public ManBody getBody() {
		return myBody;
	}

	public void setBody(ManBody body) {
		myBody = body;
	}

	/**
	 * Dresses him for the weather and shows his figure for his direction.
	 */
	public void randomise() {
		if (myBody == null) return;
		myBody.randomise();
		myBody.selectArmature(getArmatureName());
	}

	/**
	 * How big his figure is for a grown-up's.
	 */
	public float getBodyScale() {
		return 1;
	}

	@Override
	public void setDirection(int value) {
		myManDirection = value;
		// BACK and FRONT reach the actor as 2.
		super.setDirection(value == 1 ? 1 : 2);
		// A sitting figure is kept as it is; with no figure yet, randomise picks one.
		if (myBody != null && myBody.getArmature() != null && !"Sit".equals(myBody.getArmature().getName())) {
			myBody.selectArmature(getArmatureName());
		}
	}

	@Override
	public int getDirection() {
		return myManDirection;
	}

	private String getArmatureName() {
		if (myManDirection == BACK) return "Back";
		if (myManDirection == FRONT) return "Front";
		return "Side";
	}

	/**
	 * His walking speed in depth: nearer when he faces FRONT, else away toward the doors.
	 */
	public void updateZSpeed() {
		// e.g. 1.4 m/s at 100 px per metre: 0.14 px per ms.
		float speed = WALK_SPEED / 1000 * myLandscape.pixelsPerMeter;
		zSpeed = myManDirection == FRONT ? -speed : speed;
	}

	/**
	 * His walking speed across the screen, px per ms, at his depth.
	 */
	public float getXSpeed() {
		// e.g. 1.4 / 1000 × 100 × 0.35 at scales of 1: 0.049 px per ms.
		return WALK_SPEED / 1000 * UNITS_PER_METER * ManBody.PICTURE_SCALE * getBodyScale() * myStreetLife.getVectorScale() * getZScale();
	}

	/**
	 * Walks, his figure moving its legs, or stands.
	 */
	public void setWalking(boolean value) {
		if (myBody == null) return;
		// The walk animation serves both ways; standing stops it.
		myBody.setAnimationName("walk");
		if (value) {
			myBody.startAnimation();
		} else {
			myBody.stopAnimation();
		}
		// The figure advances on ticks only while he walks.
		myBody.setPlay(value);
	}

	/**
	 * At the location, in front of its door.
	 */
	public void selectStreetLocation(StreetDoorLocation location) {
		setX(location.x);
		setZ(location.z);
	}

	/**
	 * Walking where the cars go, about to get into one.
	 */
	public void setBigThreat(boolean value) {
		myIsBigThreat = value;
	}

	/**
	 * Out of the house, seen; inside, not.
	 */
	public void setOutside(boolean value) {
		setVisible(value);
	}

	/**
	 * Leads him by the script, on the stage clock, in place of the one that led him.
	 */
	public void runScript(Script script) {
		// The old script is cancelled first, so two never lead him at once.
		if (myScript != null && myScript.isRunning()) myScript.cancel();
		myScript = script;
		script.setTicker(myLandscape.getStageModel().ticker);
		script.start();
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		if (myBody != null) myBody.tick(dt);
	}

	@Override
	protected void doDispose() {
		// A running script is cancelled so it no longer moves a disposed man.
		if (myScript != null && myScript.isRunning()) myScript.cancel();
		super.doDispose();
	}
}
