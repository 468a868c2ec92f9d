/*
 * Spawns ghost actors at a fixed set of landscape points on a street and, on Halloween, keeps one
 * death actor alive, respawning it at a new point each time it finishes. doStart sizes the
 * occupancy array from vectorPoints, so those points must be assigned before start. Each actor
 * holds one slot in myPointsTaken from spawn until its finish listener releases it. Day changes
 * from the stage model switch the spawn delay range and add or remove the death actor.
 */
package yo.lib.town.street;

import rs.lib.Log2;
import rs.lib.Projector;
import rs.lib.Range;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.sprite.Sprite;
import rs.lib.util.RandomUtil;

import yo.lib.effects.halloween.Ghost;
import yo.lib.model.location.moment.MomentDay;
import yo.lib.stage.landscape.Landscape;
import yo.lib.stage.landscape.LandscapePoint;
import yo.lib.stage.model.YoStageModelDelta;

public class GhostsController extends AbstractStreetSpawnController {
	private static final boolean GHOSTS_ENABLED = true;
	private static final int IDENTITY_VOLUME_Z = 805;
	/**
	 * Both bounds are equal, so Halloween spawns are spaced by a fixed 1000 ms.
	 */
	private static final Range HALLOWEEN_DELAY_RANGE = new Range(1000, 1000);
	private static final Range REGULAR_DELAY_RANGE = new Range(60 * 1000, 4 * 60 * 1000);
	private Ghost myDeath;
	/**
	 * Parallel to vectorPoints: each slot holds the actor standing on that point, or null when the
	 * point is vacant.
	 */
	private Ghost[] myPointsTaken;
	
