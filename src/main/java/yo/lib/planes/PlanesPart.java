/*
 * Spawns plane actors at runtime on random timers and gives each one of three motions: a straight
 * flyby, a wind-driven crossing or a ground taxi. Two child parts, taxi_mc and take_off, hold the
 * planes, and the plane texture atlas is queued as a preload task. Attach resets the counters and,
 * while playing, arms the flight and taxi timers. Each flight tick picks a flyby or a crossing at
 * random, and that motion's finish listener disposes the plane and rearms the flight timer, so
 * flights follow one another. Each taxi tick rearms its own timer, and detach or pause stops both
 * timers.
 */
package yo.lib.planes;

import rs.lib.Log2;
import rs.lib.actor.Actor;
import rs.lib.actor.ActorMover;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.Script.FinishListener;
import rs.lib.sound.SoundController;
import rs.lib.task.CompositeTask;
import rs.lib.texture.TextureAtlas;
import rs.lib.texture.TextureAtlasLoadTask;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;

/**
 * Planes are created here at runtime.
 */
public class PlanesPart extends LandscapePart {
	/**
	 * When true, scheduleFlight and scheduleTaxi return without arming their timers.
	 */
	public static boolean disabled;
	/**
	 * Static, so it is shared by every instance; createPlane uses it to give each plane actor a
	 * distinct instance name.
	 */
	private static long planeCount;
	/**
	 * createRandomPlane picks one of these at random; startTakeOff always uses the first.
	 */
	public static final String[] planeNames = new String[] {"Aerobus1", "Aerobus2", "Aerobus3", "Boing1"};
	private TextureAtlasLoadTask planeTextures;
	private SoundController planeSound;
	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			onTimerTick();
		}
	};

	private Runnable flyRightAction = new Runnable() {
		@Override
		public void run() {
			// A null plane means its actor failed to load, so nothing flies and flightEndListener,
			// which reschedules, is never reached.
			PlaneActor plane = createRandomPlane(takeOffPart);
			if (plane == null) return;
			startFlight(plane);
		}
	};
	
	private FinishListener flightEndListener = new FinishListener() {
		
		@Override
		public void onEvent(Script script) {
			// The finished script is cast to PlaneTween to reach its plane, which is disposed
			// before the next flight is scheduled.
			PlaneTween t = (PlaneTween)script;
			PlaneActor ph = t.getPlane();
			ph.dispose();
			scheduleFlight();
		}
	};
	
	private Runnable flyWindAction = new Runnable() {
		@Override
		public void run() {
			PlaneActor ph = createRandomPlane(takeOffPart);
			if (ph == null) return;
			Actor player = ph.getActor();
			boolean windFromRight = isWindFromRight();
			float dy = 18;
			
			player.setScaleX(-1);
			player.setX(-player.getWidth()/2);
			// Starts half a width left of x 0, 50 to 120 scaled units above dy, and dy itself is
			// unscaled here; for example, vs 1 and a random value of 0.5 give y 18 - 85 = -67.
			player.setY((float)(dy - (50 + Math.random()*70)*getVectorScale()));

			float swarmVelocity = 250;

			player.setFlipX(windFromRight);
			// The factor is 1.5 when isFast is true and 2 otherwise, so with vs 1 the speeds are
			// 262.5 and 350.
			player.xSpeed = 0.7f*swarmVelocity*(ph.isFast() ? 1.5f : 2)*getVectorScale();
			player.ySpeed = 56*getVectorScale();
			// With wind from the right, the plane starts half a width past the land's right edge
			// and its speed is negated so it moves left.
			if (windFromRight) {
				player.setX(myLandscape.getLand().getWidth() + player.getWidth()/2);
				player.xSpeed = -player.xSpeed;
			}
			
			PlaneCrossing crossing = new PlaneCrossing(ph);
			crossing.getTween().setDuration(10);
			// The path begins 200 scaled units further left than the actor's own left start and
			// ends half a width past the right edge.
			crossing.startX = -player.getWidth()/2 - 200*getVectorScale();
			crossing.endX = myLandscape.getLand().getWidth() + player.getWidth()/2;
			crossing.margin = dy*getVectorScale();
			// landingEndListener does what flightEndListener does: dispose the plane, then rearm
			// the flight timer.
			crossing.onFinishCallback = landingEndListener;
            
            ph.startMotion(crossing);
		}
	};
	
	private FinishListener landingEndListener = new FinishListener() {
		
		@Override
		public void onEvent(Script script) {
			PlaneTween t = (PlaneTween)script;
			PlaneActor ph = t.getPlane();
			ph.dispose();
			scheduleFlight();
		}
	};
	
	private EventListener taxiTimerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Runs one taxi drive and rearms the timer, so taxis keep coming while this listener
			// is attached.
			runAction(taxiDriveAction);
			scheduleTaxi();
		}
	};

	private Runnable taxiDriveAction = new Runnable() {
		@Override
		public void run() {
			PlaneActor ph = createRandomPlane(taxi);
			if (ph == null) return;
			Actor swf = ph.getActor();
			// Two-thirds size, with x negated as in the flight actions.
			swf.setScaleX(-1.0f * 2.0f/3.0f);
			swf.setScaleY(2.0f / 3.0f);
			
			boolean taxiDriveFromRight = false;
			// Direction is a coin flip; the flights follow the wind instead.
			if (Math.random() < 0.5) taxiDriveFromRight = true; 
			float margin = 100*getVectorScale();
			
			ActorMover mover = new ActorMover(swf);
			// Start and end each lie one margin beyond a land edge; for example, land width 1000,
			// actor width 60 and vs 1 give startX -130 and endX 1130.
			mover.startX = -swf.getWidth()/2 - margin;
			mover.endX = myLandscape.getLand().getWidth() + swf.getWidth()/2 + margin;
			mover.width = myLandscape.getLand().getWidth();
			mover.margin = margin;
			swf.setX(mover.startX);
            
            swf.xSpeed = 80*getVectorScale();
			if (taxiDriveFromRight) {
				swf.setX(mover.endX);
				swf.xSpeed = -80*getVectorScale();
			}
			swf.setY(5*getVectorScale());
			swf.setFlipX(taxiDriveFromRight);
			
			// The finish only disposes the plane; the taxi timer does the rescheduling.
			mover.onFinishCallback = actorDisposeListener;
			ph.startMotion(mover);
		}
	};
	
	private FinishListener actorDisposeListener = new FinishListener() {
		@Override
		public void onEvent(Script script) {
			ActorMover mover = (ActorMover)script;
			// The cast expects the actor's data field to hold its owning PlaneActor.
			PlaneActor ph = (PlaneActor)mover.getActor().data;
			ph.dispose();
		}
	};

	private int eventCount = 0;
	private boolean firstTime = true;
	/**
	 * scheduleFlight and scheduleTaxi set a new delay before every start in this class, so this
	 * 1000 is replaced before either timer runs.
	 */
	private Timer flightTimer = new Timer(1000, 1);
	private Timer taxiTimer = new Timer(1000, 1);
	private LandscapePart taxi;
	private LandscapePart takeOffPart;
	
	public PlanesPart (String name, String viewPartId) {
		super(name, viewPartId);
		
		// Taxi drives are added to taxi_mc, and both kinds of flight to take_off.
		taxi = new LandscapePart("taxi_mc");
		add(taxi);
		
		takeOffPart = new LandscapePart("take_off");
		add(takeOffPart);
	}

	@Override
	protected void doStart () {
	}

	@Override
	protected void doContributePreloadTask (CompositeTask localTasks, YoStage stage) {
		String textureDir = myLandscape.getTextureDir();
		String texturePath = textureDir + "/planes";
		// Kept in a field so doDispose can cancel it and getPlaneTextures can read its atlas.
		planeTextures = new TextureAtlasLoadTask(stage.getRenderer(), texturePath);
		// preloading texture atlas
		localTasks.add(planeTextures);
	}

	@Override
	protected void doInit () {
		if (getSoundManager() != null) planeSound = new SoundController(getSoundManager());
	}

	@Override
	protected void doDispose () {
		if (planeSound != null) planeSound.dispose();
		if (planeTextures != null) {
			// A load still running is cancelled before it is disposed; the null field then makes
			// getPlaneTextures return null.
			if (planeTextures.isRunning()) planeTextures.cancel();
			planeTextures.dispose();
			planeTextures = null;
		}
	}

	@Override
	protected void doAttach () {
		// Reset so the first flight after attach comes after 1 s and the shorter delays apply
		// again.
		firstTime = true;
		eventCount = 0;
        if (isPlay()) {
			scheduleFlight();
			scheduleTaxi();
		}
        flightTimer.onTick.add(timerListener);
        taxiTimer.onTick.add(taxiTimerListener);
	}
	
	@Override
	protected void doDetach() {
		flightTimer.onTick.remove(timerListener);
		taxiTimer.onTick.remove(taxiTimerListener);
		// Both listeners are removed and both timers stopped, so no plane spawns after detach.
		flightTimer.stop();
		taxiTimer.stop();
	}

	@Override
	protected void doPlay (boolean value) {
        if (planeSound != null) planeSound.setPlay(value);
        if (value) {
        	scheduleFlight();
        	scheduleTaxi();
        }
        else {
        	// landscape is not playing
        	flightTimer.stop();
        	taxiTimer.stop();
        }
	}
	
	@Override
	protected boolean doSpecialEvent(String event) {
		// Special events: q forces a flyby, w a wind crossing and e a taxi drive; returning true
		// marks the event as handled.
		if (ObjectUtils.equals(event, "q")) {
			runAction(this.flyRightAction);
			return true;
		}
		if (ObjectUtils.equals(event, "w")) {
			runAction(this.flyWindAction);
			return true;
		}
		if (ObjectUtils.equals(event, "e")) {
			runAction(this.taxiDriveAction);
			return true;
		}
		return false;
	}
	
	private void onTimerTick() {
		// Counts flight ticks; once it passes 5, both schedulers switch to 20–60 s delays.
		eventCount++;
        if (Math.random() < 0.5) runAction(flyRightAction);
		else runAction(flyWindAction);
	}
	
	private boolean isWindFromRight() {	
		// A positive 2D wind speed counts as wind from the right; zero or below counts as wind
		// from the left.
		return this.stageModel.getWindSpeed2d() > 0;
	}
	
	private PlaneActor createRandomPlane(LandscapePart part) {
		// Math.random is below 1, so floor(random*4) is 0 to 3, each equally likely.
		int index = (int)Math.floor(Math.random()*PlanesPart.planeNames.length);
		return createPlane(part, PlanesPart.planeNames[index]);
	}
	
	/**
	 * Uses createPlane directly and skips the take-off when it returns null, like the random paths.
	 */
	public void startTakeOff() {
		// The position is fixed at x 400*vs and the wind is ignored; the flyby ends through
		// flightEndListener, so it also rearms the flight timer.
		String s = PlanesPart.planeNames[0];
		PlaneActor ph = createPlane(takeOffPart, s);
		if (ph == null) return;
		Actor swf = ph.getActor();
		
		float dy = 18;
		swf.setScaleX(-1);
		swf.setX(400*getVectorScale());
		swf.setY(dy*getVectorScale());

		float swarmVelocity = 595;
		
		swf.xSpeed = swarmVelocity*getVectorScale();
		swf.ySpeed = 0;
		PlaneFlyby flyby = new PlaneFlyby(ph);
		flyby.setOffset(-400);
		flyby.getTween().setDuration(10);
		flyby.startX = -swf.getWidth()/2;
		flyby.endX = myLandscape.getLand().getWidth() + swf.getWidth()/2;
		flyby.margin = 200*getVectorScale();
				
		flyby.onFinishCallback = flightEndListener;
		
		ph.startMotion(flyby);
	}
	
	private void startFlight(PlaneActor ph) {
		Actor swf = ph.getActor();
		boolean windFromRight = isWindFromRight();
		
		float dy = 18;
		swf.setScaleX(-1);
		swf.setX(-swf.getWidth()/2);
		// dy is scaled here, so vs 2 puts the plane at y 36.
		swf.setY(dy*getVectorScale());

		float swarmVelocity = 595;
		
		swf.setFlipX(windFromRight);
		swf.xSpeed = swarmVelocity*getVectorScale();
		swf.ySpeed = 0;
		if (windFromRight) {
			swf.setX(myLandscape.getLand().getWidth() + swf.getWidth()/2);
			swf.xSpeed = -swf.xSpeed;
		}
		PlaneFlyby flyby = new PlaneFlyby(ph);
		flyby.getTween().setDuration(10);
		flyby.startX = -swf.getWidth()/2;
		flyby.endX = myLandscape.getLand().getWidth() + swf.getWidth()/2;
		// The margin is twice the one in startTakeOff.
		flyby.margin = 400*getVectorScale();
		flyby.onFinishCallback = flightEndListener;
		
		ph.startMotion(flyby);
	}

	private void scheduleFlight() {
    	if (disabled) return;
		if (Log2.suppressTimers) return;
		if (Log2.suppressFlights) return;		

        // Flight delay is 1 s on the first call after attach, 5–20 s while eventCount is 5 or
        // less, and 20–60 s after that.
        long delay = RandomUtil.range(5000, 20000);
        if (eventCount > 5) delay = RandomUtil.range(20000, 60000);
        if (firstTime) {
        	firstTime = false;
        	delay = 1000;
        }
        flightTimer.setDelay(delay);
        flightTimer.start();
	}

    private void scheduleTaxi() {
    	if (disabled) return;
		if (Log2.suppressTimers) return;		

        // Taxi delay is 30–120 s, dropping to 20–60 s once the flight tick count passes 5.
        long delay = RandomUtil.range(30000, 120000);
        if (eventCount > 5) delay = RandomUtil.range(20000, 60000);
        taxiTimer.setDelay(delay);
        taxiTimer.start();
	}
	
	public PlaneActor createPlane(LandscapePart view, String name) {
		// Post-increment uses the current count, so 0 gives plane0_mc and the counter moves to 1.
		String instanceName = "plane" + (planeCount++) + "_mc";
		PlaneActor result = new PlaneActor(name);
		// The plane is added before its actor is checked; a null actor means loading failed, so it
		// is removed again and null returned, and each caller tests for that.
		view.add(result);
		Actor player = result.getActor();
		
		// HACK try loading plane actor to see if it is ok.
		if (player == null) {
			view.remove(result);
			return null;
		}
		// end of HACK

		player.name = instanceName;
		return result;
	}
	
	private void runAction(Runnable value) {
		value.run();
	}

	public TextureAtlas getPlaneTextures() {
		return planeTextures == null ? null : planeTextures.getAtlas();
	}
	
	public LandscapePart getTakeOffPart() {
		return takeOffPart;
	}
	
	public SoundController getPlaneSound() {
		return planeSound;
	}
}
