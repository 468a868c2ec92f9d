/*
 * Drives one horse inside a walking area. The horse walks in from an entrance, browses, turns at
 * closed borders and leaves at open ones; taps trigger sounds, an idle pose and, when repeated,
 * flight. The constructor builds the Horse. doStart sets its scale, hit rectangle, timers, sound
 * controller and tap detection. doAttach relies on the sound controller created in doStart, adds
 * the horse to the content container and starts the exit countdown; doDetach removes it and
 * doDispose releases everything. Finish listeners clear myFlyScript or myTurnScript and send the
 * horse back to browsing, while the exit timer and the host decide when it leaves.
 */
package yo.lib.stage.landscape.parts.horse;

import rs.lib.Log2;
import rs.lib.NumberUtil;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.func.FloatProvider;
import rs.lib.graphics.Rectangle;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.TouchEvent;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.ui2.TapDetector;
import rs.lib.ui2.TargetAndAnchor;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.animals.horse.Horse;
import yo.lib.animals.horse.script.HorseBrowseScriptAlpha;
import yo.lib.animals.horse.script.HorseFlyScript;
import yo.lib.animals.horse.script.HorseHeadScript;
import yo.lib.animals.horse.script.HorseStandIdleScript;
import yo.lib.animals.horse.script.HorseTurnScript;
import yo.lib.animals.horse.script.HorseWalkScript;
import yo.lib.sound.HorseSoundController;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class WalkingHorsePart extends LandscapePart {

	/**
	 * Takes effect in walkIn only when Log2.isDebug is also set.
	 */
	public static Boolean DEBUG_WALK_IN = false;
	private Horse myHorse;
	private HorseWalkingArea myArea;
	private WalkingHorsesPart myHost;
	private Timer myExitTimer;

	private String myName;
	private HorseSoundController mySoundController;
	private int myColor;
	private float myDistanceScale;

	private int myPressCount;

	private HorseFlyScript myFlyScript;

	private Timer myResetPressCountTimer;

	private TapDetector myTapListener;

	/**
	 * Each tap plays a sound by role (role 0 neighs with a 5% chance and otherwise snorts; role 1
	 * moos) and restarts the 5-second timer that zeroes myPressCount. For taps 1, 2, 3 within that
	 * window: tap 1 runs an 8000 ms idle pose, tap 2 only plays a sound, and tap 3 and later start
	 * flight.
	 */
	private TapDetector.TapHandler onTap = new TapDetector.TapHandler() {

		public void handle(TouchEvent motion) {
			String soundId = null;
			if (myHorse.getRole() == 0) {
				soundId = (Math.random() < 0.05) ? RandomUtil.pick(HorseSoundController.NEIGH) : RandomUtil.pick(HorseSoundController.SNORT); 
			} else if (myHorse.getRole() == 1) {
				soundId = RandomUtil.pick(HorseSoundController.MOO);
			}
			
			mySoundController.startSound(soundId);
			myResetPressCountTimer.reset();
			myResetPressCountTimer.start();
			myPressCount++;
			
			// During a flight this test fails for any count, so every tap reaches onPressFly and
			// flaps the wings.
			if (myPressCount <= 2 && myFlyScript == null) {
				if (myPressCount == 1){
					HorseStandIdleScript script = new HorseStandIdleScript(myHorse);
					script.headDirection = 3;
					script.delay = 8000;
					script.onFinishCallback = onStandIdleFinish;
					myHorse.runScriptSmooth(script);
				}
				return;
			}
			
			onPressFly();
		}
	};
	

	private Script.FinishListener onStandIdleFinish = new Script.FinishListener(){
		@Override
		public void onEvent(Script script) {
			// Only a completed idle pose returns the horse to browsing.
			if(!script.isComplete()) return;
			browse();
			
		}
	};
	
	private Script.FinishListener onFlyScriptFinish = new Script.FinishListener() {

		@Override
		public void onEvent(Script e) {
			// The reference is cleared before the completion check, so even a cancelled flight
			// lets a later tap start a new one. A completed flight also resets the taps, browses,
			// and restarts the exit countdown that onPressFly stopped.
			if (myFlyScript == e) myFlyScript = null;
			if (!e.isComplete()) return;
			myPressCount = 0;
			browse();
			scheduleExit();
		}
	};
	protected TargetAndAnchor doRandomiseTargetAndAnchor() {
		TargetAndAnchor r = new TargetAndAnchor();
		r.target = getContentContainer();
		return r;
	}
	protected void doStart() {
		mySoundController = new HorseSoundController(getSoundManager(), myHorse.getRole());
		mySoundController.providePan = new FloatProvider()
		{
			public float run()
			{
				// Maps screen x across the landscape width to a pan of -1..1: x=0 gives -1, half
				// the width gives 0, and the full width gives 1.
				return myHorse.getScreenX()/getLandscape().getWidth() * 2 - 1;
			}
			
		};
		
		// The hit box is 50x50 body units centred on the horse origin; with vectorScale 2 it is
		// 100x100 starting at (-50,-50).
		myHorse.setScale(myDistanceScale * getVectorScale());
		myHorse.bodyScale = getVectorScale();
		float horseWidth = 50 * myHorse.bodyScale;
		float horseHeight = 50 * myHorse.bodyScale;

		myHorse.setHitRect(new Rectangle(-horseWidth / 2, -horseHeight / 2, horseWidth, horseHeight));
		
		// Both timers fire once. The exit delay is set later by scheduleExit, and the 5000 ms
		// timer zeroes the tap count.
		myExitTimer = new Timer(1000, 1);
		myExitTimer.onTick.add(tickExit);
		myResetPressCountTimer = new Timer(5000, 1);
		myResetPressCountTimer.onTick.add(tickResetPressCount);
		myTapListener.attach(myHorse, onTap);
		myHorse.setInteractive(true);
	}
	private int myDisposeCount = 0;
	@Override
	protected void doDispose() {
		myDisposeCount++;
		// Timers, sound and tap listener exist only after doStart. If detaching the tap detector
		// throws, the part logs state and returns without disposing the horse.
		if (myIsStarted) {
			try {
				myTapListener.detach();
			}
			catch (Exception e) {
				Log2.log("myIsStarted=" + myIsStarted +
						", myResetPressCountTimer=" + myResetPressCountTimer + ", myDisposeCount=" +myDisposeCount);
				return;
			}
			
			mySoundController.dispose();
			mySoundController = null;
			
			myExitTimer.onTick.remove(tickExit);
			myResetPressCountTimer.onTick.remove(tickResetPressCount);
		}
	
		myHorse.dispose();
	}
	
	@Override
	protected void doAttach() {
		addHorse();
		myHorse.setPlay(isPlay());
		mySoundController.setPlay(isPlay());
		mySoundController.start();
		scheduleExit();
	}
	
	@Override
	protected void doDetach() {
		// Stopping the countdown first keeps walkOut from running for a horse that is no longer in
		// the container.
		myExitTimer.stop();
		removeHorse();
	}
	
	protected void doPlay(boolean play) {
		myHorse.setPlay(play);
		mySoundController.setPlay(play);
		// Pausing stops the exit countdown. Resuming restarts it with a fresh random delay only
		// when the horse is on stage and not flying, because a finished flight schedules its own
		// exit.
		if (!play) {
			myExitTimer.stop();
			return;
		}
		
		if (haveHorse() && myFlyScript == null) {
			scheduleExit();
		}
		
	}
	
	
	
	private void onPressFly() {
		if (myFlyScript != null) {
			myFlyScript.wingsFlap();
			return;
		}

		// The fly script gets the current Y as ground. The exit timer is stopped so the horse does
		// not walk out mid-flight.
		myFlyScript = new HorseFlyScript(myHorse);
		myFlyScript.headDirection = 3;
		
		myStartFlyY = myHorse.getY();
		myFlyScript.setGroundY(myHorse.getY());
		
		myFlyScript.onFinishCallback = onFlyScriptFinish;
		myHorse.runScriptSmooth(myFlyScript);
		myExitTimer.stop();
	}
	
	private float myStartFlyY;
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		// update already includes updateLight, hence the early return.
		if (delta.all || delta.day) {
			update();
			return;
		}
		
		if (delta.light) {
			updateLight();
		}
		
	}
	
	private void addHorse() {
		if (haveHorse()) return;
		
		// Name and colour are reset on every add, so values from setName and setColor are
		// overwritten. A role-0 horse on a weekend gets the brown tint that updateLight uses.
		myName = "Millie";
		myColor = 0xffffff;
		
		if (myHorse.getRole() == 0 && stageModel.momentModel.day.isWeekend()) {
			myName = "Billy";
			myColor = 0xbf9260;
		}
		
		TargetAndAnchor randomArea = doRandomiseTargetAndAnchor();
		randomArea.add(myHorse);
		myHorse.onControlPoint.add(onHorseControlPoint);
		
		updateLight();
		
	}
	
	private EventListener onHorseControlPoint = new EventListener() {
		@Override
		public void onEvent(Event e) {
			
			// Border checks are skipped while flying or turning, so a turn is not restarted at
			// every control point.
			if (myFlyScript != null) return;
			if (myTurnScript != null) return;
			
			float hw = 50*myHorse.bodyScale;
			// Direction 1 heads for the left border. With leftBorder 100, bodyScale 1 and
			// vectorScale 1, an open left entrance exits at x <= 75 (half a body beyond the
			// border), and a closed one turns at x < 150 (x minus a full body width inside the
			// border).
			if (myHorse.getDirection() == 1) {
				
				if (myArea.leftEntrance) {
					if (myHorse.getScreenX() <= (myArea.leftBorder - 50 * myHorse.bodyScale / 2) * getVectorScale()) {
						exit();
					}
				} else
				if (myHorse.getScreenX()  - hw < myArea.leftBorder * getVectorScale()) {
					turn();
				}
			} else {
				// Mirror of the left case: an open right entrance exits once the centre is half a
				// body past rightBorder, and a closed one turns when x plus a body width passes
				// it.
				if (myArea.rightEntrance) {
					if (myHorse.getScreenX() >= (myArea.rightBorder + 50 * myHorse.bodyScale/ 2) * getVectorScale()) {
						exit();
					}
				} else
				if (myHorse.getScreenX() + hw > myArea.rightBorder *	getVectorScale()) {
						turn();
				}
			}
		}
	};
 	
	private void removeHorse() {
		if (!haveHorse()) return;
		// The listener is removed before the disposed check, so it is gone even when the exception
		// is thrown.
		myHorse.onControlPoint.remove(onHorseControlPoint);
		if (myHorse.isDisposed()) {
			throw new RuntimeException("Horse is already disposed");
		}
		this.getContentContainer().removeChild(myHorse);
	}
	
	private boolean haveHorse() {
		// The horse counts as present only while it has a parent container.
		return  (myHorse.parent != null);
	}
	
	public void randomisePositionDirection() {
		if (myHorse == null) return;
		boolean isRight = Math.random() < 0.5;
		myHorse.setDirection(isRight ? 1 : 2);
		myHorse.headDown = true;
		// A horse facing direction 1 is placed in the right half and one facing direction 2 in the
		// left half; with borders 100..300 that is 200..300 or 100..200, before vector scaling.
		float x = isRight
				? RandomUtil.randomFloat(myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2f, myArea.rightBorder)
				: RandomUtil.randomFloat(myArea.leftBorder, myArea.leftBorder + (myArea.rightBorder - myArea.leftBorder) / 2f);
		myHorse.setX(x * getVectorScale());
	}

	private HorseTurnScript myTurnScript;
	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, Sprite[] sprites) {
		this(host, area, role, sprites, null);
	}
	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, Sprite[] sprites, String name) {
		this(host, area, role, sprites, name, null);
	}
	
	public WalkingHorsePart(WalkingHorsesPart host, HorseWalkingArea area, int role, Sprite[] sprites, String name, String baseUrl) {
		super(name, baseUrl);
		myName = "Millie";
		myColor = 0xffffff;
		myDistanceScale = 1;
		
		myPressCount = 0;
		myDisposeCount = 0;
		
		myTapListener = new TapDetector();
		
		myHost = host;
		myArea = area;
		setDistance(1000);
		
		myHorse = new Horse(role, sprites);
		myHorse.name = "horse";
	}
	
	private EventListener tickExit = new EventListener() {
		@Override
		public void onEvent(Event event) {
			walkOut();
		}
		
	};
	private EventListener tickResetPressCount = new EventListener() {
		@Override
		public void onEvent(Event event) {
			myPressCount = 0;
		}
	};
	
	private void turn() {
		// onTurnFinish clears the field only when the finishing script is the current one, so
		// cancelling an old turn does not clear the new one.
		if (myTurnScript != null) myTurnScript.cancel();
		myTurnScript = new HorseTurnScript(myHorse);
		myTurnScript.onFinishCallback = onTurnFinish;
		myHorse.runScriptSmooth(myTurnScript);
	}
	
	private Script.FinishListener onTurnFinish = new Script.FinishListener() {
		@Override
		public void onEvent(Script e) {
			if (myTurnScript == e) myTurnScript = null;
			if (!e.isComplete()) return;
			browse();
		}
	};
	
	private void exit() {
		myHost.onExit(this);
	}
	private void scheduleExit() {
		// Gives a 10 to 15 minute delay: a range value of 12 becomes 720 s, then 720000 ms.
		float delay = RandomUtil.range(10, 15) * 60;
		myExitTimer.setDelay((long)(delay * 1000));
		myExitTimer.reset();
		myExitTimer.start();
	}
	
	void walkIn() {
		int direction;
		// A closed left entrance forces entry from the right heading left (1), and a closed right
		// one forces direction 2; with both open the side is random.
		if (!myArea.leftEntrance) direction = 1;
		else
		if (!myArea.rightEntrance) direction = 2;
		else direction = NumberUtil.convert(randomiseEntrance());
		
		if (direction == 0) {
			Log2.error("WalkingHorsePart.walkIn(), no entrance");
			return;
		}
		
		float walkLength = 100;
		
		if (Log2.isDebug && DEBUG_WALK_IN && myArea.leftEntrance) {
			direction = 2;
			walkLength = 500;
		}
		
		myHorse.setDirection(direction);
		float startFrom;
		float walkTo;
		if (direction == 2) {
			// Starts half a body outside the border and walks 100 units inside before browsing.
			// With leftBorder 100 and bodyScale 1, it goes from 75 to 200, both multiplied by
			// vectorScale.
			startFrom = myArea.leftBorder - (50 * myHorse.bodyScale) / 2;
			walkTo = myArea.leftBorder + walkLength;
		} else {
			startFrom = myArea.rightBorder + (50 * myHorse.bodyScale ) / 2;
			walkTo = myArea.rightBorder - walkLength;
		}
		myHorse.setScreenX(startFrom * getVectorScale());
		myHorse.headDown = false;
		
		SequenceScript script = new SequenceScript();
		HorseWalkScript walkScript = new HorseWalkScript(myHorse);
		walkScript.setTargetScreenX(walkTo * getVectorScale());
		script.add(walkScript);
		HorseBrowseScriptAlpha browseScript = new HorseBrowseScriptAlpha(myHorse);
		
		script.add(browseScript);
		myHorse.runScript(script);
		
		scheduleExit();
	}
	
	private int randomiseEntrance() {
		if (Math.random() < 0.5) return 1;
		else return 2;
	}

	public void walkOut() {
		// Picks left (1) or right (2) at random. The target lies 1 unit past the exit threshold in
		// onHorseControlPoint, so on an open side that check calls exit().
		int entrance = randomiseEntrance();
		if (entrance == 0) {
			Log2.error("WalkingHorsePart.walkOut(), no entrance");
			return;
		}
		
		SequenceScript script = new SequenceScript();
		HorseHeadScript headScript = new HorseHeadScript(myHorse);
		headScript.direction = 4;
		script.add(headScript);
		HorseWalkScript walkScript = new HorseWalkScript(myHorse);
		float walkTo;
		if (entrance == 1) {
			walkTo = myArea.leftBorder - (50 * myHorse.bodyScale) / 2 - 1;
		} else {
			walkTo = myArea.rightBorder + (50 * myHorse.bodyScale) / 2 + 1;
		}
		
		walkScript.setTargetX(walkTo * getVectorScale());
		script.add(walkScript);
		myHorse.runScriptSmooth(walkScript);
	}

	public void browse() {
		HorseBrowseScriptAlpha script = new HorseBrowseScriptAlpha(myHorse);
		myHorse.runScriptSmooth(script);
	}

	private void update() {
		updateLife();
		updateLight();
	}
	
	private void updateLife() {
		if (needSendAway()) {
			if (!haveHorse()) return;
			walkOut();
			return;
		}
	}
	
	private void updateLight() {
		// A shared temporary array is filled and handed to the horse on each call; it is not kept
		// here.
		float[] ct = RootDisplayObject.getInstance().tempColorTransform;
		stageModel.findColorTransform(ct, getDistance(), "ground", myColor);
		myHorse.setColorTransform(ct);
	}
	
	public Horse getHorse() {
		return myHorse;
	}

	public void setDistanceScale(float value) {
		myDistanceScale = value;
	}

	public void setName(String value) {
		myName = value;
	}
	public String getName() {
		return myName;
	}

	public void setColor(int value) {
		myColor = value;
	}

	public HorseWalkingArea getArea() {
		return myArea;
	}

	private boolean needSendAway() {
		return false;
	}
	
}
