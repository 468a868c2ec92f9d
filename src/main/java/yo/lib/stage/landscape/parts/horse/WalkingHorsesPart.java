package yo.lib.stage.landscape.parts.horse;

import rs.lib.Range;
import rs.lib.graphics.Sprite;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;
import rs.lib.ui2.ClipSet;
import rs.lib.util.RandomUtil;

import yo.lib.stage.landscape.LandscapePart;

/**
 * A pasture of the land where a horse or a cow of each role grazes in the area. One that leaves
 * is followed, DELAY_RANGE later, by another that walks in.
 */
public class WalkingHorsesPart extends LandscapePart {
	/**
	 * Time before a new animal comes, ms: 1 to 5 min.
	 */
	private static final Range DELAY_RANGE = new Range(60000, 300000);
	private final HorseWalkingArea myArea;
	private final int[] myRoles;
	private final WalkingHorsePart[] myHorses;
	private final DelayScript[] myDelays;

	public WalkingHorsesPart(String name, HorseWalkingArea area, int[] roles) {
		super(name);
		myArea = area;
		myRoles = roles;
		// There is one slot per role. A null slot has no animal and may be refilled.
		myHorses = new WalkingHorsePart[roles.length];
		myDelays = new DelayScript[roles.length];
	}

	@Override
	protected void doAttach() {
		for (int i = 0; i < myRoles.length; i++) {
			// On reattach only empty slots are requested, and animals kept from before stay where
			// they are.
			if (myHorses[i] == null) requestHorse(i, false);
		}
	}

	@Override
	protected void doDetach() {
		// Pending arrivals are cancelled, so their slots stay empty until the next attach refills
		// them.
		for (DelayScript delay : myDelays) {
			if (delay != null && delay.isRunning()) delay.cancel();
		}
	}

	private void requestHorse(final int index, final boolean walkIn) {
		getLandscape().requestHorseSource(myRoles[index], new ClipSet.Callback() {
			@Override
			public void onReady(ClipSet clipSet) {
				// The source comes later: by then the part may be detached or the slot filled. A
				// missing clip set gives no animal.
				if (clipSet == null || !isAttached() || myHorses[index] != null) return;
				WalkingHorsePart part = new WalkingHorsePart(WalkingHorsesPart.this, myArea, myRoles[index], (Sprite[]) clipSet.getClips());
				myHorses[index] = part;
				add(part);
				// A later arrival walks in, while those requested on attach appear already grazing
				// at random places.
				if (walkIn) {
					part.walkIn();
				} else {
					part.randomisePositionDirection();
					part.browse();
				}
			}
		});
	}

	/**
	 * The horse has left the area: its part goes, and another comes later.
	 */
	public void onExit(WalkingHorsePart part) {
		for (int i = 0; i < myHorses.length; i++) {
			// Only the matching slot is cleared and rescheduled.
			if (myHorses[i] != part) continue;
			myHorses[i] = null;
			remove(part);
			scheduleHorse(i);
		}
	}

	private void scheduleHorse(final int index) {
		DelayScript delay = new DelayScript(RandomUtil.randomLongInRange(DELAY_RANGE));
		delay.setTicker(getLandscape().getStageModel().ticker);
		delay.onFinishCallback = new Script.FinishListener() {
			@Override
			public void onEvent(Script script) {
				if (!script.isCancelled()) requestHorse(index, true);
			}
		};
		// This overwrites any earlier delay of the slot, and only this latest one can be cancelled
		// on detach.
		myDelays[index] = delay;
		delay.start();
	}
}
