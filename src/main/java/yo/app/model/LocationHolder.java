package yo.app.model;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * The location the main screen shows: the one the location manager has selected, home when none
 * is.
 */
public class LocationHolder {
	private LocationManager myManager;
	private Location myLocation;

	public LocationHolder(LocationManager manager) {
		myManager = manager;
		myLocation = new Location(manager, "main");
		String id = manager.getSelectedId();
		myLocation.setId(id != null ? id : Location.ID_HOME);
	}

	public void dispose() {
		myLocation.dispose();
		myLocation = null;
	}

	public Location getLocation() {
		return myLocation;
	}

	/**
	 * Shows the location. Home is selected as home, and a chosen id other than the present home
	 * becomes the home; any other location goes to the recents.
	 */
	public void selectLocation(String id, boolean home) {
		String selectedId = id;
		if (home) {
			if (id != null && !id.equals(myManager.resolveHomeId())) {
				myManager.setHomeId(id);
			}
			selectedId = Location.ID_HOME;
		}
		myManager.selectLocation(selectedId, home);
		myManager.apply();
		myLocation.setId(selectedId);
	}
}
