package yo.lib.sound;

import java.util.ArrayList;

import rs.lib.time.TimerQueue;

import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

/**
 * The nature sounds of a landscape: the voices it is given play on a UniversalSoundContext under
 * the stage's sound controller, each by its controller's rules, read again from the stage model at
 * each change of it. They play while the landscape plays and is on stage.
 */
public class NatureSoundPart extends LandscapePart {
	/**
	 * Voice flags, each a power of two, are ORed into the constructor's argument; BIRDS | POND is
	 * 9.
	 */
	public static final int BIRDS = 1;
	public static final int CRICKETS = 2;
	public static final int DOG = 4;
	/**
	 * Frogs, ducks, geese and cranes.
	 */
	public static final int POND = 8;
	public static final int SHEEP = 16;

	private final int myVoices;
	private UniversalSoundContext myContext;
	private final ArrayList<MultiSoundController> myControllers = new ArrayList<MultiSoundController>();

	public NatureSoundPart(int voices) {
		myVoices = voices;
	}

	@Override
	protected void doAttach() {
		myContext = new UniversalSoundContext(getSoundManager(), stageModel);
		// The timer queue is set before any controller is made, since the controllers play on it.
		myContext.timerQueue = new TimerQueue();
		// Read before the first update, so the controllers decide from the current model.
		myContext.readStageModel();
		if ((myVoices & BIRDS) != 0) myControllers.add(new BirdMultiSoundController1(myContext));
		if ((myVoices & CRICKETS) != 0) myControllers.add(new CricketSoundController(myContext));
		if ((myVoices & DOG) != 0) myControllers.add(new DogMultiSoundController(myContext));
		if ((myVoices & POND) != 0) myControllers.add(new PondSoundController(myContext));
		if ((myVoices & SHEEP) != 0) myControllers.add(new SheepFlockSoundController(myContext));
		// The controllers decide what to play before the context starts playing.
		update();
		myContext.setPlay(isPlay());
	}

	@Override
	protected void doDetach() {
		myContext.dispose();
		myContext = null;
		// A later attach makes new controllers on a new context; the old pools went with the old
		// context's dispose.
		myControllers.clear();
	}

	@Override
	protected void doPlay(boolean value) {
		myContext.setPlay(value);
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// Changes that come when no context exists are dropped; attach reads the model afresh.
		if (myContext == null) return;
		myContext.readStageModel();
		update();
	}

	private void update() {
		for (int i = 0; i < myControllers.size(); i++) {
			myControllers.get(i).update();
		}
	}
}
