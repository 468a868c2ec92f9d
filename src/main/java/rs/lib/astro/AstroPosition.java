package rs.lib.astro;

/**
 * A body in the sky of a place, in degrees. Azimuth runs from the north through the east, 0..360.
 */
public class AstroPosition {
	public float elevation;
	public float azimuth;

	@Override
	public String toString() {
		// Two lines, elevation first.
		return "elevation " + elevation + "\nazimuth " + azimuth;
	}
}
