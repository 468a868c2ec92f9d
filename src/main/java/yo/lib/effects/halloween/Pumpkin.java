/*
 * Draws a pumpkin actor from two pictures from the shared sprite tree: a day picture and a night
 * picture with body and inner-glow children. On light changes it compares ambient luminance with
 * luminanceDark. In the dark it listens for taps and shows the night picture while its light is
 * on. A tap toggles the light and plays a switch sound. While the night picture is visible, each
 * tick drives the glow alphas along a triangle wave whose peak and speed are re-rolled every
 * cycle.
 */
package yo.lib.effects.halloween;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.color.ColorTransformUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.TouchEvent;
import rs.lib.sound.SoundPool;
import rs.lib.texture.SpriteTree;
import rs.lib.ui2.DisplayUtil;
import rs.lib.ui2.TapDetector;

import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.model.YoStageModelDelta;

public class Pumpkin extends LandscapeActor {
	/**
	 * The isDisposed check ignores changes that arrive after disposal.
	 */
	private EventListener onStageModelChange = new EventListener(){
		@Override
		public void onEvent(Event event) {
			if(isDisposed()) return;
			YoStageModelDelta delta = (YoStageModelDelta)((EventMessage)event).data;
			if(delta.all || delta.light) updateLight();
		}
	};
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent e) {
			myIsLightOn = !myIsLightOn;
			updateLight();
			makeTapSound(myIsLightOn);
		}
	};

	public float luminanceDark = 0.5f;
	private boolean myIsLightOn = true;
	/**
	 * Mirrors whether the tap detector is attached, so attach and detach happen only when darkness
	 * changes, and dispose detaches only if attached.
	 */
	private boolean myTapListening = false;
	private DisplayObjectContainer myNightOb;
	private DisplayObject myDayOb;
	private float myGlowPhase = 0;
	/**
	 * Ceiling of the current glow cycle; it is re-rolled whenever the phase passes it.
	 */
	private float myGlowPhaseMax = 1;
	private float myGlowPhaseSpeed = 0.001f;
	private float[] colorTransform = ColorTransformUtil.create();
	private float[] airColorTransform = ColorTransformUtil.create();
	private Point2 myTempPoint = new Point2();
	private TapDetector myTapListener = new TapDetector();
	private DisplayObject myNightBodyOb;
	private DisplayObject myNightInnerGlowOb;

	public Pumpkin (Landscape landscape) {
		super(landscape, new Container());
		name = "pumpkin";
		setInteractive(true);
		SpriteTree spriteTree = landscape.getYoStage().getTextures().landscapeShareTask.getSpriteTree();
		Sprite ob = (Sprite)spriteTree.createDisplayObject("PumpkinDay");
		ob.name = "day";
		myDayOb = ob;
		getContainer().addChild(myDayOb);
		
		myNightOb = (DisplayObjectContainer)spriteTree.createDisplayObject("PumpkinNight");
		myNightOb.name = "night";
		getContainer().addChild(myNightOb);
		myNightBodyOb = myNightOb.getChildByName("body");
		myNightInnerGlowOb = myNightOb.getChildByName("innerGlow");
		// Measured once the day and night pictures are in.
		Point2 size = new Point2();
		DisplayUtil.getSize(this, size);
		setWidth(size.x);
		setHeight(size.y);
		// The hit area is at least 30 density-scaled pixels per side and centred on the origin, so
		// small pumpkins stay tappable; width and height keep the real size.
		size.x = Math.max(size.x, 30 * AppUtils.displayDensity);
		size.y = Math.max(size.y, 30 * AppUtils.displayDensity);
		myHitRect = new Rectangle(-size.x/2, -size.y/2, size.x, size.y);
		landscape.getStageModel().onChange.add(onStageModelChange);

		updateLight();
	}
	
	@Override
	public void doDispose() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		if(myTapListening) {
			myTapListener.detach();
		}
		super.doDispose();
	}
	
	@Override
	public void tick(float deltaMs) {
		super.tick(deltaMs);
		if(!myNightOb.isVisible()) return;
		myGlowPhase += myGlowPhaseSpeed * deltaMs;
		// New cycle: the peak is min(1, 0.5..1.3) and the speed is 0.05..0.45 per second, stored
		// per ms.
		if(myGlowPhase> myGlowPhaseMax) {
			myGlowPhase = 0;
			myGlowPhaseMax = (float)Math.min(1, 0.5 + Math.random() * 0.8);
			myGlowPhaseSpeed = (float)((0.05f + 0.4f * Math.random())/1000);
		}
		// t rises from 0 at phase 0 to max at max/2 and returns to 0 at max. With max 1 at
		// mid-cycle, the body alpha is 0.8 and the inner glow is min(1, 1.2) = 1.
		double t = myGlowPhaseMax - Math.abs(myGlowPhase - myGlowPhaseMax/2.0f) * 2.0f;
		float a = (float)Math.min(1, 0.2 + 0.6 * t);
		myNightBodyOb.setAlpha(a);
		a = (float)Math.min(1, 0.4 + 0.8 * t);
		myNightInnerGlowOb.setAlpha(a);
	}
    
	private void updateLight () {
	    if(myLandscape == null) return;
	    // With Log2.debug set this throws; otherwise the update is skipped.
	    if(myLandscape.isDisposed()) {
	        if(Log2.debug) {
	            throw new RuntimeException("Landscape is already disposed, landscape=" + myLandscape);
	        }
	        return;
	    }
		boolean isDark = myLandscape.getStageModel().light.findAmbientLightLuminance() < luminanceDark;
		// When a tap turns the light off, the glow is hidden and tick stops animating it.
		boolean showNight = isDark && myIsLightOn;
		// the pumpkin reacts to taps only in the dark
		if(myTapListening != isDark) {
			myTapListening = isDark;
			if(isDark) {
				myTapListener.attach(this, onTap);
			}
			else {
				myTapListener.detach();
			}
		}
		
		float distance = this.distance;
		if(Float.isNaN(distance)) {
			distance = getZ() / myLandscape.pixelsPerMeter;
		}
		myLandscape.getStageModel().findColorTransform(colorTransform, distance);
		myLandscape.getStageModel().findColorTransform(airColorTransform, distance, "light");

        // The day picture always takes the full transform; the night picture takes the "light"
        // transform only while visible.
        myDayOb.setColorTransform(colorTransform);
		myNightOb.setVisible(showNight);
		if(showNight) {
		    myNightOb.setColorTransform(airColorTransform);
		}
	}
	
	private void makeTapSound(boolean on) {
		Landscape landscape = getLandscape();
		SoundPool.Sound sound;
		SoundPool pool = landscape.getYoStage().getSoundPool();
		if(pool==null) return;
		String name = on ? "light_switch_1" : "light_switch_1";
		sound = pool.get("yolib/" + name);
		// Converts the pumpkin's origin into landscape coordinates, then maps x from 0..width onto
		// pan -1..1.
		myTempPoint.x = 0;
		Point2 p = DisplayUtil.localToGlobal(this, myTempPoint);
		p = DisplayUtil.globalToLocal(landscape, p);
		sound.pan = Math.min(1, Math.max(-1, 2 * p.x / landscape.getWidth() - 1)); 
		sound.volume = Math.min(1, Math.max(0, 0.2f)); 
		sound.play();
	}
}
