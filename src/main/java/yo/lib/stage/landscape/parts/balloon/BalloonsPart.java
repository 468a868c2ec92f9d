package yo.lib.stage.landscape.parts.balloon;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Container;
import rs.lib.graphics.Rectangle;
import rs.lib.script.DelayScript;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapePart;

/**
 * The sky over the land where hot-air balloons fly, zRange meters away from the viewer. A balloon
 * comes in on the side the wind blows from and drifts with it until it has crossed; the next one
 * comes DELAY_RANGE later.
 */
public class BalloonsPart extends LandscapePart {
	/**
	 * Time before the next balloon in milliseconds, from 20 s to 4 min.
	 */
	private static final Range DELAY_RANGE = new Range(20000, 240000);
	public Range zRange;
	private DelayScript myDelayScript;
	private final ArrayList<Balloon> myBalloons = new ArrayList<Balloon>();
	private final Rectangle myBounds = new Rectangle();

	public BalloonsPart(String name) {
		super(name);
	}

	private final EventListener onDelay = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// A cancelled delay spawns nothing.
			if (myDelayScript.isCancelled()) return;
			spawn();
		}
	};

	private final EventListener onBalloonDisposed = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Balloon balloon = (Balloon) ((EventMessage) event).data;
			// The listener is unhooked first, so a gone balloon no longer links to this part.
			balloon.onDisposed.remove(this);
			myBalloons.remove(balloon);
			// The next balloon is scheduled only once the sky is empty, and never while detached.
			if (isAttached() && myBalloons.isEmpty()) scheduleSpawn();
		}
	};

	@Override
	protected void doInit() {
		// This first delay is replaced by a random one from DELAY_RANGE on each schedule.
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(getLandscape().getStageModel().ticker);
		myDelayScript.onFinishSignal.add(onDelay);
	}

	@Override
	protected void doAttach() {
		// The first balloon comes at once on attach, without any delay.
		spawn();
	}

	@Override
	protected void doDetach() {
		// The part still counts as attached here: the last balloon's disposal starts the delay,
		// which is cancelled after.
		while (!myBalloons.isEmpty()) {
			myBalloons.get(myBalloons.size() - 1).dispose();
		}
		if (myDelayScript.isRunning()) myDelayScript.cancel();
	}

	@Override
	protected void doDispose() {
		myDelayScript.onFinishSignal.remove(onDelay);
	}

	private void scheduleSpawn() {
		// A pending delay is cancelled first, so only one is ever running.
		if (myDelayScript.isRunning()) myDelayScript.cancel();
		myDelayScript.setDelay(RandomUtil.randomLongInRange(DELAY_RANGE));
		myDelayScript.start();
	}

	public void spawn() {
		Container mc = (Container) getLandscape().getYoStage().getTextures().aircraftsTask.getSpriteTree().createDisplayObject(Balloon.SYMBOL_ID);
		Balloon balloon = new Balloon(this, mc);
		Rectangle bounds = getBounds();
		// In from the side the wind comes from: a balloon going right starts past the left edge.
		balloon.setX(balloon.xSpeed > 0 ? bounds.x - balloon.getWidth() / 2 : bounds.x + bounds.width + balloon.getWidth() / 2);
		// The height lies between 30% and 70% of the sky's height. For example, a horizon at 400
		// gives 120 to 280 below bounds.y.
		balloon.setY(bounds.y + RandomUtil.randomFloat(0.3f, 0.7f) * bounds.height);
		balloon.setZ(randomiseTargetZ());
		balloon.onDisposed.add(onBalloonDisposed);
		myBalloons.add(balloon);
		getContentContainer().addChild(balloon);
	}

	/**
	 * The sky over the land, down to its horizon, in the land's space.
	 */
	public Rectangle getBounds() {
		// One rectangle is reused for every call, so callers must not keep it. Its x and y are
		// never set here.
		myBounds.width = getLandscape().getLand().getWidth();
		myBounds.height = getLandscape().getLand().getSkyHorizonLevel();
		return myBounds;
	}

	/**
	 * zRange has to be set before the first spawn.
	 */
	public float randomiseTargetZ() {
		return RandomUtil.randomInRange(zRange);
	}
}
