package yo.lib.town.house;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.Point2;
import rs.lib.ui2.DisplayUtil;

import yo.lib.town.man.Man;
import yo.lib.town.street.StreetLife;

/**
 * A house's door on a street: its picture, whose "leaf" swings open for the people who go
 * through and shuts a moment after them, and the point in front of it in the street's container,
 * where they come out.
 */
public class Door {
	private static final float CLOSE_DELAY_MS = 800;
	public final Point2 enterScreenPoint;
	private final StreetLife myStreetLife;
	private final SlidingDoor mySlidingDoor;
	/**
	 * Counts down on ticks after close(); at zero or below the leaf shuts.
	 */
	private float myCloseDelayMs = 0;

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Elapsed ms of the tick; the listener then removes itself, so each close shuts the
			// leaf once.
			myCloseDelayMs -= myStreetLife.stageModel.ticker.elapsed;
			if (myCloseDelayMs > 0) return;
			myStreetLife.stageModel.ticker.tickSignal.remove(onTick);
			mySlidingDoor.close();
		}
	};

	public Door(StreetLife streetLife, DisplayObjectContainer dob) {
		myStreetLife = streetLife;
		Point2 size = DisplayUtil.getSize(dob, new Point2());
		// The door's bottom centre, taken through screen space into the street's content
		// container.
		Point2 point = DisplayUtil.localToGlobal(dob, new Point2(size.x / 2, size.y));
		enterScreenPoint = DisplayUtil.globalToLocal(streetLife.getContentContainer(), point);
		DisplayObject leaf = dob.getChildByName("leaf");
		// Without a "leaf" open, close and dispose do nothing.
		mySlidingDoor = leaf == null ? null : new SlidingDoor(leaf);
	}

	/**
	 * The man in the doorway, inside yet, on the street.
	 */
	public void spawnMan(Man man) {
		man.setX(enterScreenPoint.x);
		// At the street's front depth z1, hidden until the door script brings him out.
		man.setZ(myStreetLife.street.z1);
		man.setDirection(Man.FRONT);
		man.setOutside(false);
		if (!myStreetLife.isChild(man)) myStreetLife.addActor(man);
	}

	public void open() {
		if (mySlidingDoor == null) return;
		// Opening drops a pending close, so a second man keeps the door open.
		myStreetLife.stageModel.ticker.tickSignal.remove(onTick);
		mySlidingDoor.open();
	}

	public void close() {
		if (mySlidingDoor == null) return;
		// Each close restarts the full 800 ms wait.
		myCloseDelayMs = CLOSE_DELAY_MS;
		myStreetLife.stageModel.ticker.tickSignal.add(onTick);
	}

	public void dispose() {
		if (mySlidingDoor == null) return;
		myStreetLife.stageModel.ticker.tickSignal.remove(onTick);
		mySlidingDoor.dispose();
	}
}
