/*
 * Bootstraps the app as its Application and is the process-wide singleton that other code reaches
 * through geti(). onCreate() wires logging, analytics, the server, locale, options, weather,
 * locations, widgets, ads and the ongoing notification in a fixed order. It stops early if the
 * float check fails, which leaves the model and most components null and isReady() false. Options
 * changes re-sync the weather providers and the notification service. serviceRunning and the
 * foregroundChanged dispatch feed DownloadScheduler's decision.
 */
package yo.host;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.multidex.MultiDex;
import androidx.core.app.NotificationManagerCompat;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.ServerParams;
import rs.lib.bitmap.BitmapManager;
import rs.lib.bitmap.BitmapSettings;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.unit.ModelProvider;
import rs.lib.task.TaskEvent;
import rs.lib.time.DateUtils;
import rs.lib.util.Debug;
import rs.lib.util.ObjectUtils;

import yo.app.App;
import yo.app.AppPromo;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.init.AppInitializer;
import yo.app.service.OngoingNotificationService;
import yo.app.view.ads.AdmobInterstitialOwner;
import yo.host.job.JobsController;
import yo.host.model.BuildConfig;
import yo.host.model.HostModel;
import yo.host.model.HostServices;
import yo.host.model.LocationIdsProvider;
import yo.host.model.provider.ConnectionSettings;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.NotificationSettings;
import yo.host.model.provider.WeatherSettings;
import yo.host.notification.LandscapeNotificationController;
import yo.host.widget.WidgetStore;
import yo.lib.landscape.LandscapeRegistry;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoLoadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.Weather;
import yo.lib.skyeraser.util.SkyEraserTrace;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManager;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetHost;
import yo.widget.WidgetManager;
import yo.widget.WidgetProviders;

public class Host extends Application {
	/**
	 * Set in onCreate() and null before it, so geti() and getInstance() return null until the
	 * application has been created.
	 */
	private static Host instance;
	/**
	 * Stamped at the start of onCreate() and used to log how many milliseconds startup took.
	 */
	public static long startTimeMillis;
	private HostModel model;
	private FeatureFlags featureFlags;
	private JobsController jobScheduler;

