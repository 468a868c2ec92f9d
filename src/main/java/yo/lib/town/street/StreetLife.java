/*
 * Runs the street's actors through the landscape part's life cycle. Preload queues the actors'
 * sprite tree. Attach builds the creature context and particle manager, initialises the street,
 * and collects door locations from the parent's pictures. It then starts the car, motorbike and
 * people controllers, and last subscribes to the stage ticker, which ticks them every frame. The
 * ghosts controller is created and removed separately as Halloween and fun change. Detach undoes
 * all of this, roughly in reverse: it stops ticks, announces detach, disposes controllers, cancels
 * running scripts, and disposes actors, particle containers and doors.
 */
package yo.lib.town.street;

import java.util.ArrayList;

import dragonBones.ArmatureFactory;

import rs.lib.Projector;
import rs.lib.actor.Actor;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.script.Script;
import rs.lib.task.CompositeTask;
import rs.lib.texture.SpriteTree;
import rs.lib.texture.SpriteTreeLoadTask;

import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.YoStage;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.stage.landscape.ParticleManager;
import yo.lib.stage.model.YoStageModelDelta;
import yo.lib.town.car.CarStreet;
import yo.lib.town.car.CarsController;
import yo.lib.town.house.Door;
import yo.lib.town.man.CreatureContext;

/**
 * The life of a street: people, cars, motorbikes, and on Halloween ghosts, seen through the
 * projector, in the part's container over the houses. The landscape gives the street where people
 * walk, the car street and the ghosts' points; the doors are the "door" pictures of the houses
 * beside the part. The actors' pictures and figures come from the sprite tree at ACTORS_PATH.
 */
public class StreetLife extends LandscapePart {
	/**
	 * Path of the sprite tree of the street's actors, under the stage model's clip folder.
	 */
	public static final String ACTORS_PATH = "stage/street_life";
	/**
	 * At most this many gifts lie in the street.
	 */
	private static final int PARTICLE_LIMIT = 150;

	/**
	 * street and carStreet have to be set before attach: doAttach calls street.init, and every
	 * door location is given both.
	 */
	public Projector projector;
	public Street street;
	public CarStreet carStreet;
	/**
	 * Where ghosts show on Halloween; none when null.
	 */
	public LandscapePoint[] ghostPoints;
	/**
	 * Dispatched in doDetach after ticks stop but before the controllers are disposed.
	 */
	public EventDispatcher onDetach = new EventDispatcher();
	SpriteTree myActorsSpriteTree;

