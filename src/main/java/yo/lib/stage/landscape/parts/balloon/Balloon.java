/*
 * Simulates a balloon that drifts sideways with the wind and rises or sinks through a
 * heat-versus-gravity controller. The balloon can be dragged by touch and is lit from the stage
 * model. Stage-model changes re-read the wind speed and refresh lighting. Each tick optionally
 * floats z toward a random target, moves x by the wind-derived xSpeed, adjusts myHeatA to keep the
 * balloon inside the host bounds, integrates ySpeed, and disposes the balloon once it leaves the
 * bounds. Touch handlers share myDragStart and myTempPoint, and updateLight records myAirZ, which
 * the tick uses to decide when to relight.
 */
package yo.lib.stage.landscape.parts.balloon;

import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.color.ColorTransformUtil;
import rs.lib.ui2.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.MotionEvent;
import rs.lib.util.MathUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModel;

public class Balloon extends LandscapeActor {

    private static float FIRE_PERIOD = 1000;
    private static final int TOP_SCREEN_LIMIT_VECTOR = 200;
	private static final float WARNING_SCREEN_ALTITUDE_VECTOR = 150;
	private static float GRAVITY_A_VECTOR = 9.8f/2;
    private static float VERTICAL_LAUNCH_MAX_ACCELERATION_VECTOR = 20;

    private static final float COOLEST_HEAT = 4;
    public static float SYMBOL_SCALE = 1.0f;
	public static String SYMBOL_ID = "YoBalloon";
	private static long ourCounter = 0;
	public boolean autoZFloat = false;
	public boolean autoHeatControl = false;
	public boolean fiestaLaunch = false;
	private BalloonsPart myHost;
	private float[] myColorTransform = ColorTransformUtil.create();
	private float myTargetZ;
	
	private float myYAcceleration = 0;
	private float myAirZ;
	private float myHeatA = 0;
	private Point2 myIdentitySize = new Point2();
	private float myLastTime;
	private float myFireLifeSec = 0;
	
	public Balloon(BalloonsPart host, DisplayObject textureRaster) {
		super(host.getLandscape(), textureRaster);
		myHost = host;
		// NaN means no float target yet. The first tick with autoZFloat on only picks one.
		myTargetZ = Float.NaN;
		ourCounter++;
		name = "balloon_" + ourCounter;
		DisplayObject fireFlash = getContainer().getChildByName("fireFlash_mc");
		fireFlash.setVisible(false);
		setZOrderUpdateEnabled(true);
		setScale(myHost.getVectorScale());
		// Width and height come from the texture raster's measured size.
		DisplayUtil.getSize(textureRaster, myTempPoint);
		setWidth(myTempPoint.x);
		setHeight(myTempPoint.y);
		myLastTime = System.currentTimeMillis();
		reflectWindSpeed();
		setInteractive(true);

	}
	
	@Override
	protected void doDispose() {
		if (isDisposed()) {
			Log2.warn("Balloon.dispose(), already disposed, skipped");
			return;
		}

		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		onMotion.add(onMotionSignal);
		updateLight();
	}

