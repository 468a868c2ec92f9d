package yo.lib.planes;

/**
 * A plane flying level across the airport, from where it stands moved by the offset.
 */
public class PlaneFlyby extends PlaneTween {
	private float myOffset = 0;

	public PlaneFlyby(PlaneActor plane) {
		super(plane);
	}

	public void setOffset(float value) {
		myOffset = value;
	}

	@Override
	protected void doStart() {
		// The offset is applied before the base start, so the fade-in begins at the shifted place.
		myActor.setX(myActor.getX() + myOffset);
		super.doStart();
	}
}
