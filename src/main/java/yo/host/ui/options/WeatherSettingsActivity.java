/*
 * Weather provider settings for the selected location, covering current conditions and the
 * forecast. On creation the fragment resolves the selected location and decides whether
 * geolocation data stands in for it, then shows both provider summaries. Tapping a row opens a
 * picker dialog; its update signal passes the choice to a handler. The handler stores the choice
 * either as an override for this location or globally in WeatherManager and WeatherSettings. A
 * global choice clears the location override. The handler then invalidates and applies the
 * location manager and refreshes the summary.
 */
package yo.host.ui.options;

import android.os.Bundle;
import androidx.preference.Preference;

import java.util.Date;

import rs.lib.astro.SunCalculator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.util.ObjectUtils;
import rs.lib.Log2;

import yo.app.R;
import yo.host.Host;
import yo.host.model.provider.WeatherSettings;
import yo.host.ui.weather.CurrentProviderPicker;
import yo.host.ui.weather.ForecastProviderPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsActivity extends BaseSettingsActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, new WeatherSettingsFragment())
                .commit();

        setTitle(RsLocale.translate("Weather"));
    }

    public static class WeatherSettingsFragment extends BasePreferenceFragment {
        /**
         * Key passed to findPreference for the current-provider row.
         */
        private static final CharSequence currentProviderKey = "current_weather_provider";

        /**
         * Created on first use by getSunCalculator and reused for later night checks.
         */
        private SunCalculator sunCalculator = null;

        private CurrentProviderPicker currentController;
        private ForecastProviderPicker forecastController;

        private LocationManager locationManager;
        private GeoLocationInfo geoLocationInfo;
        private LocationInfo locationInfo;
        private boolean isHomeLocation;
        private String selectedLocationId;
        private boolean useGeoLocation;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            addPreferencesFromResource(R.xml.weather_settings);

            locationManager = Host.getInstance().getModel().getLocationManager();

            geoLocationInfo = locationManager.getGeoLocationInfo();

            String selectedId = locationManager.getSelectedId();
            // The home check uses the raw selected id, before resolveId maps it to the concrete
            // location id used for lookups.
            isHomeLocation = Location.ID_HOME.equals(selectedId);
            selectedLocationId = locationManager.resolveId(selectedId);

            LocationInfoCollection collection = LocationInfoCollection.geti();
            locationInfo = collection.get(selectedLocationId);

            // When true, per-location provider ids are read from and written to geoLocationInfo
            // instead of locationInfo.
            useGeoLocation = isHomeLocation && locationManager.isGeoLocationEnabled();

            Preference currentWeather = findPreference(currentProviderKey);
            currentWeather.setTitle(RsLocale.translate("Current weather"));

            // May be null or empty, in which case updateProviderSummary shows "Default: " with the
            // active provider name.
            String providerId = locationManager.resolveProviderId(selectedLocationId, "current");

            updateProviderSummary("current", currentWeather, providerId);
            currentWeather.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showCurrentProviderPicker();

                    // Returning true marks the click as handled.
                    return true;
                }
            });

            Preference forecast = findPreference("forecast_provider");
            forecast.setTitle(RsLocale.translate("Weather forecast"));

            providerId = locationManager.resolveProviderId(selectedLocationId, "forecast");
            updateProviderSummary("forecast", forecast, providerId);

            forecast.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showForecastProviderPicker();

                    return true;
                }
            });
        }

        private void showForecastProviderPicker() {
            forecastController = new ForecastProviderPicker(getActivity(), useGeoLocation, locationInfo, getActiveForecastProviderId());
            forecastController.setForLocationOnly(true);

            // A non-null per-location override means the "this location only" option starts
            // checked; otherwise the dialog opens on the global forecast provider.
            String providerId = useGeoLocation ? geoLocationInfo.getForecastProviderId() : locationInfo.getForecastProviderId();

            forecastController.setCurrentLocationChecked(providerId != null);

            providerId = providerId == null ? WeatherManager.geti().getForecastProviderId() : providerId;

            forecastController.updateSignal.add(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    // The listener removes itself first, so one dialog delivers one selection; the
                    // picker is released afterwards.
                    forecastController.updateSignal.remove(this);
                    onForecastProviderSelected(forecastController.getSelectedProviderId());
                    forecastController.release();
                }
            });

            forecastController.showDialog(providerId);
        }

        private void showCurrentProviderPicker() {
            // Reads the selected location again here instead of using locationInfo from onCreate;
            // geoLocationInfo and useGeoLocation still come from onCreate.
            LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
            String resolvedId = locationManager.resolveId(locationManager.getSelectedId());
            LocationInfo locationInfo = LocationInfoCollection.geti().get(resolvedId);

            currentController = new CurrentProviderPicker(getActivity(), useGeoLocation, locationInfo, getActiveCurrentProviderId());
            currentController.setForLocationOnly(true);

            String providerId = useGeoLocation ? geoLocationInfo.getCurrentProviderId() : locationInfo.getCurrentProviderId();

            currentController.setCurrentLocationChecked(providerId != null);

            providerId = providerId == null ? WeatherManager.geti().getCurrentProviderId() : providerId;

            Date now = DateUtils.getNow();

            // Night is judged at the current moment for this location, by the sign of the sun's
            // elevation.
            currentController.setNight(isNightTime(now, locationInfo));

            currentController.updateSignal.add(new EventListener() {
                @Override
                public void onEvent(Event e) {
                    currentController.updateSignal.remove(this);
                    onCurrentProviderSelected(currentController.getSelectedProviderId());
                    currentController.cancelLoading();
                }
            });

            currentController.showDialog(providerId);
        }

        private void onForecastProviderSelected(String providerId) {
            boolean onlyForCurrent = forecastController.isCurrentLocationChecked();

            Log2.log("WeatherSettingsActivity", "onForecastProviderFinish: providerId=%s, onlyForCurrent=%b", providerId, onlyForCurrent);

            // A null id means the dialog produced no choice, so nothing is stored.
            if (providerId == null) return;

            LocationInfo info = forecastController.getLocation();

            if (onlyForCurrent) {
                if (useGeoLocation) {
                    // An unchanged per-location choice returns early, skipping the manager update
                    // and the summary refresh.
                    if (ObjectUtils.equal(geoLocationInfo.getForecastProviderId(), providerId)) return;
                    GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
                    geoInfo.setForecastProviderId(providerId);
                    geoInfo.apply();
                }
                else {
                    if (ObjectUtils.equal(info.getForecastProviderId(), providerId)) return;
                    info.setForecastProviderId(providerId);
                    info.apply();
                }
            }
            else {
                WeatherManager manager = WeatherManager.geti();

                // A global choice is skipped only if it is already global and the location has no
                // override. Example: with global "a" and override "b", choosing "a" for all
                // locations still clears the override.
                if (ObjectUtils.equal(manager.getForecastProviderId(), providerId) && info.getForecastProviderId() == null) return;
                manager.setForecastProviderId(providerId);
                WeatherSettings.setForecastProviderId(providerId);

                //reset provider for location only
                info.setForecastProviderId(null);
                info.apply();
            }

            // Every stored change ends with invalidate followed by apply on the location manager.
            locationManager.invalidate();
            locationManager.apply();

            updateProviderSummary("forecast", findPreference("forecast_provider"), providerId);
        }

        private void onCurrentProviderSelected(String providerId) {
            // Unlike the forecast handler, no unchanged choice is skipped here. The location info
            // is applied only in the station branch below.
            boolean onlyForCurrent = currentController.isCurrentLocationChecked();

            Log2.log("WeatherSettingsActivity", "onCurrentProviderControllerFinish: providerId=%s, onlyForCurrent=%b", providerId, onlyForCurrent);

            if (providerId == null) return;

            LocationInfo info = currentController.getLocation();

            if (onlyForCurrent) {
                if (useGeoLocation) {
                    GeoLocationInfo geoInfo = locationManager.getGeoLocationInfo();
                    geoInfo.setCurrentProviderId(providerId);
                    geoInfo.apply();
                }
                else {
                    info.setCurrentProviderId(providerId);
                }
            }
            else {
                WeatherManager.geti().setCurrentProviderId(providerId);
                WeatherSettings.setCurrentProviderId(providerId);

                //reset provider for location only
                info.setCurrentProviderId(null);
            }

            // The station is cleared when the provider is "wunderground" or geolocation is not
            // used. For example, a geolocated home with any other provider keeps its station.
            boolean resetStation = "wunderground".equals(providerId) || !useGeoLocation;

            if (resetStation) {
                info.setStationInfo(null);
                info.apply();
            }

            locationManager.invalidate();
            locationManager.apply();

            Preference currentProvider = findPreference(currentProviderKey);
            updateProviderSummary("current", currentProvider, providerId);
        }

        /**
         * Returns true when the sun is below the horizon (elevation under zero) at the given
         * moment and at the location's earth position.
         */
        public boolean isNightTime(Date moment, LocationInfo info)
        {
            SunCalculator sunCalculator = this.getSunCalculator();
            sunCalculator.setDate(moment);

            return sunCalculator.findSunPosition(info.getEarthPosition()).elevation < 0;
        }

        public SunCalculator getSunCalculator() {
            if (sunCalculator == null) {
                sunCalculator = new SunCalculator();
            }
            return sunCalculator;
        }


        @Override
        public void onStart() {
            super.onStart();

            registerListeners();
        }

        @Override
        public void onPause() {
            unregisterListeners();

            super.onPause();
        }

        private void updateProviderSummary(String type, Preference preference, String id) {
            // A non-empty id is shown by name. Otherwise the summary reads "Default: " plus the
            // provider that getActiveProviderId finds for the row's type.
            if (id != null && !"".equals(id)) {
                preference.setSummary(getProviderDisplayName(type, id));
                return;
            }

            String primary = null;
            locationInfo.getServerInfo();
            if ("current".equals(type)) {
                primary = getActiveCurrentProviderId();
            }
            else if ("forecast".equals(type)){
                primary = getActiveForecastProviderId();
            }

            String def = RsLocale.translate("Default");
            preference.setSummary(def + ": " + getProviderDisplayName(type, primary));
        }

        private String getProviderDisplayName(String type, String id) {
            // A null id is shown as "Default" rather than passed to WeatherManager.
            if (ObjectUtils.equal(id, null)) {
                return RsLocale.translate("Default");
            }
            else {
                return WeatherManager.getProviderName(id);
            }
        }

        private void registerListeners() {

        }

        private void unregisterListeners() {

        }

        private String getActiveCurrentProviderId() {
            return getActiveProviderId("current");
        }

        private String getActiveForecastProviderId() {
            return getActiveProviderId("forecast");
        }

        /**
         * With no per-location override, the global id for the type is returned. With an override,
         * the location manager's resolveDefaultProviderId for the selected location is returned.
         */
        private String getActiveProviderId(String type) {
            WeatherManager manager = WeatherManager.geti();
            String id = useGeoLocation ? geoLocationInfo.getProviderId(type) : locationInfo.getProviderId(type);

            if (id == null) {
                id = manager.getProviderId(type);
            }
            else {
                id = locationManager.resolveDefaultProviderId(selectedLocationId, type);
            }

            return id;
        }
    }
}
