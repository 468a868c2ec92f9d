package yo.app.activity;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.AndroidHost;
import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.activity.guide.GuideManager;
import yo.app.model.LocationHolder;
import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.host.ui.FreeUninstallHelper;
import yo.host.ui.RateDialog;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.weather.WeatherPropertiesActivity;
import yo.lib.landscape.LandscapeRegistry;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;

/**
 * The main screen's content: the shown location, its scene (App) and the location search panel
 * over it; what the screens opened from here send back is applied.
 */
public class MainFragment extends Fragment {
	/**
	 * Verbose logging of the main screen; Host turns it on in verbose builds.
	 */
	public static boolean debugLogging = false;

	/**
	 * The landscape that the new-landscape offer shows, at most twice, until it has been shown.
	 */
	public static LandscapeOffer americanaPromo = new LandscapeOffer("com.yowindow.americana", 2, R.drawable.americana_promo_640);

	/**
	 * Request codes that onActivityResult and onRequestPermissionsResult tell apart; each must
	 * stay distinct.
	 */
	private static final int REQUEST_LOCATION_SEARCH = 1;
	private static final int REQUEST_LOCATION_PROPERTIES = 2;
	private static final int REQUEST_SPEECH = 3;
	private static final int REQUEST_LOCATION_PERMISSION = 4;
	private static final int REQUEST_LANDSCAPE_ORGANIZER = 5;

