package yo.app.model;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

/**
 * The location the main screen shows: the one the location manager has selected, home when none
 * is; and its moment (time, sun, weather), made on first ask.
 */
public class LocationHolder {
	private LocationManager myManager;
	private Location myLocation;
	private MomentModel myMomentModel;

	public LocationHolder(LocationManager manager) {
		myManager = manager;
		myLocation = new Location(manager, "main");
		String id = manager.getSelectedId();
		myLocation.setId(id != null ? id : Location.ID_HOME);
	}

	public void dispose() {
		if (myMomentModel != null) {
			myMomentModel.dispose();
			myMomentModel = null;
		}
		myLocation.dispose();
		myLocation = null;
	}

	public Location getLocation() {
		return myLocation;
	}

	public MomentModel getMomentModel() {
		if (myMomentModel == null) myMomentModel = new MomentModel(myLocation, "main");
		return myMomentModel;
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