	private EventListener onGhostFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// Detaches itself before disposal, frees the ghost's point and lowers the count so
			// doSpawn may create another ghost.
			Ghost ghost = (Ghost)((EventMessage)e).data;
			ghost.onFinish.remove(onGhostFinish);
			ghost.dispose();
			releasePoint(ghost);
			myGhostCount--;
		}
	};
	
	private EventListener onDeathFinish = new EventListener() {

		@Override
		public void onEvent(Event e) {
			// After disposal myDeath is null, so updateDeathLife spawns a fresh death at a new
			// random point if it is still Halloween.
			releasePoint(myDeath);
			disposeDeath();
			updateDeathLife();
		}
	};
	
	/**
	 * Spawn points for ghosts and death, must be set before start
	 */
	public LandscapePoint[] vectorPoints = null;
	private int myGhostCount = 0;

	public GhostsController(StreetLife host) {
		super(host);
	}
	
	@Override
	protected void doStart() {
		updateDelayRange();
		// Allocated before updateDeathLife because spawnDeath needs free slots to take a point.
		myPointsTaken = new Ghost[vectorPoints.length];
		updateDeathLife();
	}
	
	private void updateDelayRange() {
		myDelayRange = REGULAR_DELAY_RANGE;
		if (myHost.stageModel.getDay().isNotableDate(MomentDay.HALLOWEEN)) {
			myDelayRange = HALLOWEEN_DELAY_RANGE;
		}
	}

	@Override
	protected void doDispose() {
		if (myDeath != null) disposeDeath();
	}

	@Override
	protected boolean doCanSpawn() {
		return true;
	}

	@Override
	protected int doProvideSaturateCount() {
		return 1;
	}

	@Override
	protected void doSpawn(boolean deferred) {
		// Caps live ghosts at four; the count is raised in spawnGhost and lowered when a ghost
		// finishes or cannot be placed.
		if (myGhostCount < 4) spawnGhost();
	}

	private void spawnGhost() {
		Log2.log("spawnGhost()");
		myGhostCount++;
		Landscape landscape = myHost.getLandscape();
		
		float ss = myHost.getVectorScale();
		
		String selector = (Math.random() < 0.5) ? "Ghost2Symbol" : "Ghost1Symbol"; 
		Sprite sprite = myHost.myActorsSpriteTree.createSprite(selector);

		Ghost ghost = new Ghost(landscape, sprite, "ghost");
		ghost.autodispose = true;
		ghost.setBodyAlpha(0.1f);
		ghost.applyLightToFace = false;
		ghost.applyLightToBody = false;
		ghost.setZOrderUpdateEnabled(true);
		ghost.setProjector(myHost.projector);
		ghost.identityVolumeZ = IDENTITY_VOLUME_Z * myHost.getVectorScale();
		ghost.lifeDelayMs = 15000;
		
		// The point is reserved before positioning; with every point occupied the ghost is
		// disposed and the count restored.
		LandscapePoint p = takeRandomPoint(ghost);

		if (p == null) {
			Log2.warning("Ghost spawn skipped because no spawn points available.");
			ghost.dispose();
			myGhostCount--;
			return;
		}
		
		ghost.setX(p.x * ss);
		// A NaN height is placed at 0 instead of being scaled.
		ghost.setY(Float.isNaN(p.y) ? 0 : p.y * ss);
		ghost.setZ(ghost.getProjector().projectZ(p.z * ss));
		
		myHost.getContentContainer().addChild(ghost);
		ghost.onFinish.add(onGhostFinish);
		ghost.start();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			updateDelayRange();
			updateDeathLife();
		}
	}
	
	private void updateDeathLife() {
		boolean need = myHost.stageModel.getDay().isNotableDate(MomentDay.HALLOWEEN);
		
		// Returns when the death's presence already matches the day, so repeated day changes
		// neither duplicate nor drop it.
		if (need == (myDeath != null)) return;
		
		if (need) spawnDeath();
		else disposeDeath();
	}
	
	private void spawnDeath() {
		
		if (myDeath != null) {
			Log2.warning("myDeath is not null");
			return;
		}
		
		Sprite deathSprite = myHost.getActorsSpriteTree().createSprite("DeathSymbol");
		myDeath = new Ghost(myHost.getLandscape(), deathSprite, "death"); 
		myDeath.setZOrderUpdateEnabled(true);
		myDeath.identityVolumeZ = IDENTITY_VOLUME_Z * myHost.getVectorScale();
		myDeath.setProjector(myHost.projector);
		myHost.getContentContainer().addChild(myDeath);
		myDeath.onFinish.add(onDeathFinish);
		
		Projector projector = myHost.projector;
		float ss = myHost.getVectorScale();
		LandscapePoint p = takeRandomPoint(myDeath);
		if (p == null) {
			Log2.warning("Ghost spawn skipped because no spawn points available.");
			return;
		}
		myDeath.setX(p.x * ss);
		myDeath.setY(Float.isNaN(p.y) ? 0 : p.y * ss);
		myDeath.setZ(projector.projectZ(p.z * ss));
		// Picks direction 1 or 2 with equal odds.
		myDeath.setDirection((Math.random() < 0.5) ? 1 : 2);
		// Life delay falls between 10000 and 25000 ms; a random value of 0.4 gives (10 + 6) * 1000
		// = 16000.
		myDeath.lifeDelayMs = (float)((10 + 15 * Math.random()) * 1000);
		myDeath.start();
	}
	
	private void disposeDeath() {
		if (myDeath == null) return;
		releasePoint(myDeath);
		// Removes from the container only when the death is still attached.
		if (myDeath.parent != null) myHost.getContentContainer().removeChild(myDeath);
		myDeath.onFinish.remove(onDeathFinish);
		myDeath.dispose();
		myDeath = null;
	}
	
	private LandscapePoint takeRandomPoint(Ghost ghost) {
		int n = randomiseVacantPointIndex();
		if (n == -1) return null;
		LandscapePoint rpt = vectorPoints[n];
		takePoint(n, ghost);
		return rpt;
	}

	private int randomiseVacantPointIndex() {
		// Scans forward from a random start, wrapping at the end; with four points, start 2 and
		// slots 2 and 3 taken, it returns 0. After the loop the index is back at the start, so the
		// check below yields -1 only when every point is taken.
		int randomIndex = RandomUtil.randomIndex(vectorPoints);
		int count = vectorPoints.length;
		for (int i = 0; i < count; i++) {
			if (myPointsTaken[randomIndex] == null) return randomIndex;
			randomIndex++;
			if (randomIndex == count) randomIndex = 0;
		}
		// all points taken, check last again
		if (myPointsTaken[randomIndex] != null) return -1;

		return randomIndex;
	}

	private void takePoint(int n, Ghost ghost) {
		// The occupant is overwritten even after the log.
		if (myPointsTaken[n] != null) Log2.severe("GhostsController.takePoint(), point already taken, index=" + n + ", ghost=" + ghost);
		myPointsTaken[n] = ghost;
	}

	private void releasePoint(Ghost ghost) {
		int len = myPointsTaken.length;
		// Matches by reference; an actor that holds no slot leaves the array unchanged.
		for (int i = 0; i < len; i++) if (ghost == myPointsTaken[i]) {
			myPointsTaken[i] = null;
			return;
		}
	}

}