	private LocationHolder myLocationHolder;
	private PermissionCallback myPermissionCallback;
	private App myApp;
	private LocationSearchController myLocationSearchController;
	private SideController mySideController;
	private GuideManager myGuideManager;
	private RateDialog myRatingController;
	/**
	 * Set once and never cleared, so the guide starts at most once for each fragment.
	 */
	private boolean myIsGuideStarted = false;
	private boolean myIsDestroyRequested = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LocationManager manager = Host.geti().getModel().getLocationManager();
		// where nothing is selected yet, as at the first launch, home is
		if (manager.getSelectedId() == null) {
			manager.selectLocation(Location.ID_HOME, true);
			// The home selection is applied before the holder is made from the manager.
			manager.apply();
		}
		myLocationHolder = new LocationHolder(manager);
	}

	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup view = (ViewGroup) inflater.inflate(R.layout.main_fragment_layout, container, false);
		// The scene lives with the view. It is dropped in onDestroyView, and getAppController
		// answers null outside that span.
		myApp = new App(this, view);
		return view;
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		myLocationSearchController = new LocationSearchController(this);
		mySideController = new SideController(this);
		myGuideManager = new GuideManager(this);
		myRatingController = new RateDialog(this);
		// On re-creation only the search panel's state comes back, and the uninstall prompt is not
		// shown again.
		if (savedInstanceState != null) {
			myLocationSearchController.restoreState(savedInstanceState);
			return;
		}
		FreeUninstallHelper.showUninstallPrompt(getActivity());
	}

	@Override
	public void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		// This can run after onDestroyView has cleared the search controller, hence the check.
		if (myLocationSearchController != null) myLocationSearchController.saveState(outState);
	}

	@Override
	public void onResume() {
		super.onResume();
		startGuide();
	}

	/**
	 * The app has made the controls over the scene, once it knows the location shown.
	 */
	public void onControlsCreated() {
		startGuide();
	}

	/**
	 * Once a start, the guide the guide manager chooses runs when the main screen has resumed and
	 * its controls are there.
	 */
	private void startGuide() {
		// Both onResume and onControlsCreated call this, so whichever of the two comes last starts
		// the guide. The guide manager is null before onViewCreated.
		if (myIsGuideStarted || myGuideManager == null || !isResumed() || !myApp.isControlsCreated()) return;
		myIsGuideStarted = true;
		myGuideManager.startNextGuide();
	}

	@Override
	public void onDestroyView() {
		// Set first, so isDestroyRequested is already true while the parts below are torn down.
		myIsDestroyRequested = true;
		myGuideManager.destroy();
		myLocationSearchController.onDestroy();
		myLocationSearchController = null;
		myApp.dispose();
		myApp = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		// The holder outlives the view: it is made in onCreate and disposed only here.
		myLocationHolder.dispose();
		myLocationHolder = null;
		super.onDestroy();
	}

	/**
	 * The scene, while the fragment has its view.
	 */
	public App getAppController() {
		return myApp;
	}

	/**
	 * The landscape organizer, for the location shown, with the built-in landscapes and the
	 * location's marked; the landscape chosen there is shown for the user to try.
	 */
	public void openLandscapeOrganizer(Bundle args) {
		Intent intent = new Intent(getActivity(), LandscapeOrganizerActivity.class);
		if (args != null) intent.putExtras(args);
		// The full list of built-in ids, copied into a list the intent can carry.
		intent.putStringArrayListExtra("ids", new ArrayList<String>(Arrays.asList(LandscapeRegistry.landscapeIds)));
		intent.putExtra("selectedLandscapeId", myLocationHolder.resolveLandscapeId());
		intent.putExtra("resolvedLocationId", myLocationHolder.getLocation().getResolvedId());
		intent.putExtra("extra_show_default_landscape", true);
		startActivityForResult(intent, REQUEST_LANDSCAPE_ORGANIZER);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results, missing data, and results that arrive after the view is gone are all
		// dropped.
		if (resultCode != android.app.Activity.RESULT_OK || data == null || myApp == null) return;
		if (requestCode == REQUEST_LOCATION_SEARCH) {
			myLocationSearchController.onLocationSearchResult(data);
		} else if (requestCode == REQUEST_LOCATION_PROPERTIES) {
			myLocationSearchController.onLocationPropertiesFinish(data);
		} else if (requestCode == REQUEST_SPEECH) {
			ArrayList<String> results = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
			// The first match is taken as the search text.
			if (results != null && !results.isEmpty()) myLocationSearchController.setSearchText(results.get(0));
		} else if (requestCode == REQUEST_LANDSCAPE_ORGANIZER) {
			final String landscapeId = data.getStringExtra("selectedLandscapeId");
			// The scene is captured now because myApp may be cleared before the task runs on the
			// GL thread; isDisposed guards that case.
			final App app = myApp;
			app.glThreadController.post(new Runnable() {
				@Override
				public void run() {
					if (app.isDisposed()) return;
					if (landscapeId != null) {
						app.selectLandscape(landscapeId, true);
						return;
					}
					// the default entry: the location's choice is dropped, so its own landscape shows
					app.getStage().landscapePreview = false;
					// The cleared id is applied to the info before the manager is invalidated and
					// applied.
					Location location = myLocationHolder.getLocation();
					location.getInfo().setLandscapeId(null);
					location.getInfo().apply();
					location.getManager().invalidate();
					location.getManager().apply();
				}
			});
		}
	}

	public boolean isPaused() {
		return getHostActivity().isPaused();
	}

	/**
	 * The screen is going: its view is being destroyed or its activity finishes.
	 */
	public boolean isDestroyRequested() {
		// Also true once the fragment has no activity.
		return myIsDestroyRequested || getActivity() == null || getActivity().isFinishing();
	}

	public boolean isInstalledOnSdCard() {
		return (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) != 0;
	}

	/**
	 * The rating prompt.
	 */
	public RateDialog getRatingController() {
		return myRatingController;
	}

	/**
	 * The app's setup, once the guide that asks for it has finished: there is no setup screen in
	 * the app, so its defaults stand as the setup, done and confirmed.
	 */
	public void scheduleStartup() {
		// Posted to the main thread; both flags are set in the same task.
		AndroidHost.geti().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				EditionHelper.setSetupDone(true);
				EditionHelper.setSetupConfirmed(true);
			}
		});
	}

	public MainActivity getHostActivity() {
		return (MainActivity) getActivity();
	}

	/**
	 * Returns the same holder as getLocationController.
	 */
	public LocationHolder getLocationModel() {
		return myLocationHolder;
	}

	public LocationHolder getLocationController() {
		return myLocationHolder;
	}

	/**
	 * The app's page in the store.
	 */
	public void openStoreListing() {
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName())));
	}

	/**
	 * A mail about a problem, written in the user's mail app.
	 */
	public void sendBugReport() {
		// ACTION_SENDTO with a bare "mailto:" goes only to mail apps and fills in no recipient.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
		intent.putExtra(Intent.EXTRA_SUBJECT, RsLocale.translate("Report issue"));
		startActivity(intent);
	}

	/**
	 * The location search screen, which sends back the location id chosen.
	 */
	public void openLocationSearch(String locationId, boolean home) {
		Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
		intent.putExtra("extraLocationId", locationId);
		intent.putExtra("extraHome", home);
		startActivityForResult(intent, REQUEST_LOCATION_SEARCH);
	}

	/**
	 * Same as openLocationSearch; the result comes back through onActivityResult either way.
	 */
	public void openLocationSearchForResult(String locationId, boolean home) {
		openLocationSearch(locationId, home);
	}

	/**
	 * The weather properties of the location, home following the device's position when geo
	 * location is on.
	 */
	public void openLocationProperties(String locationId, boolean home) {
		LocationManager manager = Host.geti().getModel().getLocationManager();
		// Geo location counts only for home. The provider defaults are resolved for the home id
		// when home is set, and for the given id otherwise.
		boolean geoLocation = home && manager.isGeoLocationEnabled();
		String id = home ? Location.ID_HOME : locationId;
		Intent intent = new Intent(getActivity(), WeatherPropertiesActivity.class);
		intent.putExtra("extra_location_id", locationId);
		intent.putExtra("isGeoLocation", geoLocation);
		if (geoLocation) {
			intent.putExtra("geoLocationInfo", manager.getGeoLocationInfo());
		}
		intent.putExtra("defaultCurrentProviderId", manager.resolveDefaultProviderId(id, "current"));
		intent.putExtra("defaultForecastProviderId", manager.resolveDefaultProviderId(id, "forecast"));
		intent.putExtra("arg_show_location_name", true);
		startActivityForResult(intent, REQUEST_LOCATION_PROPERTIES);
	}

	/**
	 * The weather properties of the location shown.
	 */
	public void openWeatherProperties() {
		Location location = myLocationHolder.getLocation();
		// Home is recognized by the unresolved id, while the resolved id is what is passed on.
		openLocationProperties(location.getResolvedId(), Location.ID_HOME.equals(location.getId()));
	}

	/**
	 * The search panel over the scene.
	 */
	public void openLocationSearchPanel() {
		myLocationSearchController.open(false);
	}

	public boolean isLocationSearchOpen() {
		return myLocationSearchController.isVisible();
	}

	/**
	 * The side menu, which the menu button opens.
	 */
	public SideController getSideController() {
		return mySideController;
	}

	/**
	 * The search panel has closed; changes it made to the recents and favorites are applied.
	 */
	public void onLocationSelected(String locationId, boolean home, boolean changed) {
		// Nothing was changed in the panel, so the manager is not applied again.
		if (!changed) return;
		LocationManager manager = Host.geti().getModel().getLocationManager();
		manager.invalidate();
		manager.apply();
	}

	public boolean isSpeechAvailable() {
		return SpeechRecognizer.isRecognitionAvailable(getActivity());
	}

	public void startSpeechRecognition() {
		Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		startActivityForResult(intent, REQUEST_SPEECH);
	}

	/**
	 * Asks for the device's position, which home detection needs.
	 */
	public void requestLocationPermission(PermissionCallback callback) {
		// Only one callback waits at a time: a second request before the result replaces the
		// first.
		myPermissionCallback = callback;
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// Other request codes, and results with no callback waiting, are ignored.
		if (requestCode != REQUEST_LOCATION_PERMISSION || myPermissionCallback == null) return;
		PermissionCallback callback = myPermissionCallback;
		// Cleared before the call, so each callback runs once, and a callback that asks again
		// keeps its new callback.
		myPermissionCallback = null;
		// An empty result, as when the request is cancelled, counts as denied.
		callback.onResult(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
	}
}
