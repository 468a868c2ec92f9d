package rs.lib.astro;

/**
 * What RiseSetTime looks for.
 */
public enum RiseSetType {
	/**
	 * The upper edge of the sun on the horizon, with refraction.
	 */
	SUN,
	/**
	 * The sun centre 6° below the horizon, the end of civil twilight.
	 */
	SUN_HUMAN_DARK,
	/**
	 * The upper edge of the moon on the horizon, with refraction and parallax.
	 */
	MOON
}
