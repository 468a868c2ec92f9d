package yo.lib.model.location;

/**
 * Asks the server for a location record: by id, "auto" for the place of the caller's network
 * address, or, with a null id, for the place nearest to the coordinates given with
 * setCoordinates().
 */
public class ServerLocationInfoRequest {
	private String myLocationId;
	/**
	 * Both coordinates stay NaN until setCoordinates() is called. They are read only when the id
	 * is null.
	 */
	private float myLatitude = Float.NaN;
	private float myLongitude = Float.NaN;
	private boolean myIsBackground = false;
	private boolean myIsForceUpdate = false;

	public ServerLocationInfoRequest(String locationId) {
		myLocationId = locationId;
	}

	public String getLocationId() {
		return myLocationId;
	}

	public void setCoordinates(float latitude, float longitude) {
		myLatitude = latitude;
		myLongitude = longitude;
	}

	public float getLatitude() {
		return myLatitude;
	}

	public float getLongitude() {
		return myLongitude;
	}

	/**
	 * Marks a request made with no screen waiting for it (a background job).
	 */
	public void setBackground(boolean value) {
		myIsBackground = value;
	}

	/**
	 * The server is asked for a fresh record, not the one in its cache.
	 */
	public void setForceUpdate(boolean value) {
		myIsForceUpdate = value;
	}

	public boolean isForceUpdate() {
		return myIsForceUpdate;
	}

	@Override
	public String toString() {
		// Coordinates are shown only for a null id, matching the way the URL is built.
		String s = myLocationId != null ? "id=" + myLocationId : "latitude=" + myLatitude + ", longitude=" + myLongitude;
		if (myIsBackground) s += ", background";
		if (myIsForceUpdate) s += ", forceUpdate";
		return s;
	}
}
