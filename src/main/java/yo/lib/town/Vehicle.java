package yo.lib.town;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.TouchEvent;
import rs.lib.sound.SoundPool;
import rs.lib.ui2.TapDetector;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.car.CarStreet;
import yo.lib.town.street.StreetLife;

/**
 * A vehicle of the street: its symbol from the street's sprite tree, drawn at the picture scale,
 * on a lane of the car street at the lane's depth. It drives at its speed (px per ms, xSpeed)
 * toward the side of its direction and is gone past the screen's edge. Its headlights and the
 * light they throw on the road show in the dark; a tap honks a vehicle that has honk sounds (the
 * motorbikes; a car has none).
 */
public class Vehicle extends LandscapeActor {
	/**
	 * States for myState; the initial 0 is neither, the vehicle not yet started.
	 */
	public static final int DRIVING = 1;
	public static final int STOPPED = 2;

	public String[] honkSoundNames;
	protected StreetLife myHost;
	/**
	 * -1 means no colour chosen: start() then leaves the body as drawn, and Car.randomise draws
	 * one only while it is -1.
	 */
	protected int myColor = -1;
	protected int myState = 0;
	protected float myPreferredSpeed;
	/**
	 * How fast the speed changes, in px per ms per ms.
	 */
	protected float myPreferredAcceleration;

	private final float myPictureScale;
	private float myIdentityWidth = 100;
	private float myMinSpeed = 0.05f;
	private float myMaxSpeed = 0.1f;
	private final ArrayList<DisplayObject> myLights = new ArrayList<DisplayObject>();
	private final TapDetector myTapDetector = new TapDetector();

