/*
 * Owns a separate Location named "notification" on the shared location manager, plus a MomentModel
 * over it, for the ongoing weather notification. localMoment is a distinct Moment object filled
 * from momentModel.moment by assign at construction. The controller moves it when forecast items
 * are selected.
 */
package yo.host.notification;

import rs.lib.time.Moment;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

public class NotificationModel {

    private Location homeLocation;
    private Moment localMoment = new Moment();
    private MomentModel momentModel;

    public NotificationModel() {
        LocationManager locationModel = Host.getInstance().getModel().getLocationManager();
        homeLocation = new Location(locationModel, "notification");
        homeLocation.weather.current.presentationSafeExpirationAge = true;

        this.momentModel = new MomentModel(homeLocation, "Notification moment model");
        // The moment model is applied before assign so that localMoment starts from its current
        // state.
        momentModel.apply();
        localMoment.assign(momentModel.moment);
    }

    /**
     * The moment model is disposed before the location it was built on. After this, getLocation
     * and getMomentModel return null.
     */
    public void dispose() {
        momentModel.dispose();
        momentModel = null;

        homeLocation.dispose();
        homeLocation = null;
    }

    public Location getLocation() {
        return homeLocation;
    }

    public MomentModel getMomentModel() {
        return momentModel;
    }

    public Moment getMoment() {
        return localMoment;
    }

}