	@Override
	protected void doRemoved() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		onMotion.remove(onMotionSignal);
		super.doRemoved();
	}
	
	@Override
	public boolean hitTest(float x, float y) {
		if (myHitRect == null) {
			myHitRect = new Rectangle();
		}
		// The hit rectangle spans from the screen position to the globalised far corner. Each
		// coordinate of that corner is raised to at least 0.5*dpi before the width and height are
		// taken.
		myHitRect.x = getScreenX();
		myHitRect.y = getScreenY();
		myTempPoint.x = getWidth();
		myTempPoint.y = getHeight();
		DisplayUtil.localToGlobal(this, myTempPoint);
		float minSize = 0.5f * AppUtils.dpi;
		myTempPoint.x = Math.max(minSize, myTempPoint.x);
		myTempPoint.y = Math.max(minSize, myTempPoint.y);
		myHitRect.width = myTempPoint.x - myHitRect.x;
		myHitRect.height = myTempPoint.y - myHitRect.y;
		if (myHitRect.contains(x, y)) return true;
		return super.hitTest(x, y);
	}

	private EventListener onMotionSignal = new EventListener() {

		@Override
		public void onEvent(Event e) {
			MotionEvent event = (MotionEvent)e;
			// Leaving the event unconsumed lets other listeners see the same touch.
			event.consumed = false;

			// 0 = down, 1 = up, 2 = move
			switch (event.getAction()) {
				case 0:
					onTouchBegan(event);
					break;
				case 1:
					onTouchEnd(event);
					break;
				case 2:
					onTouchMoved(event);
					break;
			}

		}
		
	};
	private Point2 myDragStart;
    private Point2 myTempPoint = new Point2();


    private void onTouchBegan(MotionEvent event)
	{
		myTempPoint.x = event.getX();
		myTempPoint.y = event.getY();
		DisplayUtil.localToGlobalInto(parent, myTempPoint, myTempPoint);
		// The offset between the balloon's screen position and the touch is stored, so the grab
		// point stays under the finger while dragging.
		myDragStart = new Point2(getScreenX() - myTempPoint.x, getScreenY() - myTempPoint.y);
	}

	private void onTouchMoved(MotionEvent event)
	{
		// Moves without a preceding touch-down are ignored.
		if (myDragStart == null) return;
		myTempPoint.x = event.getX();
		myTempPoint.y = event.getY();
		DisplayUtil.localToGlobalInto(parent, myTempPoint, myTempPoint);
		setScreenX(myTempPoint.x + myDragStart.x);
		float dobHeight = getHeight() * getDobScale();
		float y = myTempPoint.y + myDragStart.y,
			  topLimit = myHost.getBounds().y + myHost.getBounds().height + dobHeight;
		setScreenY(y > topLimit ? topLimit : y);

	}

	private void onTouchEnd(MotionEvent event)
	{
		myDragStart = null;
	}



	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			reflectWindSpeed();
			updateLight();
			
		}
	};

    public void done() {
        dispose();
	}

	@Override
	public void tick(float dt) {
		super.tick(dt);
		
		float dtSec = dt / 1000;
		
		float heightK = myLandscape.getVectorScale();
		
		myLastTime = System.currentTimeMillis();

        if (this.autoZFloat) {
            if (Float.isNaN(myTargetZ)) myTargetZ = myHost.randomiseTargetZ();
			else {
				float speedZ = Math.abs(xSpeed);
				// zSpeed moves 5 per tick toward |xSpeed|, so depth drift roughly keeps pace with
				// wind drift.
				if (zSpeed < speedZ) zSpeed += 5;
				else if (zSpeed > speedZ) zSpeed -= 5;

				if (getZ() < myTargetZ) {
					setZ(getZ() + zSpeed * dtSec);
					// Overshooting the target z picks a new random target, so the balloon keeps
					// wandering in depth.
					if (getZ() > myTargetZ) myTargetZ = myHost.randomiseTargetZ();
				} else if (getZ() > myTargetZ) {
					setZ(getZ() - zSpeed * dtSec);
					if (getZ() < myTargetZ) myTargetZ = myHost.randomiseTargetZ();
				}


				// Relighting happens only after z drifts more than 100 from the last lit z, not
				// every tick.
				if (Math.abs(getZ() - myAirZ) > 100) {
					myAirZ = getZ();
					updateLight();
				}

			}
		}

		float dx = xSpeed * dtSec * getZScale();
		setX(getX() + dx);


        Rectangle e = myHost.getBounds();
		// During a fiesta launch vertical acceleration is zero, so ySpeed stays constant.
		if (this.fiestaLaunch) myYAcceleration = 0;
		else {
			// Negative ySpeed means decreasing y. When high and rising, heat is set to gravity +
			// ySpeed/3.125. For example, with k=1 and ySpeed=-10, heat is 4.9-3.2 = 1.7, giving a
			// net +3.2 that slows the rise.
			if (getScreenY() < TOP_SCREEN_LIMIT_VECTOR * heightK && ySpeed < -0.1 * heightK) {
				myHeatA = GRAVITY_A_VECTOR * heightK + ySpeed / 3.125f;
			} else if (ySpeed > 0.1 * heightK) {
				myHeatA += 0.1 * heightK * dtSec;
			} else if (ySpeed < -1 * heightK) {
				myHeatA -= 0.1 * heightK * dtSec;
			} else if (myHeatA > COOLEST_HEAT) {
				myHeatA -= 0.1 * heightK * dtSec;
			}

			// Rising faster than 40*k sets heat equal to gravity, so net acceleration is zero.
			if (ySpeed < -40 * heightK) myHeatA = GRAVITY_A_VECTOR * heightK;

			if (ySpeed > 0 && myHeatA < COOLEST_HEAT * heightK) myHeatA = COOLEST_HEAT * heightK;

			// Within 150*k of the bounds' bottom edge, and not rising by at least 1*k, heat is at
			// least 5*k. That gives a net acceleration of at most -0.1*k, which pushes toward
			// smaller y.
			if ((e.y + e.height) - getScreenY() < WARNING_SCREEN_ALTITUDE_VECTOR * heightK && ySpeed > -1 * heightK) {
				if (myHeatA < 5f * heightK) myHeatA = 5f * heightK;
			}

			// Positive results increase ySpeed. Gravity pulls toward larger y and heat opposes it.
			myYAcceleration = -myHeatA + GRAVITY_A_VECTOR * heightK;
		}

        ySpeed += myYAcceleration * dtSec * getZScale();
        float dy = ySpeed * dtSec;
        setY(getY() + dy);

		float w = getWidth() + getDobScale();

		// A balloon is removed once it passes the bounds edge it is heading toward. During a
		// fiesta launch it is also removed once its screen Y is above the top.
		if ((dx < 0 && getScreenX() + w / 2 < e.x) || (dx > 0 && getScreenX() - w / 2 > e.x + e.width)) {
			onHorizontalOutScreen();
		} else if (this.fiestaLaunch && getScreenY() < e.y) {
			onVerticalOutScreen();
		} else if (myFireLifeSec != 0) {
            myFireLifeSec -= dtSec;
			if(myFireLifeSec < 0) myFireLifeSec = 0;
			updateLight();
		}
	}


	private void onHorizontalOutScreen()
	{
		done();
	}

	private void onVerticalOutScreen()
	{
		if (parent == null) Log2.warn("parent is missing");
		done();
	}

	private void reflectWindSpeed() {
		float si = getLandscape().getStageModel().getWindSpeed2d();
        float a = Math.abs(si);
        // Wind magnitude is forced to at least 2, keeping its sign; exactly 0 becomes -2.
        si = a < 2 ? (si > 0 ? 2 : -2) : si;
        // Horizontal speed grows with the square of the wind. For example, si=5 gives 5+25 = 30,
        // capped at 130*vectorScale, with the wind's sign restored.
        xSpeed = Math.abs(si) + 1 * si * si;
		float maxXSpeed = 130 * myLandscape.getVectorScale();
		if (xSpeed > maxXSpeed) xSpeed = maxXSpeed;
		if (si < 0) xSpeed = -xSpeed;
		// Tilt in degrees is si²/100, capped at 10. For example, si=5 gives 0.25°, and the cap is
		// reached near |si| ≈ 31.6.
		a = si * si / 100;
		float maxA = 10;
		if (a > maxA) a = maxA;
		if (si < 0) a = -a;
		setRotation((float) (a * Math.PI / 180));
	}

	private void updateLight() {
		myAirZ = getZ();
		YoStageModel sm = getLandscape().getStageModel();
		Container container = getContainer();
		DisplayObject bodyMc = container.getChildByName("body_mc");
		DisplayObject signMc = container.getChildByName("sign_mc");
		DisplayObject fireMc = container.getChildByName("fire_mc");
		DisplayObject fireGlowMc = container.getChildByName("fireGlow_mc");
		DisplayObject fireFlashMc = container.getChildByName("fireFlash_mc");
		boolean isFire = myFireLifeSec != 0;
		fireFlashMc.setVisible(isFire);
		float alpha = 0;
		float[] bodyColorTransform = bodyMc.requestColorTransform();
		myLandscape.getStageModel().findColorTransform(bodyColorTransform, myAirZ);
		if (isFire) {
			float f = FIRE_PERIOD - myFireLifeSec;
			if (f <= 0.2) {
				alpha = MathUtil.map(f, 0, 0.2f, 0, 1);
			}
			else if (f <= 0.4) {
				alpha = 0.8f;
			}
			else {
				alpha = MathUtil.map(f, 0.8f, 1, 1, 0);
			}
			ColorTransformUtil.tint(myColorTransform, 0xf5be4b, 0.1f * alpha);
			ColorTransformUtil.concat(bodyColorTransform, myColorTransform);

		}
		// myColorTransform is reused: first as the fire tint concatenated into the body, then
		// overwritten by the "light" lookup for the fire parts. The tint must therefore be applied
		// before this lookup.
		float[] ct = myColorTransform;
		sm.findColorTransform(ct, myAirZ, "light");
		float[] fireFlashColorTransform = fireFlashMc.requestColorTransform();
		ColorTransformUtil.copy(ct, fireFlashColorTransform);
		// Slot 3 of the copied transform is overwritten with the computed flash alpha.
		fireFlashColorTransform[3] = alpha;
		fireFlashMc.applyColorTransform();
		
		fireMc.setColorTransform(ct);
		if (fireGlowMc != null) fireGlowMc.setColorTransform(ct);
		
		bodyMc.applyColorTransform();
		
		// The sign, when present, takes the body's transform, fire tint included.
		if (signMc != null) signMc.setColorTransform(bodyColorTransform);
	}

	@Override
	public boolean wantHitTest() {
		return true;
	}

}
