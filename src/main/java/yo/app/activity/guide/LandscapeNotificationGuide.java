package yo.app.activity.guide;

import rs.lib.locale.RsLocale;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * The home's landscapes that the user was not told of: after 5 s without touches, a dialog offers
 * to open the first of them, and all of them count as told of.
 */
public class LandscapeNotificationGuide extends TimedGuide {
	public LandscapeNotificationGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void onLaunch() {
		LocationManager locations = Host.geti().getModel().getLocationManager();
		String homeId = locations.getHomeId();
		// The ids come short; composeRemoteLandscapeId makes the full id that the offer opens.
		String[] shortIds = locations.findLandscapesThatRequireNotification(homeId);
		if (shortIds.length != 0) {
			LocationInfo info = LocationInfoCollection.geti().get(homeId);
			String message = info.getName() + ". " + RsLocale.translate("New landscapes added");
			manager.showOpenOfferDialog(RsLocale.translate("New landscape"), message, PhotoLandscape.composeRemoteLandscapeId(shortIds[0]));
			// All of them are marked, not just the one offered, so the rest are not offered later.
			locations.markAllLandscapesNotified(homeId);
		}
		// Finishes at once, with or without a dialog; the dialog does not keep the guide running.
		finish();
	}
}
