/*
 * Turns the named children of a house picture into rooms and, when the picture has a sill holding
 * a cat, runs the cat's visits. doAttach collects the rooms, lifts the cat off the sill, hooks its
 * tap to a mew and adds a tick listener that counts down a random 20000 to 90000 ms delay. Once
 * that delay is spent at hour 7 or later, startCat runs a CatSillScript on the stage ticker, and
 * the countdown pauses while it runs. doDetach removes the listener and cancels a running script.
 */
package yo.lib.town.house;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;
import rs.lib.graphics.TouchEvent;
import rs.lib.sound.SoundPool;
import rs.lib.time.TimeTicker;
import rs.lib.ui2.DisplayUtil;
import rs.lib.ui2.TapDetector;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.Landscape;
import yo.lib.town.house.window.CatSillScript;

/**
 * A house whose picture names its parts: each "window..." is a home's window and each "shop..."
 * a shop's. A "sill" with a "cat" on it is where the cat comes to sit, from 7 to 24 h, every 20
 * to 90 seconds once it has gone; it mews when tapped.
 */
public class SimpleHouse extends House {
	private static final Range CAT_DELAY_RANGE = new Range(20000, 90000);
	private Container mySill;
	private Container myCat;
	private CatSillScript myCatScript;
	private float myCatDelayMs;
	private final TapDetector myCatTap = new TapDetector();

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The delay is not counted while a cat script runs, so the next visit's wait starts
			// only after the cat has gone.
			if (myCatScript != null && myCatScript.isRunning()) return;
			myCatDelayMs -= getTicker().elapsed;
			// Before 7 h the delay keeps falling below zero, so the cat comes on the first tick at
			// 7.
			if (myCatDelayMs > 0 || myRealHour < 7) return;
			myCatDelayMs = RandomUtil.randomInRange(CAT_DELAY_RANGE);
			startCat();
		}
	};

	private final TapDetector.TapHandler onCatTap = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent e) {
			SoundPool.Sound sound = myLandscape.getYoStage().getSoundPool().get("yolib/" + myCatScript.tapSoundName);
			sound.volume = 0.3f;
			sound.play();
		}
	};

	public SimpleHouse(Landscape landscape) {
		super(landscape);
	}

	@Override
	protected void doAttach() {
		// Cleared first so that attaching again does not add the same windows twice.
		myRooms.clear();
		for (int i = 0; i < myContainer.children.size(); i++) {
			DisplayObject child = myContainer.children.get(i);
			if (child.name == null) continue;
			if (child.name.startsWith("window")) myRooms.add(new Room(Room.LIVING, child));
			if (child.name.startsWith("shop")) myRooms.add(new Room(Room.SHOP, child));
		}
		mySill = (Container) myContainer.getChildByName("sill");
		if (mySill == null) return;
		// The cat is lifted off the sill and hooked to its tap handler on the first attach only;
		// later attaches reuse it.
		if (myCat == null) {
			myCat = (Container) mySill.getChildByName("cat");
			if (myCat == null) return;
			mySill.removeChild(myCat);
			myCat.setInteractive(true);
			myCatTap.attach(myCat, onCatTap);
		}
		myCatDelayMs = RandomUtil.randomInRange(CAT_DELAY_RANGE);
		getTicker().tickSignal.add(onTick);
	}

	@Override
	protected void doDetach() {
		// Without a cat no listener was added, so there is nothing to undo.
		if (myCat == null) return;
		getTicker().tickSignal.remove(onTick);
		if (myCatScript != null && myCatScript.isRunning()) myCatScript.cancel();
	}

	private TimeTicker getTicker() {
		return myLandscape.getStageModel().ticker;
	}

	private void startCat() {
		myCatScript = new CatSillScript(mySill);
		myCatScript.setMc(myCat);
		myCatScript.right = DisplayUtil.getWidth(mySill);
		myCatScript.y1 = DisplayUtil.getSize(myCat, new Point2()).y;
		myCatScript.y2 = 0;
		myCatScript.inTime = 1500;
		myCatScript.outTime = 1500;
		myCatScript.setTicker(getTicker());
		myCatScript.start();
	}
}
