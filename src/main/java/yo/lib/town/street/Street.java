package yo.lib.town.street;

import rs.lib.util.RandomUtil;

/**
 * A band of the street where people walk, from x1 to x2 across and from depth z1, its edge at the
 * houses' doors, to z2, nearer.
 */
public class Street extends Road {
	public Street(float x1, float x2, float z1, float z2) {
		super(x1, x2, z1, z2);
	}

	/**
	 * A depth within the band.
	 */
	public float randomiseZ() {
		// Each walker gets a depth of his own within the band, and addActor sorts him among the
		// others by it.
		return RandomUtil.randomFloat(z1, z2);
	}
}
