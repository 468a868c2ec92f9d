/*
 * Holds the wallpaper's location holder, whose location is marked as home for the "wallpaper"
 * client, and a stage model built on that holder's moment model.
 */
package yo.wallpaper.model;

import yo.app.model.LocationHolder;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.model.YoStageModel;

/**
 * What the wallpaper shows, on its GL thread: the home, its moment and the scene's model.
 */
public class WallpaperModel {
	private final LocationHolder myLocationHolder;
	private final YoStageModel myStageModel;

	public WallpaperModel(LocationManager manager) {
		myLocationHolder = new LocationHolder(manager);
		Location location = myLocationHolder.getLocation();
		location.setId(Location.ID_HOME);
		location.clientItem = "wallpaper";
		// The stage model takes the holder's moment model, so dispose() releases the stage model
		// first.
		myStageModel = new YoStageModel(myLocationHolder.getMomentModel());
	}

	public LocationHolder getLocationHolder() {
		return myLocationHolder;
	}

	public YoStageModel getStageModel() {
		return myStageModel;
	}

	public void dispose() {
		myStageModel.dispose();
		myLocationHolder.dispose();
	}
}