	private final TapDetector.TapHandler onTapHandler = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent e) {
			onTap(e);
		}
	};

	private final EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The cast holds only for messages whose data is a YoStageModelDelta; the lights are
			// redone on a full or a light change.
			YoStageModelDelta delta = (YoStageModelDelta) ((EventMessage) e).data;
			if (delta.all || delta.light) updateLights();
		}
	};

	public Vehicle(StreetLife host, String symbolName, float pictureScale) {
		super(host.getLandscape(), host.getActorsSpriteTree().createSprite(symbolName));
		myHost = host;
		myPictureScale = pictureScale;
		getContainer().setScaleX(pictureScale);
		getContainer().setScaleY(pictureScale);
		// 0.0001 px per ms per ms at vector scale 1, e.g. 0.0002 at scale 2.
		myPreferredAcceleration = 0.0001f * host.getVectorScale();
		setMcDirection(2);
		setProjector(host.projector);
		setZOrderUpdateEnabled(true);
		setInteractive(true);
		myTapDetector.attach(this, onTapHandler);
	}

	/**
	 * Draws the speed from the range; the colour is the subclass's to choose.
	 */
	public void randomise() {
		// e.g. the car's range 0.08..0.16 at vector scale 2 gives 0.16..0.32 px per ms.
		myPreferredSpeed = RandomUtil.randomFloat(myMinSpeed, myMaxSpeed) * myHost.getVectorScale();
	}

	/**
	 * On a lane of the car street: coming in from the edge it drives from when follow is true, else
	 * somewhere on the screen.
	 */
	public void randomiseLocation(boolean follow) {
		CarStreet.Lane[] lanes = myHost.carStreet.lanes;
		// Math.random() is below 1, so the index stays in 0..length-1; an empty lanes array
		// throws.
		CarStreet.Lane lane = lanes[(int) (Math.random() * lanes.length)];
		setDirection(lane.direction);
		setZ(lane.z);
		// The direction is set first because getEntryX reads it.
		setX(follow ? getEntryX() : RandomUtil.randomFloat(myHost.street.x1, myHost.street.x2));
	}

	/**
	 * On the street, driving.
	 */
	public void start() {
		DisplayObject body = getContainer().getChildByName("body");
		if (body != null && myColor != -1) body.setColor(myColor);
		// Added only once; a restart after STOPPED leaves it where it is on the street.
		if (!myHost.isChild(this)) myHost.addActor(this);
		myState = DRIVING;
	}

	public float getPreferredSpeed() {
		return myPreferredSpeed;
	}

	public int getColor() {
		return myColor;
	}

	/**
	 * The symbol's width, in its units.
	 */
	public void setIdentityWidth(float value) {
		myIdentityWidth = value;
	}

	/**
	 * The speeds the vehicle likes, px per ms at vector scale 1.
	 */
	public void setSpeedRange(float min, float max) {
		myMinSpeed = min;
		myMaxSpeed = max;
	}

	/**
	 * A headlight at the point of the symbol.
	 */
	public void addHeadlight(float x, float y) {
		addLight(x, y, 14, 10);
	}

	/**
	 * Where the headlights' light falls on the road, a point of the symbol.
	 */
	public void setGroundLightPoint(float x, float y) {
		addLight(x, y, 70, 8);
	}

	/**
	 * The light is centred on (x, y): a headlight at (200, -60), 14 by 10, has its corner at (193,
	 * -65), times the vector scale.
	 */
	private void addLight(float x, float y, float width, float height) {
		float vs = myHost.getVectorScale();
		Sprite light = new Sprite();
		light.name = "light";
		light.setColor(0xFFF1C4);
		light.setWidth(width * vs);
		light.setHeight(height * vs);
		light.setX((x - width / 2) * vs);
		light.setY((y - height / 2) * vs);
		getContainer().addChild(light);
		myLights.add(light);
		// Shown as the light is now, since the change listener acts only from doAdded on.
		light.setVisible(myLandscape.getStageModel().light.isDarkForHuman());
	}

	private void updateLights() {
		boolean dark = myLandscape.getStageModel().light.isDarkForHuman();
		for (int i = 0; i < myLights.size(); i++) {
			myLights.get(i).setVisible(dark);
		}
	}

	/**
	 * Brings the speed toward target by acceleration per ms.
	 */
	protected void tickSpeed(float dt, float target, float acceleration) {
		float step = acceleration * dt;
		// The step never overshoots: the speed stops at the target from either side.
		if (xSpeed < target) {
			xSpeed = Math.min(target, xSpeed + step);
		} else {
			xSpeed = Math.max(target, xSpeed - step);
		}
	}

	/**
	 * Moves by the speed toward the direction; past the far edge the vehicle is gone.
	 */
	protected void tickMotion(float dt) {
		float dx = xSpeed * dt;
		// Direction 1 moves to smaller x, any other to larger.
		setX(getX() + (getDirection() == 1 ? -dx : dx));
		if (getDirection() == 1 ? getX() < getExitX() : getX() > getExitX()) dispose();
	}

	/**
	 * Where the vehicle comes in, off the screen on the side it comes from.
	 */
	protected float getEntryX() {
		return getDirection() == 1 ? myHost.street.x2 + getMargin() : myHost.street.x1 - getMargin();
	}

	protected float getExitX() {
		return getDirection() == 1 ? myHost.street.x1 - getMargin() : myHost.street.x2 + getMargin();
	}

	/**
	 * The drawn width at its depth, so the vehicle enters and leaves wholly off screen: e.g. 420 ×
	 * 0.35 × 1 × 1 = 147 px.
	 */
	private float getMargin() {
		return myIdentityWidth * myPictureScale * myHost.getVectorScale() * getZScale();
	}

	protected void onTap(TouchEvent event) {
		if (honkSoundNames == null) return;
		SoundPool.Sound sound = myLandscape.getYoStage().getSoundPool().get("yolib/" + RandomUtil.pick(honkSoundNames));
		// Pan follows the position: x 0 gives -1, the middle 0, the right edge 1, clamped beyond.
		sound.pan = Math.min(1, Math.max(-1, 2 * getX() / myLandscape.getWidth() - 1));
		sound.volume = 0.3f;
		sound.play();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// Listens only while added; updateLights catches up on light changes missed while off the
		// stage.
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		updateLights();
	}

	@Override
	protected void doRemoved() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		super.doRemoved();
	}

	@Override
	protected void doDispose() {
		// The tap handler is detached so it no longer reaches a disposed vehicle.
		myTapDetector.detach();
		super.doDispose();
	}
}
