package yo.lib.planes;

/**
 * A plane crossing the airport on a slope, its height changing until it reaches the line at
 * margin, where it flies on level.
 */
public class PlaneCrossing extends PlaneTween {
	public PlaneCrossing(PlaneActor plane) {
		super(plane);
	}

	@Override
	protected void doTick(float dt) {
		super.doTick(dt);
		float y = myActor.getY();
		// Once the slope passes margin in its own direction, the plane is pinned at margin and
		// flies level from then on.
		if ((myActor.ySpeed > 0 && y > margin) || (myActor.ySpeed < 0 && y < margin)) {
			myActor.setY(margin);
			myActor.ySpeed = 0;
		}
	}
}
