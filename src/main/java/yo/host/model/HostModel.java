package yo.host.model;

import yo.host.Host;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationMonitor;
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

	public HostModel(Host host) {
		myLocationManager = new LocationManager(host);
		myLocationManager.setGeoLocationMonitor(new GeoLocationMonitor(myLocationManager));
	}

	public static boolean isUnlimited() {
		return edition == Edition.UNLIMITED;
	}

	/**
	 * The store page of the full version.
	 */
	public static String getFullVersionUrl() {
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
