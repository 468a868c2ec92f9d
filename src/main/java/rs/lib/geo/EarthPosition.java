package rs.lib.geo;

/**
 * A place on the earth in degrees: latitude north positive, longitude east positive.
 */
public class EarthPosition {
	/**
	 * No setters; a position never changes after construction.
	 */
	private float myLatitude;
	private float myLongitude;

	public EarthPosition(float latitude, float longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	@Override
	public String toString() {
		return myLatitude + ", " + myLongitude;
	}
}
