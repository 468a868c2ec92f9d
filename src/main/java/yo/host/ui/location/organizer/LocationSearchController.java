/*
 * Drives the location search overlay of the main fragment. It reveals the search panel, fills it
 * with a home row and the recent locations, and turns typing into either local prefix filtering or
 * delayed server suggestion requests. Picking a suggestion whose info is not yet in the shared
 * info collection triggers a second JSON request for that location, and the location is selected
 * and the panel closed once that request succeeds. The home row can be resolved by a geolocation
 * request, after runtime permission checks, or by a manual search whose result comes back through
 * onLocationSearchResult. open() binds the view listeners and close() or onDestroy() unbind them,
 * the visible and animating flags keep a second open or close from starting mid-animation, and
 * results reach the host through onLocationSelected, textSignal and hideSignal.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import androidx.annotation.DrawableRes;
import androidx.annotation.Nullable;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

import yo.app.PermissionCallback;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.ui.animation.RevealAnimation;

public  class LocationSearchController {
    private LocationSearchView searchView;
    private View searchContainer;
    /**
     * Current server suggestion request. It stays set after a failed load so that retryLoad can
     * tell which request failed, and it is cleared on success or by cancelSearch.
     */
    private JsonLoadTask suggestionsTask;
    /**
     * Request for the full info of a picked suggestion. loadInfo cancels any previous one, so only
     * the latest pick can complete.
     */
    private JsonLoadTask infoTask;
    /**
     * True from open() until close(), which is also the span during which the view listeners are
     * bound.
     */
    private boolean visible;
    /**
     * True while the reveal or hide animation runs. During that time open, close, voice input and
     * outside touches are ignored.
     */
    private boolean animating;
    private MainFragment locationHost;
    /**
     * Trimmed query of three or more characters that SearchTask sends when it runs. It is reset to
     * null on every text change, so a shorter text leaves nothing to search.
     */
    private String searchText;
    private Handler handler;
    private RevealAnimation revealAnimation;
    /**
     * A suggestion picked by the user. It is selected once its info is loaded.
     */
    private LocationSearchView.Item pendingLocation;
    /**
     * Debounce delay. Each keystroke marks the previous pending SearchTask cancelled, so quickly
     * typing "Paris" sends a single request 500 ms after the last key.
     */
    private long searchDelayMs = 500L;
    /**
     * Failed task event and its error, kept so retryLoad can pass the error back to that event's
     * callback.
     */
    private TaskEvent pendingResult;
    private Exception pendingError;
    private SearchTask pendingSearch;
    /**
     * Suggestions currently shown. While this list is non-empty, a new search keeps it on screen
     * instead of switching to the progress state.
     */
    private List<LocationSearchView.Item> suggestions;
    /**
     * True only while setSearchText pushes text into the view, which makes the text handler post
     * the search without the debounce delay.
     */
    private boolean settingText;
    /**
     * Set once a geolocation request starts, and cleared only in close(). buildLocationList uses
     * it to mark the home row as detect-started.
     */
    private boolean detectingHome;
    private GeoLocationRequestTask geoLocationTask;

    /**
     * Set while the user searches for the home location manually.
     */
    private boolean homeSearchStarted;
    /**
     * Location that closing without a pick selects, together with homeSelected. Both are set when
     * home is chosen or detected in this session and are reset in close().
     */
    private String homeLocationId;
    private boolean homeSelected;
    private final LocationManager locationManager;
    /**
     * Set when recents or favorites are edited in this session. It is reset in open() and reported
     * to the host on every close.
     */
    private boolean locationChanged;
    /**
     * Set by open(). In this mode the list holds only the IP-derived location, and every non-null
     * selection is reported as home.
     */
    private boolean ipLocationMode = false;

    /**
     * Dispatched with a null event once the open animation has finished.
     */
    public EventDispatcher textSignal = new EventDispatcher();

    /**
     * Dispatched with a null event after the panel has been hidden.
     */
    public EventDispatcher hideSignal = new EventDispatcher();

    public LocationSearchController(MainFragment locationHost) {
        this.locationHost = locationHost;
        // The no-argument Handler binds to the looper of the constructing thread, so the debounced
        // SearchTask runs on that thread.
        handler = new Handler();
        locationManager = Host.getInstance().getModel().getLocationManager();
    }

    /**
     * Listeners are detached before the tasks are cancelled, so no later finish event reaches
     * handlers that use the view or the host cleared below.
     */
    public void onDestroy() {
        ObjectUtils.checkMainThread();
        if (suggestionsTask != null) suggestionsTask.onFinishSignal.remove(suggestionsLoadListener);
        cancelSearch();
        if (infoTask != null) {
            infoTask.onFinishSignal.remove(infoLoadListener);
            infoTask.cancel();
            infoTask = null;
        }
        locationHost = null;
        // View listeners exist only between open() and close(), so they are unbound only while
        // visible.
        if (visible) {
            unbindListeners();
        }
        cancelGeoLocationRequest();
    }

    /**
     * Runs on every open(). Each listener added here is removed again in unbindListeners, so
     * repeated open/close pairs keep a single registration per signal.
     */
    private void setupViews() {
        searchContainer = findView(yo.app.R.id.search_container);
        searchContainer.setOnTouchListener(this.touchListener);

        searchView = (LocationSearchView)findView(yo.app.R.id.search_view);

        searchView.closeSignal.add(this.closeSignalListener);

        searchView.textChangeSignal.add(this.textChangedListener);

        searchView.clearSignal.add(this.clearListener);

        searchView.infoSignal.add(this.infoPressedListener);

        searchView.voiceSignal.add(this.voiceListener);

        // Speech availability is read once per open, when the voice button is configured.
        boolean speech = locationHost.isSpeechAvailable();

        searchView.itemSelectSignal.add(this.suggestionSelectedListener);
        searchView.recentInfoSignal.add(this.recentInfoListener);
        searchView.retrySignal.add(this.retryListener);
        searchView.itemActionSignal.add(this.favoriteListener);
        searchView.setVoiceEnabled(speech);
        searchView.removeRecentSignal.add(this.removeRecentListener);
        locationManager.onRecentMoved.add(this.recentMovedListener);
        searchView.geoLocationSignal.add(this.geoLocationListener);
    }

    public void saveState(Bundle b) {
        // Only the manual home search flag is persisted. A home search started before the activity
        // is recreated is still treated as home when its result arrives.
        b.putBoolean("KEY_HOME_SEARCH_STARTED", homeSearchStarted);
    }

    public void restoreState(Bundle b) {
        homeSearchStarted = b.getBoolean("KEY_HOME_SEARCH_STARTED");
        log("onRestoreInstanceState: myIsHomeSearchStarted=%b", homeSearchStarted);
    }

    /**
     * Result of the location properties screen. When home changed, that location becomes the one
     * selected as home on a later close, and the list is rebuilt so the home row shows the new
     * name.
     */
    public void onLocationPropertiesFinish(Intent intent) {
        ObjectUtils.checkMainThread();
        String locationId = intent.getStringExtra("extra_location_id");
        // The extra keys are read exactly as the properties screen writes them; renaming either
        // side breaks the hand-off.
        boolean homeChanged = intent.getBooleanExtra("exta_location_changed", false);
        log("onLocationPropertiesFinish: location=%s, homeChanged=%b", locationId, homeChanged);
        if (homeChanged) {
            homeLocationId = locationId;
            homeSelected = true;
        }
        showRecentLocations();
    }

    /**
     * Result of the separate location search screen. A missing or empty id means nothing was
     * picked, so the panel stays open.
     */
    public void onLocationSearchResult(Intent intent) {
        log("onLocationSearchResult");
        ObjectUtils.checkMainThread();
        String locationId = intent.getStringExtra("extraLocationId");
        if (TextUtils.isEmpty(locationId)) {
            return;
        }
        log("onLocationSearchResult: %s", locationId);
        // During a manual home search the result becomes the stored home id via setHomeId, and the
        // panel stays open with a refreshed list instead of closing.
        if (homeSearchStarted) {
            homeSearchStarted = false;
            homeSelected = true;
            homeLocationId = locationId;
            locationManager.setHomeId(locationId, true);
            showRecentLocations();
            return;
        }
        selectLocationAndClose(locationId, false);
    }

    /**
     * User pressed clear in the text box.
     */
    private EventListener clearListener = new EventListener() {
        public void onEvent(Event e) {
            cancelSearch();
        }
    };

    private EventListener infoPressedListener = new EventListener() {
        public void onEvent(Event e) {
            LocationSearchView.InfoEvent event = (LocationSearchView.InfoEvent)e;
            onInfoPressed(event.item);
        }
    };

    private EventListener retryListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            retryLoad();
        }
    };

    /**
     * Runs when the hide animation started by close(false) ends.
     */
    private EventListener hideFinishListener = new EventListener() {
        public void onEvent(Event e) {
            hideView();
        }
    };

    private EventListener voiceListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (animating) return;
            locationHost.startSpeechRecognition();
        }
    };

    /**
     * Stops the spinner on the home row. buildLocationList always puts that row first, so only
     * index 0 is checked, and nothing happens when the first row is not home, for example while
     * suggestions are shown.
     */
    private void clearHomeProgress () {
        ObjectUtils.checkMainThread();
        List<LocationSearchView.Item> list = searchView.getItems();
        LocationSearchView.Item s = null;
        if (!list.isEmpty() && list.get(0).home) {
            s = list.get(0);
        }

        if (s == null) {
            return;
        }

        s.inProgress = false;
        searchView.updateItem(0);
    }

    /**
     * Turning geolocation on drops any running request first, then rebuilds the list so the home
     * row shows the last geolocated location if one is known.
     */
    private EventListener geoLocationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            cancelGeoLocationRequest();
            locationManager.setGeoLocationEnabled(true);
            showRecentLocations();
            if (locationManager.getLastGeoLocationId() != null) {
                homeLocationId = locationManager.getLastGeoLocationId();
                // homeSelected is true only when the app currently shows home, so closing
                // reselects the detected location as home.
                homeSelected = Location.ID_HOME.equals(locationManager.getSelectedId());
            }
        }
    };

    /**
     * Starts home detection from the home row's action button. On API 23 and above, Android
     * reports "no rationale" both before the first request and after the user chose not to be
     * asked again. Combined with a denied permission, that sends the user to a manual search;
     * otherwise the permission is requested and a grant starts the geolocation request.
     */
    private void detectHomeLocation(final LocationSearchView.Item item) {
        log("onDetectHomePressed");
        if (Build.VERSION.SDK_INT >= 23) {

            if (!locationHost.getActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) && locationHost.getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                searchHomeManually();
                return;
            } else {
                locationHost.requestLocationPermission(new PermissionCallback() {
                    @Override
                    public void onResult(boolean granted) {
                        if (!granted) {
                            searchHomeManually();
                            return;
                        }
                        requestGeoLocation(item);
                    }
                });
            }
        } else {
            // Below API 23 the permission is granted at install, so only the system location
            // switch is checked. When it is off, the settings screen is opened and no request
            // starts, so the user has to press the button again.
            if (!locationManager.isAndroidGeoLocationEnabled()) {
                try {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    locationHost.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // do nothing
                }
                return;
            }
            requestGeoLocation(item);
        }
    }

    /**
     * Falls back to searching the home location manually.
     */
    private void searchHomeManually () {
        locationHost.openLocationSearch("", true);
        homeSearchStarted = true;
    }

    /**
     * The item passed in is the home row, which sits at index 0, hence updateItem(0). The request
     * times out after 10 s and its result is handled by geoLocationFinishListener.
     */
    private void requestGeoLocation(LocationSearchView.Item item) {
        item.inProgress = true;
        item.detectStarted = true;
        detectingHome = true;
        searchView.updateItem(0);

        geoLocationTask = new GeoLocationRequestTask(locationManager.getGeoLocationMonitor());
        geoLocationTask.onFinishSignal.add(geoLocationFinishListener);
        geoLocationTask.timeoutMs = 10000L;
        geoLocationTask.start();
    }

    /**
     * Stores the detected home even when the panel no longer shows a home row, then updates that
     * row to "Home: <name>" and stops its spinner.
     */
    private EventListener geoLocationFinishListener = new EventListener() {
        public void onEvent(Event e) {

            GeoLocationRequestTask task = (GeoLocationRequestTask)((TaskEvent)e).getTask();

            LocationInfo info = task.locationInfo;
            String id = info == null ? null : info.getId();

            log("onGeoLocationRequestFinished: location=%s", id);

            if (info != null) {
                locationManager.selectHomeLocation(info);
            }

            List<LocationSearchView.Item> list = searchView.getItems();
            LocationSearchView.Item s = null;
            if (!list.isEmpty() && list.get(0).home) {
                s = list.get(0);
            }

            // Without a home row on screen there is nothing to update, so the request is released
            // and the handler returns.
            if (s == null) {
                cancelGeoLocationRequest();
                return;
            }

            if (info != null) {
                s.title = getHomePrefix() + info.getName();
                s.locationId = info.getId();
                // The detected location is recorded for close() only when the app currently shows
                // home.
                if (Location.ID_HOME.equals(locationManager.getSelectedId())) {
                    homeLocationId = s.locationId;
                    homeSelected = true;
                }
            } else if (task.getError() != null) {
                android.widget.Toast.makeText(
                        locationHost.getActivity(),
                        RsLocale.translate("Network error, location information is not accessible. Because of this, the location cannot be selected now."),
                        Toast.LENGTH_LONG
                ).show();
            }


            cancelGeoLocationRequest();

            s.inProgress = false;

            searchView.updateItem(0);

        }
    };

    private EventListener recentInfoListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Tapping info on a recent row opens the location search screen for that id, and its
            // result returns through onLocationSearchResult.
            LocationSearchView.RecentInfoEvent event = (LocationSearchView.RecentInfoEvent)e;
            onLocationPicked(event.locationId);
        }
    };

    private EventListener recentMovedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationManager.RecentMoved event = (LocationManager.RecentMoved)e;
            handleRecentMoved(event.from, event.to);

        }
    };

    private EventListener removeRecentListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationSearchView.RemoveRecentEvent event = (LocationSearchView.RemoveRecentEvent)e;
            // event.index is a view position, where row 0 is the non-removable home row. The list
            // is not rebuilt here.
            LocationSearchView.Item item = searchView.getItems().get(event.index);
            locationManager.removeRecent(item.locationId);
            locationChanged = true;
        }
    };

    /**
     * Manager indices exclude the home row at view position 0, so both are shifted by one: moving
     * recent 2 to 0 refreshes row 3 and moves it to row 1. Items are replaced first so rows show
     * the new order, and the moved row is refreshed even when from equals to.
     */
    private void handleRecentMoved (int from, int to) {
        log("handleRecentMoved: %d -> %d", from, to);
        List<LocationSearchView.Item> recentList = buildLocationList();
        searchView.updateItems(recentList);
        searchView.updateItem(from + 1);
        if (from == to) return;

        searchView.moveItem(from + 1, to + 1);
    }

    /**
     * Returns the view to its normal state and passes the stored error back to the failed event's
     * callback, checking the suggestion request before the info request. Nothing happens when no
     * failure is pending.
     */
    private void retryLoad() {
        searchView.setState(0);
        if (suggestionsTask != null && pendingResult != null && pendingError != null) {
            showProgress();
            pendingResult.callback.onError(pendingError, true);
            return;
        }

        if(infoTask != null && pendingResult != null && pendingError != null) {
            showProgress();
            pendingResult.callback.onError(pendingError, true);
            return;
        }
    }

    /**
     * Picks one of three cases by trimmed length. Empty text shows the full list, one or two
     * characters filter the local list with no request, and three or more schedule a SearchTask.
     * For example, "Pa" filters the recents, while "Par" posts a search 500 ms later.
     */
    private EventListener textChangedListener = new EventListener() {
        public void onEvent(Event e) {
            LocationSearchView.TextChangeEvent event = (LocationSearchView.TextChangeEvent)e;
            String text = event.text;
            if( !TextUtils.isEmpty(text)) text = text.trim();
            searchText = null;
            // The previous pending search is dropped before branching, so only the latest text is
            // ever searched.
            if(pendingSearch != null) pendingSearch.cancelled = true;
            if(text.length() == 0 ) {
                showRecentLocations();
            }
            else if (text.length() < 3 ) {
                clearSearch();
                filterLocations(text);
            } else {
                searchText = text;
                pendingSearch = new SearchTask();
                if(settingText) {
                    handler.post(pendingSearch);
                    return;
                }

                handler.postDelayed(pendingSearch, searchDelayMs);

            }
        }
    };

    /**
     * Stops any home detection before leaving for the properties screen. The result comes back
     * through onLocationPropertiesFinish.
     */
    private void onInfoPressed(LocationSearchView.Item item) {
        log("onInfoPressed: %s", item);
        clearHomeProgress();
        cancelGeoLocationRequest();
        locationHost.openLocationProperties(item.locationId, item.home);
    }

    private EventListener suggestionSelectedListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            cancelGeoLocationRequest();
            LocationSearchView.ItemSelectEvent event = (LocationSearchView.ItemSelectEvent)e;
            LocationSearchView.Item item = event.item;
            onSuggestionSelected(item);
        }
    };

    /**
     * The action button means different things per row. On the home row it starts detection; on
     * other rows it toggles the favorite flag, swaps the icon and persists the change.
     */
    private EventListener favoriteListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            LocationSearchView.ItemActionEvent event = (LocationSearchView.ItemActionEvent)e;
            LocationSearchView.Item item = event.item;
            if (item.home) {
                detectHomeLocation(item);
                return;
            }
            locationChanged = true;
            item.favorite = !item.favorite;
            item.iconId = getFavoriteIcon(item.favorite);
            locationManager.setFavoriteLocation(item.locationId, item.favorite);
        }
    };


    @DrawableRes
    private int getFavoriteIcon(boolean favorite) {
        return favorite ? yo.app.R.drawable.ic_favorite_grey_24dp : yo.app.R.drawable.ic_favorite_border_grey_24dp;
    }

    /**
     * If the info is already in the shared collection, the location is selected at once with its
     * normalized id. Otherwise the item is kept and its info fetched, and selection continues in
     * infoLoadListener.
     */
    private void onSuggestionSelected(LocationSearchView.Item item) {
        log("onSuggestionSelected: %s", item);
        String id = item.locationId;
        if(LocationInfoCollection.geti().get(id) != null) {
            id = LocationUtil.normalizeId(id);
            item.locationId = id;
            selectLocation(item);
            return;
        }

        pendingLocation = item;
        loadInfo(id);
    }

    /**
     * A null id throws in debug builds, and in other builds it is logged and ignored. The
     * suggestions are cleared and progress is shown while the request runs.
     */
    private void loadInfo(String locationId) {
        log("loadInfo: %s", locationId);
        if (locationId == null) {
            if (Log2.debug) {
                throw new RuntimeException("locationId is null, unexpected");
            }
            Log2.error("LocationSearchController.loadInfo(), locationId=null", ObjectUtils.stackTrace());
            return;
        }
        if (infoTask != null) {
            infoTask.cancel();
            infoTask = null;
        }
        // The request URL is the world request base URL with an "&id=" parameter for the location.
        StringBuilder url = YoServer.geti().formatBaseUrlForWorldRequest().append("&id=").append(locationId);
        infoTask = new JsonLoadTask(url.toString());
        infoTask.onFinishSignal.add(infoLoadListener);
        infoTask.start();
        clearSearch();
        showProgress();
    }

    /**
     * Reads a server record into the shared info collection and sets the display name from the
     * server info. It returns null when reading throws a RuntimeException.
     */
    @Nullable
    private LocationInfo parseLocationInfo(JSONObject o) {
        LocationInfo info = null;
        try {
            info = LocationInfoCollection.geti().readServerInfoFromJson(o);
            info.setName(info.getServerInfo().getName());
        } catch (RuntimeException e) {
            // a record without an id is refused with a RuntimeException, not a JSONException
            // skipped
        }

        if(info == null){
            Log2.warning("LocationOrganizerActivity.onActivityResult(), info is null, skipped");
        }

        return info;
    }

    /**
     * A null item closes the panel at once with nothing selected.
     */
    private void selectLocation(@Nullable LocationSearchView.Item item) {
        if ( item == null) {
            selectLocationAndClose(null, false);
            return;
        }
        selectLocationAndClose(item.locationId, item.home);
    }

    /**
     * Closing without a pick reselects the home chosen in this session. With none chosen, the id
     * is null and the panel closes immediately.
     */
    private EventListener closeSignalListener = new EventListener() {
        public void onEvent(Event e) {
            selectLocationAndClose(homeLocationId, homeSelected);
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent e) {
            // Returns false so the touch is not consumed by the container.
            if(animating) return false;
            selectLocationAndClose(homeLocationId, homeSelected);
            return false;
        }
    };

    /**
     * A null id closes immediately and tells the host nothing was selected. Otherwise the panel
     * closes with an animation, then the location controller selects the id and the host is
     * notified. id and home are parameters, so close() clearing homeLocationId and homeSelected
     * does not change what is selected.
     */
    private void selectLocationAndClose (@Nullable String id, boolean home) {
        log("selectLocationAndClose: id=%s, home=%b", id, home);
        if (id == null) {
            close(true);
            locationHost.onLocationSelected(null, home, locationChanged);
            return;
        }
        if (ipLocationMode) {
            home = true;
        }
        close(false);
        locationHost.getLocationController().selectLocation(id, home);
        locationHost.onLocationSelected(id, home, locationChanged);
    }

    /**
     * On failure the listener stays attached and suggestionsTask stays set, and the event is
     * stored with its error for retryLoad. On success the listener is detached and the task
     * released, and a cancelled task returns without touching the list.
     */
    private EventListener suggestionsLoadListener = new EventListener() {
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;
            JsonLoadTask task = suggestionsTask;
            hideProgress();

            Exception error = task.getError();
            boolean ok = error == null;
            log("onSuggestionsLoadFinish: success=%b", ok);

            if (!ok) {
                Log2.info("onLoadFinish(), error...\n" + error.getMessage());
                event.markHandled();
                showError();
                pendingError = error;
                pendingResult = event;
                return;
            }

            suggestionsTask.onFinishSignal.remove(this);
            suggestionsTask = null;

            if (task.isCancelled()) return;

            JSONArray result = task.getJsonArray();
            log("onSuggestionsLoadFinish: size=%d", result.length());
            if (result.length() == 0) {
                // searchText is reset on every text change, so the "Nothing was found" message
                // appears only while a searchable query is still set.
                if (searchText != null) {
                    String s = RsLocale.format("Nothing was found for \"{0}\"", searchText);
                    searchView.showMessage(s);
                }
                return;
            }

            // Each record needs geoname_id, value and name. A JSONException stops the loop and
            // shows the items parsed so far, while other exceptions are rethrown with the URL in
            // debug builds and otherwise also keep the partial list.
            List<LocationSearchView.Item> suggestions = new ArrayList<>(result.length());
            try {
                for(int i = 0, count = result.length(); i < count; i++) {
                    JSONObject o = (JSONObject)result.get(i);
                    String geonameId = o.getString("geoname_id");
                    String label = o.getString("value");
                    String raw = JsonUtil.toJsonString(o);
                    String name = o.getString("name");
                    LocationSearchView.Item item = new LocationSearchView.Item();
                    // index is the record's position in the server array.
                    item.index = i;
                    item.title = label;
                    item.json = raw;
                    item.locationId = geonameId;
                    item.name = name;
                    item.recent = false;
                    suggestions.add(item);
                }
            }
            catch (JSONException e1) {
                Log2.logException(e1);
            } catch (Exception e1) {
                if(Log2.debug) {
                    RuntimeException runtimeException;
                    runtimeException = new RuntimeException("searchUrl=" + task.getUrl());
                    runtimeException.initCause(e1);
                    throw runtimeException;
                }
            }

            LocationSearchController.this.suggestions = suggestions;
            showSuggestions(suggestions);
        }
    };

    /**
     * Cancels the previous suggestion request first. The progress state appears only when no
     * suggestions are on screen; otherwise the old list stays visible until the new one arrives.
     */
    private void search(String text) {
        log("search: %s", text);
        cancelSearch();
        if(text == null) return;
        String searchUrl = LocationSearchActivity.formatSearchUrl(
                YoServer.geti().locationServerUrl,
                text,
                RsLocale.getLanguageCode(RsLocale.getLanguage()),
                30
        );

        ObjectUtils.assertNotNull(searchUrl, "searchUrl null");
        if (searchUrl == null) return;

        boolean searchInProgress = false;
        if (text.length() >= 3 && suggestions != null && !suggestions.isEmpty()) searchInProgress = true;
        if (!searchInProgress) showProgress();

        suggestionsTask = new JsonLoadTask(searchUrl);
        suggestionsTask.onFinishSignal.add(suggestionsLoadListener);
        suggestionsTask.start();
    }

    /**
     * A cancelled request is detached and dropped. Success means the response loaded and contains
     * an "l" object; otherwise the error, possibly a server-side one read from the JSON, is stored
     * for retryLoad while the listener stays attached.
     */
    private EventListener infoLoadListener = new EventListener() {
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;

            hideProgress();

            if (infoTask.isCancelled()) {
                infoTask.onFinishSignal.remove(this);
                infoTask = null;
                return;
            }

            Exception error = infoTask.getError();
            boolean ok = error == null;
            log("onInfoLoadFinish: ok=%b", ok);

            JSONObject json = null;
            JSONObject infoNode = null;
            if (ok) {
                json = infoTask.getJson();
                error = YoServer.findServerSideError(json);
                infoNode = JsonUtil.getJSONObject(json, "l");
            }

            if (ok && infoNode != null) {
                infoTask.onFinishSignal.remove(this);
                infoTask = null;

                // The name from the picked suggestion is written into the node before parsing.
                if (pendingLocation != null && !TextUtils.isEmpty(pendingLocation.name)) {
                    JsonUtil.putString(infoNode, "name", pendingLocation.name);
                }

                LocationInfo info = parseLocationInfo(infoNode);
                // If parsing fails, nothing more happens: progress is hidden and the panel stays
                // open.
                if(info == null) return;
                pendingLocation.locationId = LocationUtil.normalizeId(pendingLocation.locationId);
                selectLocation(pendingLocation);
            }
            else {
                if(infoNode == null && ok ) {
                    Log2.warning("location info node null!");
                }

                event.markHandled();

                showError();
                pendingResult = event;
                pendingError = error;
            }
        }
    };

    public boolean isVisible() {
        return this.visible;
    }

    private View findView(int id) {
        return locationHost.getActivity().findViewById(id);
    }

    /**
     * While the panel is visible, back is consumed and closes it with the session's home choice.
     */
    public boolean onBackPressed() {
        if (visible) {
            selectLocationAndClose(homeLocationId, homeSelected);
            return true;
        }
        return false;
    }

    /**
     * ipLocationMode and locationChanged are set even when a running animation makes the call
     * return early. Views and the list are prepared before the reveal animation starts, and open()
     * must not be called while already visible.
     */
    public void open(boolean ipModeSwitch) {
        ObjectUtils.checkMainThread();
        this.ipLocationMode = ipModeSwitch;
        locationChanged = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", this.animating, this.visible);
        if(this.animating) return;

        ObjectUtils.assertTrue(!this.visible, "illegal state");
        this.visible = true;
        this.animating = true;

        setupViews();
        showRecentLocations();


        View listView = searchView.findViewById(yo.app.R.id.suggestions_section);
        revealAnimation = new RevealAnimation(this.searchContainer);
        revealAnimation.startSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                return;
            }
        });
        revealAnimation.finishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                onAnimationEnded();
            }
        });

        revealAnimation.show(listView);
        searchView.onOpen();
        searchView.focusInput();
    }

    /**
     * Clears the animating state set by open() so the panel accepts input, then notifies
     * textSignal listeners.
     */
    private void onAnimationEnded() {
        revealAnimation = null;
        animating = false;
        textSignal.dispatch(null);
    }

    /**
     * Ignored during an animation, and it must not be called while hidden. Session home state is
     * reset here, and an immediate close hides the panel without animation, while otherwise
     * hideView runs when the hide animation ends.
     */
    public void close(boolean immediate) {
        ObjectUtils.checkMainThread();
        log("close: myIsAnimating=%b, myIsVisible=%b", this.animating, this.visible);

        if(this.animating) return;

        ObjectUtils.assertTrue(this.visible, "illegal state");
        this.visible = false;
        this.animating = true;

        unbindListeners();
        cancelGeoLocationRequest();
        homeSearchStarted = false;
        detectingHome = false;
        homeLocationId = null;
        homeSelected = false;

        if (immediate) {
            hideView();
            return;
        }

        this.revealAnimation = new RevealAnimation(this.searchContainer);
        this.revealAnimation.finishSignal.add(this.hideFinishListener);
        this.revealAnimation.hide();
    }

    private void unbindListeners() {
        searchContainer.setOnTouchListener(null);
        searchView.closeSignal.remove(this.closeSignalListener);
        searchView.textChangeSignal.remove(this.textChangedListener);
        searchView.voiceSignal.remove(this.voiceListener);
        searchView.retrySignal.remove(this.retryListener);
        searchView.itemSelectSignal.remove(this.suggestionSelectedListener);
        searchView.itemActionSignal.remove(this.favoriteListener);
        searchView.clearSignal.remove(this.clearListener);
        searchView.infoSignal.remove(this.infoPressedListener);
        searchView.geoLocationSignal.remove(this.geoLocationListener);
        searchView.removeRecentSignal.remove(this.removeRecentListener);
        searchView.recentInfoSignal.remove(this.recentInfoListener);
        locationManager.onRecentMoved.remove(this.recentMovedListener);
    }

    /**
     * Ends the animating state set by close() and cancels any search still pending, so nothing
     * fills the hidden list.
     */
    private void hideView() {
        searchContainer.setVisibility(View.INVISIBLE);
        searchView.onClose();
        cancelSearch();
        this.animating = false;
        this.revealAnimation = null;
        hideSignal.dispatch(null);
    }

    /**
     * Debounced search. The cancelled flag lets a queued task be dropped without removing it from
     * the handler, and searchText is read when the task runs, not when it is created.
     */
    private class SearchTask implements Runnable {
        public boolean cancelled;

        public void run() {
            if (this.cancelled) return;
            search(searchText);
        }
    }

    /**
     * The flag has effect only if the view reports the text change before setText returns.
     */
    public void setSearchText(String text) {
        settingText = true;
        searchView.setText(text);
        settingText = false;
    }

    /**
     * Dropping the suggestions makes the next search show the progress state.
     */
    private void clearSearch() {
        suggestions = null;
        searchView.clearItems();
        searchView.setState(0);
    }

    /**
     * Cancels both the running request and any queued SearchTask, so no older query can still fill
     * the list.
     */
    private void cancelSearch() {
        if (suggestionsTask != null) suggestionsTask.cancel();
        suggestionsTask = null;
        if(pendingSearch != null) pendingSearch.cancelled = true;
        pendingSearch = null;
    }

    private void showProgress() {
        log("showProgress");
        searchView.setState(1);
    }

    private void hideProgress() {
        log("hideProgress");
        this.searchView.setState(0);
    }

    private void showError() {
        log("showError");
        this.searchView.showError(RsLocale.translate("Error"));
    }

    private void showSuggestions(List<LocationSearchView.Item> suggestions) {
        log("showSuggestions: count %d", suggestions.size());
        searchView.setState(0);
        searchView.setItems(suggestions, true);
    }

    /**
     * Stops home detection before opening the location search screen for the chosen id.
     */
    private void onLocationPicked(String id) {
        cancelGeoLocationRequest();
        clearHomeProgress();
        locationHost.openLocationSearch(id, false);

    }

    private void showRecentLocations() {
        List<LocationSearchView.Item> recentList = buildLocationList();
        searchView.setItems(recentList, true);
    }

    /**
     * In IP mode the list holds one item for the IP location, or none when it is unknown.
     * Otherwise the home row comes first with index -1, followed by one row per recent id whose
     * info is known. index is the position in the recents list, so skipped ids leave gaps.
     */
    private List<LocationSearchView.Item> buildLocationList() {
        if (ipLocationMode) {
            List<LocationSearchView.Item> ret = new ArrayList<LocationSearchView.Item>();
            IpLocationInfo r = locationManager.getIpLocationInfo();
            if (r != null) {
                LocationInfo info = LocationInfoCollection.geti().get(r.getLocationId());
                LocationSearchView.Item item = new LocationSearchView.Item();
                item.index = 0;
                item.title = info.getName();
                item.locationId = info.getId();
                item.recent = false;
                ret.add(item);
            }
            return ret;
        }

        List<String> recents = locationManager.getRecentLocations();
        LocationInfoCollection collection = LocationInfoCollection.geti();

        List<LocationSearchView.Item> recentList = new ArrayList<>(recents.size());

        String homeName = null;
        String prefixedHomeName;

        String id;
        LocationSearchView.Item item;

        item = new LocationSearchView.Item();
        int homeIconId = yo.app.R.drawable.ic_my_location_grey_24dp;
        item.iconId = homeIconId;
        item.description = RsLocale.translate("\"Home\" is opened on app launch");

        boolean geoLocationResolved = false;
        id = locationManager.resolveId(Location.ID_HOME);
        // With geolocation on and a location already detected, the home row shows that location
        // with the near-me icon and no action button; otherwise it shows the resolved home id.
        if (locationManager.isGeoLocationEnabled() && locationManager.getLastGeoLocationId() != null) {
            geoLocationResolved = true;
            id = locationManager.getLastGeoLocationId();
            homeIconId = yo.app.R.drawable.ic_near_me_grey_24dp;
            item.iconId = homeIconId;
        }

        LocationInfo homeInfo = null;
        if (id != null) {
            homeInfo = LocationInfoCollection.geti().get(id);
        }
        if (homeInfo != null) {
            homeName = getHomePrefix() + homeInfo.getName();
        }
        // An unknown home shows as "Home ?" with a null locationId.
        prefixedHomeName = homeName != null ? homeName : RsLocale.translate("Home") + " ?";

        item.index = -1;
        item.title = prefixedHomeName;
        item.locationId = homeInfo != null ? homeInfo.getId() : null;
        item.recent = true;
        item.home = true;
        item.actionVisible = !geoLocationResolved;
        // Keeps the spinner and detect flag on the home row while a request is running, so
        // rebuilding the list during detection does not lose them.
        if (!geoLocationResolved && geoLocationTask != null) item.inProgress = true;
        if (!geoLocationResolved && detectingHome) item.detectStarted = true;
        recentList.add(item);


        for (int i = 0, count = recents.size(); i < count; i++) {
            id = recents.get(i);
            LocationInfo info = collection.get(id);
            if (info == null) {
                Log2.warning(String.format("collectRecents: info null for id %s", id));
                continue;
            }

            item = new LocationSearchView.Item();
            item.index = i;
            item.title = info.getName();
            item.locationId = info.getId();
            item.recent = true;
            boolean isFavorite = locationManager.isFavorite(id);
            item.iconId = getFavoriteIcon(isFavorite);
            item.favorite = isFavorite;
            item.actionVisible = true;
            item.removable = true;
            recentList.add(item);
        }
        return recentList;
    }

    /**
     * Case-insensitive prefix match on row titles. The home prefix is stripped first, so "ber"
     * matches "Home: Berlin", and the home row is kept only when its own name matches.
     */
    private void filterLocations(String text) {

        List<LocationSearchView.Item> recents = buildLocationList();

        List<LocationSearchView.Item> filtered = new ArrayList<>();
        String query = text.toLowerCase();
        for (int i = 0, count = recents.size(); i < count; i++) {
            LocationSearchView.Item recentItem = recents.get(i);
            String name = recentItem.title;
            if (recentItem.home) name = name.replace(getHomePrefix(), "");
            if (name.toLowerCase().startsWith(query)) filtered.add(recentItem);
        }

        searchView.setItems(filtered, true);

    }


    /**
     * The same string both builds and strips home titles, so the two uses must stay identical.
     */
    private String getHomePrefix() {
        return RsLocale.translate("Home") + ": ";
    }

    /**
     * The listener is removed before cancel, so the finish handler never runs for a cancelled
     * request. The home row spinner is left as it is, and callers stop it with clearHomeProgress.
     */
    private void cancelGeoLocationRequest() {
        ObjectUtils.checkMainThread();
        if (geoLocationTask != null) {
            geoLocationTask.onFinishSignal.remove(this.geoLocationFinishListener);
            geoLocationTask.cancel();
            geoLocationTask = null;
        }
    }

    public boolean isIpMode() {
        return ipLocationMode;
    }

    private void log (String message, Object... args) {
        Log2.log("LocationSearchController", message, args);
    }
}
