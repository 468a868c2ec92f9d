/*
 * Runs a floating ghost actor on the landscape. The constructor makes it invisible, subscribes to
 * stage-model changes and attaches tap handling. start() makes it active and sets its life timer.
 * On each tick the ghost moves its alpha toward a target, bobs around a base Y and counts down its
 * life. When the life runs out the ghost fades to zero, restores its base Y and dispatches
 * onFinish once. A tap pushes the ghost upward, extends its life and plays a random sound that is
 * panned by screen position.
 */
package yo.lib.effects.halloween;

import rs.lib.color.ColorTransformUtil;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.TouchEvent;
import rs.lib.sound.SoundPool;
import rs.lib.ui2.TapDetector;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Ghost extends LandscapeActor {
	private static final int IDLE = 0;
	private static final int FLOAT = 1;
	private static final int FINISH = 2;
	/**
	 * Only deltas that touch light or the whole model matter here; updateLight also resets the
	 * target alpha through updateFade.
	 */
	private EventListener onStageModelChange = new EventListener(){
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((EventMessage)event).data;
			if(delta.all || delta.light) updateLight();
		}
	};
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent e) {
			wingsFlap();
			makeTapSound();
		}
	};
    
	/**
	 * One name is picked at random per tap and prefixed with "yolib/" for the sound pool lookup.
	 */
	public String[] tapSoundNames = new String[] {"man_laugh-01", "woman_laugh-01", "dog-08", "horse_neigh-01", "sheep1"};
	public EventDispatcher onFinish = new EventDispatcher();
	private int myState = IDLE;
	public float lifeDelayMs = 5000;
	public boolean applyLightToBody = true;
	public boolean applyLightToFace = false;
	/**
	 * Stays -1 until start() copies lifeDelayMs into it; tick counts it down, and once it drops
	 * below zero the ghost is deactivated.
	 */
	private float myLifeTimerMs = -1;
	private boolean myActive = false;
	private float myBodyAlpha = 1;
	private float myTargetAlpha = 1;
	/**
	 * Alpha change per millisecond, so a full fade between 0 and 1 takes 1 / 0.0002 = 5000 ms.
	 */
	private float myAlphaSpeed = 0.0002f;
	private float myYPhase = 0;
	/**
	 * Added once per tick, not scaled by deltaMs, so one full bob takes 100 ticks.
	 */
	private float myYPhaseSpeed = 0.01f;
	private float myBaseY = 0;
	private DisplayObject myBodyOb;
	private DisplayObject myFaceOb;
	/**
	 * Height above myBaseY gained from wing flaps; tick keeps it at 0 or more.
	 */
	private float myFlyAltitude = 0;
	public float identityVolumeZ = Float.NaN;
	private float[] colorTransform = ColorTransformUtil.create();
	private float[] airColorTransform = ColorTransformUtil.create();
	private TapDetector myTapListener = new TapDetector();

	/**
	 * The container must hold children named "body" and "face". Alpha starts at 0, so the ghost
	 * fades in after start().
	 */
	public Ghost (Landscape landscape, DisplayObject container, String name) {
		super(landscape, container);
		this.name = name;
		setInteractive(true);
		myBodyOb = getContainer().getChildByName("body");
		myBodyOb.setAlpha(0.6f);
		myFaceOb = getContainer().getChildByName("face");
		landscape.getStageModel().onChange.add(onStageModelChange);
		updateLight();
		setAlpha(0);
		myTapListener.attach(this, onTap);
		
	}
	
	@Override 
	public void doDispose() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		myTapListener.detach();
		super.doDispose();
	}
	
	/**
	 * The current Y becomes the bob centre, so the ghost must be positioned before this call.
	 */
	public void start() {
		myActive = true;
		myState = FLOAT;
		myLifeTimerMs = lifeDelayMs;
		myBaseY = getY();
		myFlyAltitude = 0;
		ySpeed = 0;
		updateLight();
	}
	
	/**
	 * Puts the ghost back at its base Y so no bob offset remains; after FINISH, tick only runs
	 * super.tick.
	 */
	private void finish () {
		setY(myBaseY);
		myState = FINISH;
		onFinish.dispatch(new EventMessage("ghost", this));
	}
	
	@Override
	public void tick (float deltaMs) {
		super.tick(deltaMs);
		if(myState == FINISH) return;
		
		// Steps alpha toward the target by myAlphaSpeed * deltaMs and clamps on overshoot.
		// Example: alpha 0.998, target 1 and deltaMs 16 give a step of 0.0032; 1.0012 passes the
		// target, so alpha becomes 1.
		if(getAlpha() != myTargetAlpha) {
			float delta = myAlphaSpeed * deltaMs;
			if(myTargetAlpha < getAlpha()) delta = -delta; 
			setAlpha(getAlpha() + delta);
			if((delta > 0) == (getAlpha() > myTargetAlpha)) {
				setAlpha(myTargetAlpha);
				// Finishes only when a fade-out has reached 0 after the life has ended.
				if(myTargetAlpha == 0 && !myActive) finish();
			}
		}
		// finish() may have just run above.
		if(myState == FINISH) return;
		myLifeTimerMs -= deltaMs;
		// If the ghost is already invisible it finishes at once; otherwise updateFade sets the
		// target to 0 and the fade above finishes it on a later tick.
		if(myLifeTimerMs < 0) {
			myLifeTimerMs = -1;
			myActive = false;
			if(getAlpha() == 0) {
				finish();
				return;
			}
			updateFade();
		}
		// A flap gives a negative ySpeed; the per-ms pull adds to it until the altitude falls back
		// to 0, which stops the motion.
		if(ySpeed != 0) {
			float aSpeed = (float)0.00002 * getZScale() * myLandscape.getVectorScale();
			ySpeed = ySpeed + aSpeed * deltaMs;
			float dy = ySpeed * deltaMs;
			myFlyAltitude = Math.max(0, myFlyAltitude - dy);
			if(myFlyAltitude == 0) {
				ySpeed = 0;
			}
		}
		myYPhase = (myYPhase + myYPhaseSpeed) % 1;
		// Smaller Y is higher on screen: the ghost sits the flight altitude above base, plus a
		// sine bob of amplitude 10 * zScale * vectorScale.
		float phaseY = (float)(myBaseY - (myFlyAltitude + Math.sin(myYPhase * Math.PI * 2) * 10 * getZScale() * myLandscape.getVectorScale()));
		setY(phaseY);
	}
    
	private void updateLight () {
		DisplayObject body = myBodyOb;
		if(myLandscape == null) return;
		
		float distance = this.distance;
		// Without an explicit distance, the distance in metres is derived from Z.
		if(Float.isNaN(distance)) {
			distance = getZ() / myLandscape.pixelsPerMeter;
		}
		myLandscape.getStageModel().findColorTransform(colorTransform, distance);
		myLandscape.getStageModel().findColorTransform(airColorTransform, distance, "light");
        
		// The flags choose between the full transform and the "light" transform for body and face
		// separately.
		body.setColorTransform(applyLightToBody ? colorTransform : airColorTransform);
		body.setAlpha(myBodyAlpha);
		myFaceOb.setColorTransform(applyLightToFace ? colorTransform : airColorTransform);
		myFaceOb.setAlpha(1);
		updateFade();
	}
	
	private void updateFade() {
		// The target is 1 in the dark and 0.7 otherwise; once inactive, it is 0 so the ghost fades
		// out.
		myTargetAlpha = myLandscape.getStageModel().light.isDarkForHuman() ? 1 : .7f;
		if(!myActive) myTargetAlpha = 0;
	}
	
	public void wingsFlap() {
		ySpeed = (float)(-0.15 * getZScale() * myLandscape.getVectorScale());
		// Each flap adds 5000 ms of life, so repeated taps keep the ghost around.
		myLifeTimerMs += 5000;
	}
	
	private void makeTapSound() {
		SoundPool.Sound sound;
		SoundPool pool = getLandscape().getYoStage().getSoundPool();
		if(pool==null) return;
		sound = pool.get("yolib/" + RandomUtil.pick(tapSoundNames));
		float x = getScreenX();
		// Maps screen x from 0..width onto -1..1; a ghost at width/2 gets pan 0.
		float px = x / myLandscape.getWidth() * 2 - 1;
		if(identityVolumeZ==-1) throw new Error("identityVolumeZ is not defined");
		// Volume falls with the square of the Z ratio: 0.4 at identityVolumeZ and 0.1 at twice
		// that Z, then clamped to 0..1.
		float volume = 0.4f * (identityVolumeZ * identityVolumeZ / (myZ * myZ));
		sound.pan = Math.min(1, Math.max(-1, px)); 
		sound.volume = Math.min(1, Math.max(0, volume)); 
		sound.play();
	}

    /**
     * Stored so that updateLight reapplies it after every light change.
     */
    public void setBodyAlpha(float a) {
        myBodyAlpha = a;
        myBodyOb.setAlpha(a);
    }
}
