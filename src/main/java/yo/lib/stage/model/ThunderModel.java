package yo.lib.stage.model;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.stage.model.thunder.Thunderbolt;
import yo.lib.stage.model.thunder.ThunderboltEvent;

/**
 * Strikes lightning while the weather has a thunderstorm, on the stage's time: a bolt every 5 to
 * 30 s, each flashing for 100 to 400 ms. Every bolt is told as start, flash start, flash end and
 * finish, in that order.
 */
public class ThunderModel {
	public EventDispatcher onStart = new EventDispatcher();
	public EventDispatcher onFlashStart = new EventDispatcher();
	public EventDispatcher onFlashEnd = new EventDispatcher();
	public EventDispatcher onFinish = new EventDispatcher();

	private final YoStageModel myModel;
	private boolean myIsStorm = false;
	/**
	 * Counts down only while no bolt flashes.
	 */
	private long myNextBoltMs;
	private Thunderbolt myBolt;
	private long myFlashLeftMs;

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			tick(myModel.ticker.elapsed);
		}
	};

	public ThunderModel(YoStageModel model) {
		myModel = model;
	}

	/**
	 * Starts or stops the storm as the weather says.
	 */
	void update() {
		// Acts only on a change of storm state, so repeated updates do not restart the countdown.
		boolean storm = myModel.getWeather().sky.thunderstorm.have();
		if (myIsStorm == storm) return;
		myIsStorm = storm;
		if (storm) {
			// The first bolt of a storm comes 5 to 30 s after it begins.
			myNextBoltMs = RandomUtil.range(5000, 30000);
			myModel.ticker.tickSignal.add(onTick);
			return;
		}
		myModel.ticker.tickSignal.remove(onTick);
		// A bolt still flashing when the storm stops is ended at once, so its flashEnd and finish
		// are still told.
		if (myBolt != null) endBolt();
	}

	private void tick(long dt) {
		// While a bolt flashes, the countdown to the next one waits; endBolt restarts it.
		if (myBolt != null) {
			myFlashLeftMs -= dt;
			if (myFlashLeftMs <= 0) endBolt();
			return;
		}
		myNextBoltMs -= dt;
		if (myNextBoltMs > 0) return;
		// Pan from -1 at the left edge to 1 at the right.
		myBolt = new Thunderbolt(RandomUtil.randomFloat(-1, 1));
		myFlashLeftMs = RandomUtil.range(100, 400);
		onStart.dispatch(new ThunderboltEvent("start", myBolt));
		onFlashStart.dispatch(new ThunderboltEvent("flashStart", myBolt));
	}

	private void endBolt() {
		// The model is settled, with no bolt and a new countdown, before any listener hears
		// flashEnd or finish.
		Thunderbolt bolt = myBolt;
		myBolt = null;
		myNextBoltMs = RandomUtil.range(5000, 30000);
		onFlashEnd.dispatch(new ThunderboltEvent("flashEnd", bolt));
		onFinish.dispatch(new ThunderboltEvent("finish", bolt));
	}
}
