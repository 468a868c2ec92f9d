package rs.lib.astro;

/**
 * Sun and moon of one place and moment, filled by SunMoonStateComputer.
 */
public class SunMoonState {
	/**
	 * Filled in place by every compute; copy the fields to keep a value.
	 */
	public final AstroPosition sunPosition = new AstroPosition();
	/**
	 * The same object as sunPosition.
	 */
	public final AstroPosition sunState = sunPosition;
	/**
	 * Only compute fills this; getSunPosition leaves it as it was.
	 */
	public final AstroPosition moonPosition = new AstroPosition();
	/**
	 * The same object as moonPosition.
	 */
	public final AstroPosition moonState = moonPosition;
	/**
	 * Lit fraction of the moon disc: 0 new moon, 0.5 quarter, 1 full moon.
	 */
	public double moonPhase;
	/**
	 * True from new moon to full moon.
	 */
	public boolean moonGrowing;
	/**
	 * Direction of the lit edge of the moon in degrees, from the zenith through the east.
	 */
	public double moonAngle;
}