	/**
	 * Only set by doContributePreloadTask, so doAttach depends on the preload having run and
	 * finished.
	 */
	private SpriteTreeLoadTask myTreeTask;
	private CreatureContext myCreatureContext;
	private ParticleManager myParticleManager;
	private CarsController myCarsController;
	private MenController myMenController;
	private GhostsController myGhostsController;
	/**
	 * Ticked in the order they were added: cars, motorbikes, then people.
	 */
	private final ArrayList<AbstractStreetSpawnController> myControllers = new ArrayList<AbstractStreetSpawnController>();
	/**
	 * Handed out as the live list by getDoorLocations, so MenController sees every door findDoors
	 * added.
	 */
	private final ArrayList<StreetDoorLocation> myDoorLocations = new ArrayList<StreetDoorLocation>();
	/**
	 * Scripts started by runScript. Each one removes itself on finish, and the rest are cancelled
	 * on detach.
	 */
	private final ArrayList<Script> myScripts = new ArrayList<Script>();

	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// The controllers count their spawn delays in ms of this same clock.
			float dt = stageModel.ticker.elapsed;
			for (int i = 0; i < myControllers.size(); i++) {
				myControllers.get(i).tick(dt);
			}
			// Ticked apart from myControllers, since updateGhosts can create or drop it at any
			// time.
			if (myGhostsController != null) myGhostsController.tick(dt);
		}
	};

	private final EventListener onActorDisposed = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Keeps the street's own list free of disposed actors.
			street.remove((Actor) ((EventMessage) e).data);
		}
	};

	private final Script.FinishListener onScriptFinish = new Script.FinishListener() {
		@Override
		public void onEvent(Script script) {
			myScripts.remove(script);
		}
	};

	public StreetLife(String name) {
		super(name);
	}

	@Override
	protected void doContributePreloadTask(CompositeTask task, YoStage stage) {
		// For example, a clipDir of "clips" loads from "clips/stage/street_life".
		myTreeTask = new SpriteTreeLoadTask(stage.getRenderer(), stageModel.clipDir + "/" + ACTORS_PATH, getVectorScale());
		task.add(myTreeTask);
	}

	@Override
	protected void doAttach() {
		myActorsSpriteTree = myTreeTask.getSpriteTree();
		myCreatureContext = new CreatureContext(this, new ArmatureFactory(myActorsSpriteTree));
		myParticleManager = new ParticleManager(PARTICLE_LIMIT);
		street.init(this);
		// Doors are looked for among the parent's pictures, not only this part's.
		findDoors(myParent.getContentContainer());
		myCarsController = new CarsController(this);
		myMenController = new MenController(this);
		myControllers.add(myCarsController);
		myControllers.add(new MotorbikesController(this));
		myControllers.add(myMenController);
		// start can spawn people at once, and MenController reads the street and door locations,
		// so those must be ready before this loop.
		for (int i = 0; i < myControllers.size(); i++) {
			myControllers.get(i).start();
		}
		updateGhosts();
		// Subscribed last so that no tick reaches a controller that has not started.
		stageModel.ticker.tickSignal.add(onTick);
	}

	@Override
	protected void doDetach() {
		// Unsubscribed first so no tick reaches a controller being disposed.
		stageModel.ticker.tickSignal.remove(onTick);
		onDetach.dispatch(new Event("detach"));
		for (int i = 0; i < myControllers.size(); i++) {
			myControllers.get(i).dispose();
		}
		myControllers.clear();
		if (myGhostsController != null) {
			myGhostsController.dispose();
			myGhostsController = null;
		}
		// Iterates a copy, since a cancelled script's finish listener may remove it from myScripts
		// during the loop.
		for (Script script : new ArrayList<Script>(myScripts)) {
			if (script.isRunning()) script.cancel();
		}
		myScripts.clear();
		Container container = getContentContainer();
		// Walks backwards because disposing a child may take it out of the list.
		for (int i = container.children.size() - 1; i >= 0; i--) {
			DisplayObject dob = container.children.get(i);
			if (dob instanceof Actor || "particleContainer".equals(dob.name)) dob.dispose();
		}
		for (int i = 0; i < myDoorLocations.size(); i++) {
			myDoorLocations.get(i).door.dispose();
		}
		myDoorLocations.clear();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		for (int i = 0; i < myControllers.size(); i++) {
			myControllers.get(i).stageModelChange(delta);
		}
		// Ghosts are rechecked only when the whole model, the day or the fun setting changes.
		if (delta.all || delta.day || delta.fun) updateGhosts();
		if (myGhostsController != null) myGhostsController.stageModelChange(delta);
	}

	/**
	 * Ghosts walk the street on Halloween, when the scene has its fun.
	 */
	private void updateGhosts() {
		// doStageModelChange can call this while detached; ghosts are only created for an attached
		// street.
		if (!isAttached()) return;
		boolean need = ghostPoints != null && stageModel.getDay().isNotableDate(MomentDay.HALLOWEEN) && stageModel.haveFun();
		// Acts only when the need differs from the current state, so there is at most one ghosts
		// controller.
		if (need == (myGhostsController != null)) return;
		if (need) {
			myGhostsController = new GhostsController(this);
			myGhostsController.vectorPoints = ghostPoints;
			myGhostsController.start();
			return;
		}
		myGhostsController.dispose();
		myGhostsController = null;
	}

	private void findDoors(DisplayObjectContainer container) {
		for (int i = 0; i < container.children.size(); i++) {
			DisplayObject dob = container.children.get(i);
			// Skips this part's own picture and anything that is not a container. A "door"
			// container is not searched further, so a door inside a door is not found.
			if (dob == getDob() || !(dob instanceof DisplayObjectContainer)) continue;
			if ("door".equals(dob.name)) {
				Door door = new Door(this, (DisplayObjectContainer) dob);
				// The tag numbers doors in the order found: "door0", "door1" and so on.
				myDoorLocations.add(new StreetDoorLocation(this, door, "door" + myDoorLocations.size(), street, carStreet));
			} else {
				findDoors((DisplayObjectContainer) dob);
			}
		}
	}

	public SpriteTree getActorsSpriteTree() {
		return myActorsSpriteTree;
	}

	public CreatureContext getCreatureContext() {
		return myCreatureContext;
	}

	public ParticleManager getParticleManager() {
		return myParticleManager;
	}

	public CarsController getCarsController() {
		return myCarsController;
	}

	public MenController getMenController() {
		return myMenController;
	}

	public ArrayList<StreetDoorLocation> getDoorLocations() {
		return myDoorLocations;
	}

	/**
	 * ManRouteScript uses this so it removes a man only while he is still in this container.
	 */
	public boolean isChild(Actor actor) {
		return actor.parent == getContentContainer();
	}

	/**
	 * On the street, among the others by its depth.
	 */
	public void addActor(Actor actor) {
		getContentContainer().addChild(actor);
		// Re-applies the depth the actor already had, now that it has a parent.
		actor.setZ(actor.getZ());
		street.add(actor);
		// The listener drops a disposed actor from the street; removeActor unhooks it first, so
		// removal happens only once.
		actor.onDisposed.add(onActorDisposed);
	}

	public void removeActor(Actor actor) {
		actor.onDisposed.remove(onActorDisposed);
		street.remove(actor);
		getContentContainer().removeChild(actor);
	}

	/**
	 * Runs a script of the street on the stage clock until it ends or the street goes.
	 */
	public void runScript(Script script) {
		myScripts.add(script);
		// Replaces any finish callback the script already had.
		script.onFinishCallback = onScriptFinish;
		// The ticker is set before start, so the script runs on the stage clock from its first
		// tick.
		script.setTicker(stageModel.ticker);
		script.start();
	}
}
