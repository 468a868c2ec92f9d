package yo.lib.town.car;

/**
 * The road of the cars, in lanes one behind the other.
 */
public class CarStreet {
	public final Lane[] lanes;

	/**
	 * One lane at each depth z, with its direction (1 to the left, 2 to the right).
	 */
	public CarStreet(float[] z, int[] directions) {
		// Lanes follow z's order and count; a directions array shorter than z throws.
		lanes = new Lane[z.length];
		for (int i = 0; i < z.length; i++) {
			lanes[i] = new Lane(z[i], directions[i]);
		}
	}

	/**
	 * A lane: its depth and the direction its traffic goes.
	 */
	public static class Lane {
		public final float z;
		public final int direction;

		Lane(float z, int direction) {
			this.z = z;
			this.direction = direction;
		}
	}
}