	/**
	 * Registered on HostModel2.onChange in initWeatherServices(). Each options change pushes the
	 * provider ids to WeatherManager and starts or stops the ongoing notification service when its
	 * wanted state changed.
	 */
	private EventListener settingsChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateProviders();
			updateOngoingNotification();
		}
	};
	/**
	 * Listens to DateUtils.offsetEvent: the new hour offset is stored in the options and they are
	 * applied, so initWeatherServices() reads it back at the next start.
	 */
	private EventListener dateChangeListener = new EventListener() {

		@UiThread
		@Override
		public void onEvent(Event event) {
			EditionHelper.setHourOffset(DateUtils.getHourOffset());
			HostModel2.geti().apply();
		}
	};

	/**
	 * Failed or cancelled weather tasks and tasks without a load task are ignored. Only the
	 * request with id "current" goes on to the digest check in handleCurrentInfoLoaded().
	 */
	private EventListener weatherTaskListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			WeatherTask task = (WeatherTask)((TaskEvent)event).getTask();
			WeatherRequest request = task.getRequest();
            if (task.getError() != null || task.isCancelled()) {
				return;
			}
			WeatherLoadTask loadTask = task.getLoadTask();
            if (loadTask == null) return;
			String id = request.locationId;
			LocationInfoCollection collection = LocationInfoCollection.geti();
			String resolvedId = model.getLocationManager().resolveId(id);
			collection.get(resolvedId);
			if (!"current".equals(request.requestId)) return;
			handleCurrentInfoLoaded(loadTask);
		}
	};

	private EventListener noopListener = new EventListener() {
        @Override
        public void onEvent(Event event) {

        }
    };

	/**
	 * Dispatched with a null event each time updateOngoingNotification() starts or stops the
	 * service.
	 */
	public EventDispatcher foregroundChanged = new EventDispatcher();
	/**
	 * Dispatched only when the wallpaper state actually flips; see onWallpaperStart() and
	 * onWallpaperStop().
	 */
	public EventDispatcher wallpaperChanged = new EventDispatcher();
	public Weather weather;
	private LandscapeNotificationController notificationController;
	private WidgetManager widgetManager;
	private boolean wallpaperActive = false;
	private boolean visible = false;
	private ActivityTracker activityTracker;
	private DownloadScheduler downloadScheduler;
	public FirebaseAnalytics firebaseAnalytics;
	public String statusMessage;
    public Exception startupError;
	public Exception lastError;
	/**
	 * Last state requested for the ongoing notification service. Starting at false means the first
	 * update with notifications enabled starts it. DownloadScheduler reads it through
	 * isServiceRunning().
	 */
	private boolean serviceRunning = false;
	private WidgetStore homeScreenManager;
	private WidgetUpdater widgetUpdater;
	/**
	 * A set, so a listener added twice is still notified once per change.
	 */
	private Set<OrientationListener> orientationListeners = new HashSet<OrientationListener>();
	/**
	 * Last orientation seen. Listeners are told only when a new configuration differs from it.
	 */
	private int orientation;
	private Locale currentLocale;
	private AppPromo appPromo;
	private AdmobInterstitialOwner interstitialOwner;


	/**
	 * With the literals below, edition becomes UNLIMITED and isRelease true. Only the "beta"
	 * branch matches, so the store ends as BETA. The activity tracker is registered here, before
	 * onCreate(), so it gets the lifecycle callbacks of every activity.
	 */
	public Host() {
		// flavor and build type values are fixed at build time
		HostModel.edition = "unlimited".equals("free") ? HostModel.Edition.FREE : HostModel.Edition.UNLIMITED;
		BuildConfig.isRelease = "release".equals("release");
		BuildConfig.store = HostModel.Store.PLAY_STORE;
		activityTracker = new ActivityTracker();
		registerActivityLifecycleCallbacks(activityTracker);
		if ("beta".equals("development")) {
            BuildConfig.store = HostModel.Store.BETA;
        } else if ("beta".equals("beta")) {
            BuildConfig.store = HostModel.Store.BETA;
        } else if ("beta".equals("samsung")) {
            BuildConfig.store = HostModel.Store.SAMSUNG_APPS;
        } else if ("beta".equals("amazon")) {
            BuildConfig.store = HostModel.Store.AMAZON;
        } else if ("beta".equals("appland")) {
            BuildConfig.store = HostModel.Store.APPLAND;
            HostModel.alternativeStore = true;
        } else if ("beta".equals("huawei")) {
            BuildConfig.store = HostModel.Store.HUAWEI;
            HostModel.alternativeStore = true;
        }
	}

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Runs before onCreate(), so classes in extra dex files can be loaded during startup.
        MultiDex.install(this);
    }

    @Override
	public void onCreate() {
		super.onCreate();
		// Seeds the orientation that onConfigurationChanged() compares against.
		orientation = getResources().getConfiguration().orientation;
		com.android.deskclock.alarms.b.a(MainActivity.class);
		com.android.deskclock.b.c.a("yo.app.deskclock.provider");
		// Must be set before the components below, which reach this object through geti(), e.g.
		// DownloadScheduler.start() and restoreWidgets().
		instance = this;
        startTimeMillis = System.currentTimeMillis();
        // Sizes are bytes divided by 1048576, e.g. 268435456 logs as 256MB. "total memory" is the
        // heap limit and "memory consumed" is the heap currently claimed.
        Log2.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL + ", Android: " + Build.VERSION.SDK_INT + ", total memory: " + Runtime.getRuntime().maxMemory() / 1048576L + "MB, memory consumed: " + Runtime.getRuntime().totalMemory() / 1048576L + "MB");
        // With the constructor's values (a release build, BETA store), debug ends false and
        // verbose true. So the verbose tracing below is on and the debug-only switches stay off.
        Log2.debug = !BuildConfig.isRelease;
        Log2.verbose = BuildConfig.store == HostModel.Store.BETA || !BuildConfig.isRelease;
        Log2.traceRendering = false;
        Log2.traceTextures = false;
        Log2.traceTasks = false;
        if (Log2.verbose) {
            MainFragment.debugLogging = true;
            App.debugMode = true;
        }
        com.android.deskclock.g.a = false;
        // Debug builds do not use remote feature flag values.
        if (Log2.debug) {
            FeatureFlags.remoteEnabled = false;
        }
        if (Log2.verbose) {
            Log2.traceLocation = true;
            Log2.traceWeather = true;
            GeoLocationMonitor.TRACE = true;
        }
        if (Log2.debug) {
            SkyEraserTrace.enabled = true;
        }
        if (Log2.debug) {
            com.android.deskclock.g.a = true;
        }
        AndroidHost.init(this);
        AppInitializer.init(this);
		// The tracking id depends only on the edition.
		String googleAnalyticsId = HostModel.isUnlimited() ? "UA-XXXXXXXX-2" : "UA-XXXXXXXX-1";
		GoogleAnalytics ga = GoogleAnalytics.getInstance(this);
		AndroidHost.geti().tracker = ga.newTracker(googleAnalyticsId);

		FirebaseApp.initializeApp(this);
		firebaseAnalytics = FirebaseAnalytics.getInstance(this);
		AndroidHost.geti().firebaseAnalytics = firebaseAnalytics;

		// Needs the tracker stored in AndroidHost a few lines above.
		Tracker tracker = instance.getTracker();
		HitBuilders.EventBuilder builder = new HitBuilders.EventBuilder();
		tracker.send(builder.setCategory("system").setAction("launch").build());
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
		String androidAppInstanceId = FirebaseInstanceId.getInstance().getToken();
		Log2.log("androidAppInstanceId=" + androidAppInstanceId);

		// On a failed NaN check onCreate() ends here. model, widgetManager, homeScreenManager,
		// featureFlags and everything built later stay null, and isReady() returns false.
		startupError = checkFloatSupport();

        if (startupError != null) return;

        BitmapSettings.enabled = true;
        Log2.getDispatcher().add(noopListener);

        // Masking keeps only the screen size class bits of screenLayout.
        int screenLayoutSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        Log2.log("density=" + AppUtils.density + ", screenLayoutSize=" + screenLayoutSize + ", dpi=" + AppUtils.dpi + ", dpiId=" + AppUtils.dpiIds[AppUtils.dpiIndex] + ", screen: " + AppUtils.getScreenWidth() + "x" + AppUtils.getScreenHeight());
		model = new HostModel(this);
		widgetManager = new WidgetManager(this);
		homeScreenManager = new WidgetStore();

        // The bitmap manager is instantiated only once per process; a second attempt is just
        // logged.
        if (BitmapManager.geti() == null) {
            BitmapManager.instantiate(this);
        } else {
            Log2.warning("Host.init(), BitmapManager is already instantiated");
        }

		// Feature flags must exist before the download scheduler, whose isDownloadAllowed() reads
		// them. The scheduler's start() uses the activity tracker made in the constructor.
		featureFlags = new FeatureFlags();
		featureFlags.start();
		downloadScheduler = new DownloadScheduler();
		downloadScheduler.start();
		widgetUpdater = new WidgetUpdater();
		widgetUpdater.start();

		// Creates the server before the client id is added to its params below, and before
		// initWeatherServices() may override its URL.
		initYoServer2();

        initLocale();

		// The path must be set before load(). A load error is only logged, and startup goes on.
		HostModel2.geti().filePath = getFilesDir().getAbsolutePath() + "/options.json";

		Error error = HostModel2.geti().load();
		if (error != null) {
			Log2.error("Options load error...\n" + error);
		}
		model.readOptions();

		WeatherDatabaseHolder.init(this);
		LandscapeManager.init(this);
		for (LandscapeRegistry.LandscapeEntry entry : LandscapeRegistry.landscapes) {
			LandscapeInfoCollection.geti().put(LandscapeRegistry.createLandscapeInfo("landscape", entry));
		}
		WeatherManager.geti().getCache().usedLocationIdsProvider = new LocationIdsProvider();
		WeatherManager.geti().onWeatherTaskFinish.add(weatherTaskListener);
		initWeatherServices();

		LocationManager locationManager = model.getLocationManager();
		// Must be computed before the home location is selected further down; no selected location
		// means a first launch.
		boolean isFirstLaunch = locationManager.getSelectedId() == null;
		String cid = EditionHelper.getClientId();
		// A new client id is the current time in milliseconds as lowercase hex, e.g. 255000 gives
		// "3e418". It is stored, so later launches send the same cid.
		if (cid == null) {
			cid = Long.toHexString(System.currentTimeMillis()).toLowerCase();
			EditionHelper.setClientId(cid);
		}
		YoServer.geti().getParams().put("cid", cid);

        // On a first launch: the installed version code is recorded and the options manifest is
        // reloaded. When neither a home nor an IP-based location is known, location detection from
        // the IP address starts.
        if (isFirstLaunch) {
			try {
				PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				int versionCode = packageInfo.versionCode;
				EditionHelper.setInstallVersionCode(versionCode);
			}
			catch (PackageManager.NameNotFoundException e) {
				Log2.logException(e);
			}
			refreshOptions();
			// without a home, home is the place the server finds for the device's address
			if (locationManager.getHomeId() == null && locationManager.getIpLocationInfo() == null) {
				locationManager.startIpLocationDetectTask();
			}
		}

		if (isFirstLaunch) {
			HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
			tracker.send(b.setCategory("onboarding").setAction("firstLaunch").build());
		}
		HitBuilders.EventBuilder b = new HitBuilders.EventBuilder();
		// "yes" only when notifications are enabled, the temperature notification is enabled and
		// the system allows notifications for the app.
		String value = NotificationSettings.isEnabled() && NotificationSettings.isTemperatureEnabled()
                && NotificationManagerCompat.from(AndroidHost.geti().getContext()).areNotificationsEnabled() ? "yes" : "no";
		tracker.send(b.setCategory("notifications").setAction("temperatureNotificationDisplayed").setLabel(value).build());

		if (locationManager == null) throw new RuntimeException("locationManager is null unexpectedly");
		// When no location is selected yet, the home location is selected.
		if (locationManager.getSelectedId() == null) {
			locationManager.selectLocation(Location.ID_HOME, true);
		}
		locationManager.start();

		// jobScheduler stays null unless jobs are enabled. handleCurrentInfoLoaded() checks the
		// same flag before using it.
		if (Debug.jobsEnabled) {
			jobScheduler = new JobsController();
			jobScheduler.start();
		}

        // Debug builds start with an empty Weather object.
        if (Log2.debug) {
            initWeatherData();
        }

		restoreWidgets();
        Picasso picasso = new Picasso.Builder(getApplicationContext()).build();
        Picasso.setSingletonInstance(picasso);

        HostServices services = geti().getModel().getServices();
        // The promo needs everything the interstitial needs, plus at least five launches and a
        // non-TV device. On the fourth launch, for example, only the interstitial owner is
        // created. The ads-disabled setting is honored only in debug builds.
        if (!HostModel.adFree && (!Log2.debug || !ConnectionSettings.isAdsDisabled()) && services.isAdsEnabled() && EditionHelper.getLaunchCount() >= 5 && !AppUtils.isTv) {
            appPromo = new AppPromo(this);
        }

        if (!HostModel.adFree && (!Log2.debug || !ConnectionSettings.isAdsDisabled()) && services.isAdsEnabled()) {
            interstitialOwner = new AdmobInterstitialOwner(this);
        }

        notificationController = new LandscapeNotificationController(this);
		notificationController.start();
        
        // Posted to the main thread, so the first notification update runs after onCreate()
        // returns.
        AndroidHost.geti().mainThread.post(new Runnable() {
            @Override
            public void run() {
                updateOngoingNotification();
            }
        });
        Log2.log("Host.init(), ms=" + (System.currentTimeMillis() - startTimeMillis));
	}

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only a language change reloads strings: switching from en-US to en-GB keeps the loaded
        // locale.
        Locale locale = newConfig.locale;
        if (!ObjectUtils.equal(locale.getLanguage(), currentLocale.getLanguage())) {
            applyLocale(locale);
        }

        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            // isPortrait is false for any orientation other than portrait, including undefined.
            for (OrientationListener listener: orientationListeners) {
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    /**
     * A language missing from HostModel.languages falls back to "en" for the locale id and the
     * file path, as in initLocale().
     */
    private void applyLocale(Locale locale) {
        // Unlike initLocale(), only the new language's file is loaded here; English is not loaded
        // first.
        String rsLocaleId = languageCodeOf(locale);
        String languageCode = RsLocale.getLanguageCode(rsLocaleId);
		List<String> langIds = new ArrayList<String>(Arrays.asList(HostModel.languages));
		int langIndex = langIds.indexOf(languageCode);
		if (langIndex == -1) {
			languageCode = "en";
			rsLocaleId = "en";
		}
		RsLocale.setDefaultLocale(rsLocaleId);
        RsLocale.setLocale(rsLocaleId);
        RsLocale.loadLocale("lang/" + languageCode + ".js", rsLocaleId);
		currentLocale = locale;
        DateNames.clearCache();
    }

    /**
     * Joins language and country with a dash and maps four special pairs. For example,
     * Locale("nb", "NO") gives "nb-NO", then "no-NO"; a locale without a country, such as "fr",
     * stays "fr".
     */
    private static String languageCodeOf(Locale locale) {
        String language = locale.getLanguage();
        String country = locale.getCountry();
        if (country != null && !ObjectUtils.equal(country, "")) {
            language += "-" + country;
        }
        if ("zh-CN".equals(language)) language = "chs";
        if ("zh-HK".equals(language)) language = "cht";
        if ("nb-NO".equals(language)) language = "no-NO";
        if ("in-ID".equals(language)) language = "id";

        return language;
    }

    /**
     * Reports widget analytics and starts a controller for each stored widget the system still has
     * bound. Entries whose id the system no longer knows are removed from the widget config
     * afterwards.
     */
    private void restoreWidgets() {
		Tracker tracker = instance.getTracker();
		WidgetConfig widgetConfig = model.getWidgetConfig();
		ArrayList<WidgetHost> hosts = widgetConfig.getWidgets();
		boolean trace = Log2.traceWidgets;
        if (trace) Log2.log("Restoring widets, size=" + hosts.size());
		HitBuilders.EventBuilder eb;
		eb = new HitBuilders.EventBuilder();
		// Sent as "yes" when at least one widget is stored; the icon set is reported only in that
		// case.
		boolean value = hosts.size() != 0;
		tracker.send(eb.setCategory("widget").setAction("have_widgets").setLabel(value ? "yes" : "no").build());

		if (value) {
			String iconSet = widgetConfig.getIconSetId();

			eb = new HitBuilders.EventBuilder();
			tracker.send(eb.setCategory("widget").setAction("icon_set2").setLabel(iconSet).build());
		}

		ArrayList<Integer> ids = new ArrayList<Integer>();
        for (int i = 0, size = hosts.size(); i < size; i++) {
			WidgetHost host = hosts.get(i);
			// Entries with providerId -1 are skipped entirely: they are not reported, started or
			// purged.
			if (host.providerId == -1) continue;

			String providerName = "?";
			// Ids past the end of the names table are reported as "?", e.g. a providerId equal to
			// names.length.
			if (host.providerId < WidgetProviders.names.length) {
				providerName = WidgetProviders.names[host.providerId];
			}
			eb = new HitBuilders.EventBuilder();
			tracker.send(eb.setCategory("widget").setAction("provider").setLabel(providerName).build());

			AppWidgetManager awm = AppWidgetManager.getInstance(this);
			// A null provider info means the system has no widget bound to this id, so the id is
			// gathered for removal.
			AppWidgetProviderInfo requiredWidgetProviderInfo = awm.getAppWidgetInfo(host.id);
			boolean isRequiredWidgetBound = requiredWidgetProviderInfo != null;
			trace = Log2.traceWidgets;
			if (trace) Log2.log("restore widget, id=" + host.id + ", bound=" + isRequiredWidgetBound + ", providerId=" + host.providerId);
			if (!isRequiredWidgetBound) {
				ids.add(host.id);
				continue;
			}
			WidgetController widgetController = widgetManager.getController(host.id);
			// A widget that already has a controller keeps it. A null from createController()
			// leaves the widget without one.
			if (widgetController != null) continue;
			WidgetController controller = widgetManager.createController(this, host.providerId, host.id);
			if (controller == null) continue;
			controller.start();
		}
		// Unbound ids are removed only after the loop. The config is applied and the options
		// invalidated only when at least one widget was purged.
		for (int i = 0, size = ids.size(); i < size; i++) {
			int id = ids.get(i);
			widgetConfig.removeWidget(id);
			Log2.log("widget purged, id=" + id);
		}
		if (ids.isEmpty()) return;
		widgetConfig.apply();
        HostModel2.geti().invalidate();
	}

	// verifies that 0/0 yields NaN on this device
	private Exception checkFloatSupport() {
		// Returns the exception instead of throwing it, so onCreate() can store it in startupError
		// and stop.
		float g = 0;
		//noinspection divzero
		float h = g/g;
		if (!Float.isNaN(h)) {
			return new RuntimeException("NaN test failed");
		}

		return null;
	}


	private void initWeatherServices() {
		// A custom server URL from the connection settings is used only in verbose mode.
		if (Log2.verbose && ConnectionSettings.getServerUrl() != null) {
			String url = ConnectionSettings.getServerUrl();
			YoServer.geti().setServerUrl(url);
		}

		// The stored hour offset is applied before the listener is added, so the listener sees
		// only later changes.
		DateUtils.setHourOffset(EditionHelper.getHourOffset());
		DateUtils.offsetEvent.add(dateChangeListener);

		// In order: services start, feature flags load, providers are synced. The change listener
		// is then added before HostModel2.start(), so changes from start() on reach it.
		model.getServices().start();

		featureFlags.load();

		updateProviders();

		HostModel2.geti().onChange.add(settingsChangeListener);
		HostModel2.geti().start();
	}

	/**
	 * Each value is written to WeatherManager only when it differs. The forecast and USA forecast
	 * ids are written together when either differs, so a new USA id alone rewrites both.
	 */
	private void updateProviders() {
		String currentProviderId = WeatherSettings.getCurrentProviderId();
		if (!ObjectUtils.equal(WeatherManager.geti().getCurrentProviderId(), currentProviderId)) {
			WeatherManager.geti().setCurrentProviderId(currentProviderId);
		}

		String forecastProviderId = WeatherSettings.getForecastProviderId();
		String usaForecastProviderId = WeatherSettings.getUsaForecastProviderId();
		boolean different = !ObjectUtils.equal(WeatherManager.geti().getForecastProviderId(), forecastProviderId) || !ObjectUtils.equal(WeatherManager.geti().getUsaForecastProviderId(), usaForecastProviderId);
		if (different) {
			WeatherManager.geti().setForecastProviderId(forecastProviderId);
			WeatherManager.geti().setUsaForecastProviderId(usaForecastProviderId);
		}
		Log2.traceNetwork = ConnectionSettings.isNetworkTraceEnabled();
	}

	/**
	 * Reads "value" from the response's "location/digest" object. A missing or empty digest, or
	 * one equal to the stored server info digest, ends here. A different digest forces a fresh
	 * location info download: through the jobs controller when jobs are enabled, otherwise through
	 * a load task with forced update. Throws when the location has no server info.
	 */
	private void handleCurrentInfoLoaded(WeatherLoadTask task) {
		WeatherRequest request = task.getRequest();
		String digest = JsonUtil.getString(JsonUtil.getJSONObject(task.getJson(), "location/digest"), "value");
		if (digest == null || "".equals(digest)) return;
		String locationId = request.locationId;
		ServerLocationInfo serverInfo = LocationInfoCollection.geti().get(locationId).getServerInfo();
		if (serverInfo == null) throw new RuntimeException("serverInfo is null");
		if (digest.equals(serverInfo.getDigest())) return;
		Log2.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo.getDigest());
		if (Debug.jobsEnabled) {
			jobScheduler.downloadLocationInfo2(locationId);
			return;
		}
		ServerLocationInfoRequest locationInfoRequest = new ServerLocationInfoRequest(locationId);
		locationInfoRequest.setForceUpdate(true);
		ServerLocationInfoLoadTask locationInfoLoadTask = new ServerLocationInfoLoadTask(locationInfoRequest, instance.getModel().getLocationManager());
		locationInfoLoadTask.setName("Host.handleCurrentInfoLoaded()");
		locationInfoLoadTask.start();
	}


	/**
	 * On a TV the service is never started, and before Lollipop the temperature notification must
	 * be on too. Nothing happens when the wanted state equals serviceRunning, e.g. on a second
	 * call with unchanged settings. Otherwise the service is started, as a foreground service from
	 * Android O on, or stopped, and foregroundChanged fires.
	 */
	private void updateOngoingNotification() {
		boolean shouldStartService = !AppUtils.isTv && NotificationSettings.isEnabled();
		if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			shouldStartService = shouldStartService && NotificationSettings.isTemperatureEnabled();
		}
		if (serviceRunning == shouldStartService) return;
		serviceRunning = shouldStartService;
        Intent intent = new Intent(this, OngoingNotificationService.class);
		if (shouldStartService) {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
		} else {
			stopService(intent);
		}
		foregroundChanged.dispatch(null);
	}

	/**
	 * Keeps an existing server instance, so setup happens once per process. The server name is
	 * random, or the beta server in verbose mode. The client name and app version name go into the
	 * server params. Missing package info is rethrown as a RuntimeException.
	 */
	private void initYoServer2() {
		if (YoServer.geti() != null) return;
		String server = pickRandomServer();
		if (Log2.verbose) server = HostModel.betaServer;
		Log2.log("initYoServer(), server name=" + server);
		YoServer.instantiate("http://" + server + ".weather.example");
		YoServer.geti().version = 2;
		ServerParams params = YoServer.geti().getParams();
		params.put("client", HostModel.clientName);
		String versionName = null;
		try {
			PackageInfo packageInfo = AndroidHost.geti().getContext().getPackageManager().getPackageInfo(this.getPackageName(), 0);
			versionName = packageInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			throw new RuntimeException(e);
		}
		params.put("build", versionName);

		String locationServerName = pickLocationServer();
        if (Log2.verbose) locationServerName = HostModel.betaLocationServer;
		YoServer.geti().locationServerUrl = "http://" + locationServerName + ".weather.example";
		Log2.log("YoServer.locationServerUrl=" + YoServer.geti().locationServerUrl);
	}

	/**
	 * Splits [0, 1) into quarters: below 0.25 the alternative server, below 0.5 reserve, below
	 * 0.75 backup, otherwise default. For example, 0.6 picks backup.
	 */
	private String pickRandomServer() {
        double n = Math.random();
        String name = HostModel.defaultServer;
		if (n < 0.25) {
            name = HostModel.alternativeServer;
        } else if (n < 0.5) {
            name = HostModel.reserveServer;
        } else if (n < 0.75) {
            name = HostModel.backupServer;
        }
		return name;
	}

	/**
	 * Even split: below 0.5 the main location server, otherwise the reserve one.
	 */
	private String pickLocationServer() {
		double n = Math.random();
        String name = HostModel.reserveLocationServer;
		if (n < 0.5) {
            name = HostModel.locationServer;
        }
		return name;
	}

	/**
	 * The English file is always loaded first; when the chosen language is not English, its file
	 * is loaded as well. A language missing from HostModel.languages falls back to English alone.
	 */
	private void initLocale() {
		currentLocale = Locale.getDefault();
        String rsLocaleId = languageCodeOf(Locale.getDefault());
        String languageCode = RsLocale.getLanguageCode(rsLocaleId);
		List<String> langIds = new ArrayList<String>(Arrays.asList(HostModel.languages));
		int langIndex = langIds.indexOf(languageCode);
		if (langIndex == -1) {
			languageCode = "en";
			rsLocaleId = "en";
		}
		RsLocale.setDefaultLocale(rsLocaleId);
        RsLocale.setLocale(rsLocaleId);
		RsLocale.loadLocale("lang/en.js", "en");
		Log2.log("locale lang=" + languageCode);
        if (languageCode != null && !languageCode.equals("en")) {
            RsLocale.loadLocale("lang/" + languageCode + ".js", rsLocaleId);
        }
	}

	@UiThread
	private void refreshOptions() {
		String manifestName = ModelProvider.geti().getManifestName();
		ModelProvider.geti().loadManifest(manifestName);
		HostModel2.geti().invalidate();
	}

	private void initWeatherData() {
		resetWeather();
	}

	private void resetWeather() {
		weather = new Weather();
	}

	/**
	 * hide() and show() only flip the visible flag; repeated calls do nothing.
	 */
	public void hide() {
		if (!visible) return;
		visible = false;
	}

	public void show() {
		if (visible) return;
		visible = true;
	}

	/**
	 * The launch event is sent and wallpaperChanged fires only on a change from inactive to
	 * active.
	 */
	public void onWallpaperStart() {
		if (wallpaperActive) return;
		wallpaperActive = true;
        Tracker tracker = instance.getTracker();
        tracker.send(new HitBuilders.EventBuilder().setCategory("system").setAction("wallpaper_launched").build());
		wallpaperChanged.dispatch(null);
	}

	public void onWallpaperStop() {
		if (!wallpaperActive) return;
		wallpaperActive = false;
		wallpaperChanged.dispatch(null);
	}

	public boolean isWallpaperActive() {
		return wallpaperActive;
	}

	@NonNull
	public HostModel getModel() {
		return model;
	}

	public WidgetManager getWidgetManager() {
		return widgetManager;
	}

	public boolean isVisible() {
		return visible;
	}

	public Tracker getTracker() {
		return AndroidHost.geti().tracker;
	}

	public FeatureFlags getFeatureFlags() {
		return featureFlags;
	}

	public ActivityTracker getActivityTracker() {
		return activityTracker;
	}

	public DownloadScheduler getDownloadScheduler() {
		return downloadScheduler;
	}

	public JobsController getJobsController() {
		return jobScheduler;
	}

	public boolean isServiceRunning() {
		return serviceRunning;
	}

	public WidgetStore getWidgetStore() {
		return homeScreenManager;
	}

	@UiThread
	public void addOrientationListener(OrientationListener listener) {
		orientationListeners.add(listener);
	}

	@UiThread
	public void removeOrientationListener(OrientationListener listener) {
		orientationListeners.remove(listener);
	}

    public interface OrientationListener {
        void onOrientationChanged(boolean isPortrait);
    }

    @Nullable
    public AppPromo getAppPromo() {
        return appPromo;
    }

    public void setAppPromo(@Nullable AppPromo promo) {
        appPromo = promo;
    }

    public AdmobInterstitialOwner getInterstitialOwner() {
		return interstitialOwner;
	}

	/**
	 * geti() and getInstance() return the same instance.
	 */
	public static Host geti() {
		return instance;
	}

	public static Host getInstance() {
		return instance;
	}

	public JobsController getJobScheduler() {
		return jobScheduler;
	}

	/**
	 * Returns the same FeatureFlags object as getFeatureFlags().
	 */
	public FeatureFlags getDataLoader() {
		return featureFlags;
	}

	public WidgetStore getHomeScreenManager() {
		return homeScreenManager;
	}

	/**
	 * Returns the same tracker as getTracker().
	 */
	public Tracker getFirebaseTracker() {
		return getTracker();
	}

	/**
	 * The values the app is configured with from the server (Firebase's remote config).
	 */
	public FirebaseRemoteConfig getRemoteConfig() {
		return FirebaseRemoteConfig.getInstance();
	}

	/**
	 * onCreate() went through: no startup error, and the model and the widget store are made.
	 */
	public boolean isReady() {
		return startupError == null && homeScreenManager != null;
	}
}
