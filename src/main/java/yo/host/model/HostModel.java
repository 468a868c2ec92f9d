package yo.host.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.unit.ModelProvider;
import rs.lib.util.Debug;

import yo.host.Host;
import yo.host.model.provider.HostModel2;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetConfig;

/**
 * The app's model: the location manager, the store services, the widgets' settings and the
 * weather icon picker; and, as static fields, the edition, the store and the server names.
 */
public class HostModel {
	public enum Edition {FREE, UNLIMITED}

	public enum Store {PLAY_STORE, BETA, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI}

	public static Edition edition = Edition.FREE;
	/**
	 * A store other than the Play Store that needs its own links.
	 */
	public static boolean alternativeStore = false;
	/**
	 * A build that never shows ads.
	 */
	public static boolean adFree = false;
	/**
	 * The languages the app has a "lang/&lt;code&gt;.js" file for.
	 */
	public static String[] languages = {"en", "de"};
	public static String clientName = "android";

	// Server names; a server's URL is "http://" + name + ".weather.example".
	public static String defaultServer = "default";
	public static String alternativeServer = "alternative";
	public static String reserveServer = "reserve";
	public static String backupServer = "backup";
	public static String betaServer = "beta";
	public static String locationServer = "location";
	public static String reserveLocationServer = "location-reserve";
	public static String betaLocationServer = "location-beta";

	private LocationManager myLocationManager;
	private HostServices myServices = new HostServices();
	private WidgetConfig myWidgetConfig;
	private WeatherIconPicker myWeatherIconPicker = new WeatherIconPicker();

	/**
	 * Writes the kept state back into the options: the location records, the location manager's
	 * recents and settings, the landscapes' local infos and the unit system.
	 */
	private EventListener myOptionsWriter = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// getPrefs(true) makes the prefs node when it is missing, so there is always an object
			// to write into.
			JSONObject json = HostModel2.getPrefs(true).getJson();
			// The list is rebuilt in full each time, so locations removed from the collection drop
			// out of the options.
			JSONArray locations = new JSONArray();
			for (LocationInfo info : LocationInfoCollection.geti().getMap().values()) {
				JSONObject o = new JSONObject();
				info.writeJson(o);
				locations.put(o);
			}
			JsonUtil.putArray(json, "locations", locations);
			JSONObject recents = new JSONObject();
			myLocationManager.writeRecentLocationsJson(recents);
			JsonUtil.putObject(json, "recentLocations", recents);
			JSONObject settings = new JSONObject();
			myLocationManager.writeFavoriteLocationsJson(settings);
			JsonUtil.putObject(json, "locationSettings", settings);
			JSONArray landscapes = new JSONArray();
			LandscapeInfoCollection.geti().writeJson(landscapes);
			JsonUtil.putArray(json, "landscapes", landscapes);
			JSONObject units = new JSONObject();
			ModelProvider.geti().writeJson(units);
			JsonUtil.putObject(json, "units", units);
			// Only marks the options changed; HostModel2 writes the file later, once for any
			// number of changes.
			HostModel2.geti().invalidate();
		}
	};

	public HostModel(Host host) {
		myLocationManager = new LocationManager(host);
		myLocationManager.setGeoLocationMonitor(new GeoLocationMonitor(myLocationManager) {
			@Override
			protected void lookUp(double latitude, double longitude) {
				// as Host does for location info: through the background job when jobs are on
				if (!Debug.jobsEnabled) {
					super.lookUp(latitude, longitude);
					return;
				}
				Host.geti().getJobsController().downloadGeoLocationInfo2(latitude, longitude);
			}
		});
	}

	/**
	 * Reads what the loaded options keep (see myOptionsWriter); from then on they are written
	 * whenever the location manager, the landscapes' local infos or the unit system change.
	 */
	public void readOptions() {
		JSONObject json = HostModel2.getPrefs(true).getJson();
		try {
			JSONArray landscapes = JsonUtil.getJSONArray(json, "landscapes");
			if (landscapes != null) LandscapeInfoCollection.geti().readJson(landscapes);
			JSONArray locations = JsonUtil.getJSONArray(json, "locations");
			// With no "locations" array the loop ends at once; a record that readJson rejects is
			// not put in the collection.
			for (int i = 0; locations != null && i < locations.length(); i++) {
				LocationInfo info = new LocationInfo(null);
				if (info.readJson(locations.getJSONObject(i))) LocationInfoCollection.geti().put(info);
			}
			myLocationManager.readRecentLocationsJson(JsonUtil.getJSONObject(json, "recentLocations"));
			myLocationManager.readFavoriteLocationsJson(JsonUtil.getJSONObject(json, "locationSettings"));
		}
		catch (JSONException e) {
			// A malformed entry stops reading at that point; what was read before it stays.
			Log2.logException(e);
		}
		// Outside the try, so the units are read even after a JSON error above.
		ModelProvider.geti().readJson(JsonUtil.getJSONObject(json, "units"));
		// The writer is attached only after reading, so changes dispatched while reading do not
		// write the options back. Calling this twice would attach it twice.
		myLocationManager.onChange.add(myOptionsWriter);
		LandscapeInfoCollection.geti().onLocalChange.add(myOptionsWriter);
		ModelProvider.geti().onChange.add(myOptionsWriter);
	}

	/**
	 * The app asks for no rating in this build.
	 */
	public static boolean ratingBlocked = false;

	/**
	 * The app can be rated where it is sold: its Play Store page (RateDialog opens it); a store with
	 * links of its own has none.
	 */
	public static boolean canRate() {
		// ratingBlocked plays no part in this check.
		return !alternativeStore;
	}

	/**
	 * Offers may be shown; a television shows none.
	 */
	public static boolean canShowOffers() {
		return !AppUtils.isTv;
	}

	public static boolean isUnlimited() {
		return edition == Edition.UNLIMITED;
	}

	/**
	 * The store page of the full version.
	 */
	public static String getFullVersionUrl() {
		// Always the Play Store's address, whatever store is set.
		return "market://details?id=yo.app";
	}

	public LocationManager getLocationManager() {
		return myLocationManager;
	}

	public HostServices getServices() {
		return myServices;
	}

	/**
	 * Read from the options the first time it is asked for, which is after they are loaded.
	 */
	public WidgetConfig getWidgetConfig() {
		if (myWidgetConfig == null) {
			myWidgetConfig = new WidgetConfig();
		}
		return myWidgetConfig;
	}

	public WeatherIconPicker getWeatherIconPicker() {
		return myWeatherIconPicker;
	}

	/**
	 * The user has the full version. No store is asked here, so it stays false unless a test sets
	 * it.
	 */
	public static boolean fullVersion = false;

	private LicenseManager myLicenseManager = new LicenseManager();

	public LicenseManager getLicenseManager() {
		return myLicenseManager;
	}
}
