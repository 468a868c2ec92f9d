/*
 * Spawns airplanes into the landscape at random intervals and disposes of them when the part
 * detaches. A DelayScript driven by the stage ticker fires onDelay, which spawns one plane and
 * schedules the next, so spawning repeats until detach cancels the script. Each plane is tracked
 * in myPlanes until its onDisposed event removes it.
 */
package yo.lib.stage.landscape.parts.airplane;

import java.util.ArrayList;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.Range;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Container;
import rs.lib.script.DelayScript;
import rs.lib.time.TimeTicker;
import rs.lib.util.ObjectUtils;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapeActor;
import yo.lib.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {
	/**
	 * Spawn delays are drawn from this range on every reschedule.
	 */
	private static final Range DELAY_RANGE = new Range(5000, 480000);
	public Range yRange = new Range(500, 850); 
	public Range distanceRange = new Range(400, 2500); 
	public float identityDistance = 1000;
	public float identityScale = 0.5f;
	public int color = 0xc0ac89;
	protected DelayScript myDelayScript;
	private ArrayList<Airplane> myPlanes = new ArrayList<Airplane>();
	protected Range myDelayRange = null;
	private Airplane myDebugPlane;
	
	public AirplanesPart() {
		myDelayRange = DELAY_RANGE;
	}

	private EventListener onDelay = new EventListener() {
		public void onEvent(Event event) {
			// A cancelled script can still finish, so the listener ignores it rather than spawning
			// after detach.
			if (myDelayScript.isCancelled()) return;
			spawn();
			scheduleSpawn();
		}
	};
	
	@Override
	protected void doInit() {
		TimeTicker ticker = getLandscape().getStageModel().ticker;
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
	}
	
	@Override
	protected void doDispose() {
		myDelayScript.onFinishSignal.remove(onDelay);
		myDelayScript = null;
	}
	
	@Override
	protected void doAttach() {
		scheduleSpawn();
	}
	
	@Override
	protected void doDetach() {
		// Each pass disposes whichever plane is currently last. The onPlaneDisposed listener
		// removes a plane from myPlanes when its onDisposed fires.
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		for (int i = 0, l = myPlanes.size(); i < l; i++) {
			LandscapeActor plane = myPlanes.get(myPlanes.size() - 1);
			plane.dispose();
		}
	}
	
	protected void scheduleSpawn() {
		// Any pending delay is cancelled first, so at most one spawn is queued.
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		long delay = RandomUtil.randomLongInRange(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}
	
	@Override
	protected boolean doSpecialEvent(String id) {
		// A manual spawn does not reschedule, so the timed chain continues unchanged.
		if (ObjectUtils.equals(id, "spawnAirplane")) {
			spawn();
			return true;
		}
		return false;
	}

	public void spawn() {
		float y = RandomUtil.randomInRange(yRange) * getVectorScale();
		Container textureMc = (Container) myLandscape.getYoStage().getTextures().aircraftsTask.getSpriteTree().createDisplayObject("AirplaneMc");
		Airplane ap = new Airplane(myLandscape, textureMc);
		ap.setColor(color);
		ap.identityDistance = identityDistance;
		ap.identityScale = identityScale;
		ap.distance = RandomUtil.randomInRange(distanceRange);
		
		// Visual scale shrinks with distance. For example, distance 2000 gives 1000/2000*0.5 =
		// 0.25.
		ap.setScale(ap.identityDistance / ap.distance * ap.identityScale);
		ap.autoSizeAndHitArea();
		ap.speed = 0.07f * getVectorScale();
		ap.manualRotationSpeed = (float) Math.PI / 24;
		ap.setRotation(0);
		// 30% of planes start tilted by up to ±5 degrees, converted to radians.
		if (Math.random() < 0.3) ap.setRotation((float) (RandomUtil.randomFloat(-5, 5) * Math.PI / 180));
		
		ap.setDirection(Math.random() < 0.5 ? 1 : 2);
		// A plane is placed half its width beyond the edge it enters from. Direction 2 starts at
		// the left and moves right, and direction 1 starts at the right edge and moves left.
		ap.setX(ap.getDirection() == 2 ?  -ap.getWidth() / 2 : myLandscape.getLand().getWidth() + ap.getWidth() / 2);
		ap.setY(y);

		Container cc = getContentContainer();
		
		myLandscape.nestAtDistance(cc, ap, ap.distance);
		myDebugPlane = ap;
		// The disposal listener is registered before the plane joins the list, so a disposed plane
		// is always removed.
		ap.onDisposed.add(onPlaneDisposed);
		myPlanes.add(ap);
		
	}
	
	private EventListener onPlaneDisposed = new EventListener() {

		@Override
		public void onEvent(Event event) {
			LandscapeActor plane = (LandscapeActor) ((EventMessage)event).data;
			plane.onDisposed.remove(onPlaneDisposed);
			int index = myPlanes.indexOf(plane);
			// Missing planes are only logged, which keeps duplicate dispose events harmless.
			if (index == -1) {
				Log2.warn("plane not found");
				return;
			}
			myPlanes.remove(index);
		}
		
	};

}
