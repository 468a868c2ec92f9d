package yo.lib.town.street;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.RandomUtil;

import yo.lib.town.man.CarRideToDoorScript;
import yo.lib.town.man.ClassicCreatureFactory;
import yo.lib.town.man.Man;
import yo.lib.town.man.ManRouteScript;
import yo.lib.town.man.moroz.Moroz;

/**
 * The people of the street, from 7 to 24 h: one every 3 to 20 seconds comes out of a door, walks
 * in from the edge of the screen, or comes home by car or leaves by car from a door; each walks to
 * another free door or off the screen. In the New Year season Ded Moroz walks by now and then.
 */
public class MenController extends AbstractStreetSpawnController {
	/**
	 * One spawn every 3 to 20 seconds of the stage clock.
	 */
	private static final Range DELAY_RANGE = new Range(3000, 20000);
	private static final float CAR_RIDE_CHANCE = 0.25f;
	private static final float DOOR_CHANCE = 0.4f;
	private static final float MOROZ_CHANCE = 0.3f;
	private static final String[] KINDS = new String[] {"new_man", "new_man", "woman", "woman", "boy"};
	private final Router myRouter = new Router();
	private Moroz myMoroz;

	public MenController(StreetLife host) {
		super(host);
		myDelayRange = DELAY_RANGE;
	}

	public Router getRouter() {
		return myRouter;
	}

	@Override
	protected boolean doCanSpawn() {
		float h = myHost.stageModel.moment.getLocalRealHour();
		// Strictly between: at 7.0 no one comes.
		return h > 7 && h < 24;
	}

	@Override
	protected int doProvideSaturateCount() {
		// Two are placed on the screen at start.
		return 2;
	}

	@Override
	protected void doSpawn(boolean follow) {
		// Moroz comes only on a follow spawn, and one at a time; myMoroz is cleared when he is
		// disposed.
		if (follow && myMoroz == null && isMorozTime() && Math.random() < MOROZ_CHANCE) {
			spawnMoroz();
			return;
		}
		StreetDoorLocation door = randomiseFreeDoor(null);
		// A single draw picks the way. With a free door on a follow spawn: below 0.25 car ride,
		// below 0.65 out of the door, else in from an edge.
		double r = Math.random();
		if (door != null && follow && r < CAR_RIDE_CHANCE) {
			int where = Math.random() < 0.5 ? CarRideToDoorScript.HOME : CarRideToDoorScript.AWAY;
			myHost.runScript(new CarRideToDoorScript(randomiseMan(), door, where));
			return;
		}
		Man man = randomiseMan();
		// At start, r below 0.65 brings him out of a door, since a car ride needs follow.
		if (door != null && r < CAR_RIDE_CHANCE + DOOR_CHANCE) {
			door.add(man);
			door.spawn(man);
			return;
		}
		StreetLocation start = new StreetLocation();
		start.road = myHost.street;
		// Later spawns come from past an edge; those placed at start stand anywhere on the street.
		start.x = follow ? randomiseEdge(Math.random() < 0.5).x : RandomUtil.randomFloat(myHost.street.x1, myHost.street.x2);
		walk(man, start);
	}

	/**
	 * Another free door half the time, else off the screen on the side the man does not stand on.
	 */
	public StreetLocation randomiseRouteFinish(Man man, StreetDoorLocation from) {
		if (Math.random() < 0.5) {
			StreetDoorLocation door = randomiseFreeDoor(from);
			if (door != null) return door;
		}
		// Standing right of the middle sends him past the left edge, so he crosses the screen.
		// With no free door the edge is used as well.
		return randomiseEdge(man.getX() > (myHost.street.x1 + myHost.street.x2) / 2);
	}

	private void walk(Man man, StreetLocation start) {
		man.setX(start.x);
		man.setZ(myHost.street.randomiseZ());
		myHost.addActor(man);
		ArrayList<StreetLocation> route = myRouter.buildRoute(start, randomiseRouteFinish(man, null));
		man.runScript(new ManRouteScript(man, route));
	}

	private StreetLocation randomiseEdge(boolean left) {
		StreetLocation edge = new StreetLocation();
		edge.road = myHost.street;
		// 100 units times the vector scale beyond the street's end.
		float margin = 100 * myHost.getVectorScale();
		edge.x = left ? myHost.street.x1 - margin : myHost.street.x2 + margin;
		return edge;
	}

	private StreetDoorLocation randomiseFreeDoor(StreetDoorLocation except) {
		ArrayList<StreetDoorLocation> free = new ArrayList<StreetDoorLocation>();
		for (StreetDoorLocation door : myHost.getDoorLocations()) {
			// The start door is excluded, so a route never ends where it began.
			if (door != except && !door.isBusy()) free.add(door);
		}
		return free.isEmpty() ? null : free.get((int) (Math.random() * free.size()));
	}

	private Man randomiseMan() {
		// new_man and woman each come two times in five, boy once in five.
		Man man = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), KINDS[(int) (Math.random() * KINDS.length)]);
		man.randomise();
		return man;
	}

	private boolean isMorozTime() {
		return myHost.stageModel.newYearMonitor.isNewYear() && myHost.stageModel.haveFun();
	}

	private void spawnMoroz() {
		myMoroz = (Moroz) ClassicCreatureFactory.create(myHost.getCreatureContext(), "moroz");
		myMoroz.randomise();
		myMoroz.onDisposed.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				// Cleared so that another Moroz can come later.
				myMoroz = null;
			}
		});
		walk(myMoroz, randomiseEdge(Math.random() < 0.5));
	}
}
