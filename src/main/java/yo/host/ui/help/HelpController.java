/*
 * Builds and runs a small help dialog that walks the user from a "What happened?" menu to pages
 * about wrong current weather, wrong forecasts or a wrong automatic location. open() builds a
 * HelpPage tree, optionally locks the screen to portrait and shows the root page. showPage()
 * replaces the single AlertDialog, picks a view builder by page kind, and wires the back key to
 * goToParentPage(). The "Change" buttons hand off to provider pickers, whose one-shot update
 * listeners write the chosen provider into the home geo info or the location's own info and then
 * reload the location manager. Any exit through close() or a user dismissal fires eventDispatcher
 * so the host knows the help flow ended.
 */
package yo.host.ui.help;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.Build;
import androidx.appcompat.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.List;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.app.model.LocationHolder;
import yo.host.Host;
import yo.host.ui.weather.CurrentProviderPicker;
import yo.host.ui.weather.ForecastProviderPicker;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.weather.WeatherManager;

public class HelpController {
    private static final String LOG_TAG = "HelpController";
    /**
     * The only dialog on screen; dismissDialog() sets it to null, and showPage() replaces it each
     * time the user moves between pages.
     */
    private AlertDialog myDialog;
    private MainFragment activityHolder;
    private boolean homeLocation;
    /**
     * Page whose dialog is showing; goToParentPage() reads it to find the parent page, and it
     * becomes null when the user backs out of the root page.
     */
    private HelpPage currentPage;
    private HelpPage rootPage;

    /**
     * Installed on every dialog, so a user dismissal (tap outside or back on the root page) tells
     * listeners the help flow is over; dismissDialog() removes it first, so switching pages does
     * not fire it.
     */
    private DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {

        @Override
        public void onDismiss(DialogInterface dialog) {
            eventDispatcher.dispatch(null);
        }
    };

    /**
     * Handles "Change" on the current-weather page: it closes the help dialog without firing the
     * end event and opens a CurrentProviderPicker for the shown location, with the default
     * provider resolved for the "current" kind.
     */
    private View.OnClickListener currentChangeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AndroidHost.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change").build());
            dismissDialog();
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            Location location = getLocation();
            LocationInfo info = getLocation().getInfo();
            final CurrentProviderPicker picker = new CurrentProviderPicker(activityHolder.getHostActivity(), homeLocation, info, manager.resolveDefaultProviderId(location.getId(), "current"));
            String value = info.getCurrentProviderId();
            if ("wunderground".equals(value) && info.getStationInfo() != null) {
                // a station-bound wunderground source is not preselected
                value = null;
            }
            picker.setSelectedProviderId(value);
            // One-shot listener: it removes itself before doing anything, so a second update from
            // the same picker cannot apply the provider or close the flow twice.
            picker.updateSignal.add(new EventListener() {

                @Override
                public void onEvent(Event e) {
                    picker.updateSignal.remove(this);
                    setCurrentProvider(picker.getSelectedProviderId());
                    picker.cancelLoading();
                    // myDialog is already null at this point, so close() only dispatches the
                    // end-of-help event.
                    close();
                }
            });
            // The picker is told whether it is night at this location right now, using the current
            // GMT time.
            boolean night = location.isNightAtGmt(DateUtils.getNow());
            picker.setNight(night);
            picker.showDialog(value);
        }
    };

    /**
     * Handles "Change" on the forecast page the same way as the current-weather button, but uses
     * the "forecast" provider kind and preselects the stored forecast provider id without any
     * station check.
     */
    private View.OnClickListener forecastChangeListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AndroidHost.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change").build());
            dismissDialog();
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            Location location = getLocation();
            LocationInfo info = location.getInfo();
            final ForecastProviderPicker picker = new ForecastProviderPicker(activityHolder.getHostActivity(), homeLocation, info, manager.resolveDefaultProviderId(location.getId(), "forecast"));
            String value = info.getForecastProviderId();
            picker.updateSignal.add(new EventListener() {

                @Override
                public void onEvent(Event e) {
                    picker.updateSignal.remove(this);
                    setForecastProvider(picker.getSelectedProviderId());
                    picker.release();
                    close();
                }
            });

            picker.showDialog(value);
        }
    };

    /**
     * Handles the wrong-location page: it ends the help flow and then asks the fragment to open
     * location search for a result.
     */
    private View.OnClickListener findLocationListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AndroidHost.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location/search_home").build());
            close();
            activityHolder.openLocationSearchForResult(null, false);
        }
    };

    //EVENTS

    public EventDispatcher eventDispatcher = new EventDispatcher();

    public HelpController(MainFragment msubfragment) {
        activityHolder = msubfragment;
    }

    /**
     * Drops the fragment reference; open(), the page builders and the button listeners all
     * dereference it, so none of them may run after this.
     */
    public void release() {
        activityHolder = null;
    }

    /**
     * Entry point: records analytics, decides whether the shown location is the geolocated home,
     * rebuilds the page tree and shows the root; the home flag chooses which info object the
     * provider setters write to.
     */
    public void open() {
        AndroidHost.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("open").build());
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        LocationHolder holder = activityHolder.getLocationModel();
        // Treated as home only when geolocation is on and the shown location's id equals
        // Location.ID_HOME; with geolocation off, even the home id counts as an ordinary location.
        homeLocation = manager.isGeoLocationEnabled() && ObjectUtils.equal(Location.ID_HOME, holder.getLocation().getId());
        createPages();
        lockOrientation();
        showPage(rootPage);
    }

    /**
     * Ends the flow from code: the dialog is removed silently by dismissDialog(), so the event is
     * dispatched here exactly once.
     */
    private void close() {
        dismissDialog();
        eventDispatcher.dispatch(null);
    }

    /**
     * Builds a two-level tree: a list root (kind 5, style 1) with detail children of style 2,
     * where kind 2 is current weather, 3 is forecast and 4 is wrong location. Each child's title
     * doubles as the text shown in the list row.
     */
    private void createPages() {
        rootPage = new HelpPage();
        rootPage.kind = 5;
        rootPage.style = 1;
        rootPage.title = RsLocale.translate("What happened?");
        String title = RsLocale.translate("Weather on screen doesn't match weather outside");
        HelpPage page = new HelpPage();
        page.kind = 2;
        page.style = 2;
        page.title = title;
        page.message = title;
        rootPage.addChild(page);
        title = RsLocale.translate("Forecast doesn't come true");
        page = new HelpPage();
        page.kind = 3;
        page.style = 2;
        page.title = title;
        page.message = title;
        rootPage.addChild(page);
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // The wrong-location entry exists only with geolocation on, so the root has three children
        // then and two otherwise.
        if (manager.isGeoLocationEnabled()) {
            title = RsLocale.translate("Location is wrong");
            page = new HelpPage();
            page.kind = 4;
            page.style = 2;
            page.title = title;
            page.message = title;
            rootPage.addChild(page);
        }
    }
//ACTION

    private void showPage(final HelpPage helpPage) {
        // Shows one page by building a new dialog for it: detail kinds get their own layout, and a
        // style-1 page gets a clickable list of its children. A page matching neither gets only a
        // title.
        final Tracker tracker = AndroidHost.getInstance().tracker;
        Log2.log(LOG_TAG, "openPage: %s", helpPage);
        // The old dialog is dismissed with its listener removed, so moving from one page to
        // another never fires the end-of-help event.
        dismissDialog();
        AlertDialog.Builder builder = new AlertDialog.Builder(activityHolder.getHostActivity());
        if (!TextUtils.isEmpty(helpPage.title)) {
            builder.setTitle(helpPage.title);
        }
        if (helpPage.kind == 2) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current").build());
            buildCurrentWeatherView(builder);
        } else if (helpPage.kind == 3) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast").build());
            buildForecastView(builder);
        } else if (helpPage.kind == 4) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("wrong_location").build());
            buildLocationSearchView(builder);
        } else if (helpPage.style == 1) {
            buildListView(builder, helpPage);
        }


        // On release of the back key the previous page is shown, or for the root, currentPage is
        // cleared.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                int action = event.getAction();
                if (action == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_BACK)
                    goToParentPage();
                // Returning false leaves the back key unconsumed, so the dialog's default back
                // handling still runs.
                return false;
            }
        });

        myDialog = builder.create();
        myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Log2.log(LOG_TAG, "onDismiss: %s", helpPage);
                if (currentPage == helpPage || currentPage == null) {
                    unlockOrientation();
                }
            }
        });
        // This replaces the dismiss listener set just above, so dismissListener is the one
        // attached when the dialog is shown.
        myDialog.setOnDismissListener(dismissListener);
        // Set before show() so that a back press on the new dialog resolves against this page.
        currentPage = helpPage;
        myDialog.show();
    }

    /**
     * Fills the shared provider layout for the current-weather page: the hint text, a "location.
     * Current weather: provider" line with the provider in bold, and a Change button.
     */
    private void buildCurrentWeatherView(AlertDialog.Builder builder) {
        Location location = getLocation();
        View layout = LayoutInflater.from(activityHolder.getHostActivity()).inflate(R.layout.help_page_weather_provider, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        String hint0 = RsLocale.translate("Usually, the weather doesn't match when:");
        String hint1 = "\u2022 " + RsLocale.translate("The closest weather station is far away.");
        String hint2 = "\u2022 " + RsLocale.translate("The weather often changes during the day.");
        String message = hint0 + "\n" + hint1 + "\n" + hint2;
        StationInfo si = location.getInfo().getStationInfo();
        // A missing station counts as not private, so the generic hints are kept.
        boolean pws = si != null ? si.isPws() : false;
        // For a private station, a warning that advises changing the source replaces the generic
        // hints, and the station's name is shown instead of the provider name.
        if (pws) {
            String statement0 = RsLocale.translate("The weather is reported from a Private Weather Station.");
            String statement1 = RsLocale.translate("This station may not be reliable.");
            statement0 += " " + statement1;
            statement0 += "\n\n" + RsLocale.translate("We strongly advise you to change the weather source.");
            message = statement0;
        }
        text.setText(message);
        String provider = location.getManager().resolveProviderId(location.getId(), "current");
        String providerLabel = WeatherManager.getCurrentProviderName(provider);
        if (pws) providerLabel = si.getName();
        TextView locationView = (TextView) layout.findViewById(R.id.location);
        String locationLabel = getLocationName();
        // For home the label wraps the name, e.g. a location named "Paris" shows as "Home (Paris).
        // Current weather: <b>provider</b>".
        if (homeLocation) locationLabel = RsLocale.translate("Home") + " (" + locationLabel + ")";
        String forecastLabel = RsLocale.translate("Current weather") + ": <b>" + providerLabel + "</b>";
        String label = locationLabel + ". " + forecastLabel;
        // Parsed as HTML so the <b> tags render the provider name in bold.
        locationView.setText(Html.fromHtml(label));
        TextView provider_view = (TextView) layout.findViewById(R.id.provider);
        provider_view.setVisibility(View.GONE);

        Button button = (Button) layout.findViewById(R.id.button);
        button.setText(RsLocale.translate("Change"));
        button.setOnClickListener(currentChangeListener);
        builder.setView(layout);

    }

    /**
     * Stores a picked current provider; null means nothing was chosen and changes nothing. Each
     * path that ends in a real change invalidates and re-applies the location manager.
     */
    private void setCurrentProvider(String id) {
        if (id == null) return;
        AndroidHost.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("current/change/ok").build());
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        LocationInfo info = getLocation().getInfo();
        // For home, choosing wunderground drops any station binding on the location's own info
        // first. The provider itself is then stored in the geo location info.
        if (homeLocation) {
            if (info != null && "wunderground".equals(id) && info.getStationInfo() != null) {
                info.setStationInfo(null);
                info.apply();
            }
            GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
            // Unchanged geo provider: it returns before invalidating, though a station cleared
            // just above has already been applied.
            if (ObjectUtils.equal(geoLocationInfo.getCurrentProviderId(), id)) {
                return;
            }
            geoLocationInfo.setCurrentProviderId(id);
            geoLocationInfo.apply();
        } else if (info != null) {
            // Re-picking the same provider counts as a change while a station is bound. For
            // example, with "wunderground" plus a station selected again, it falls through, clears
            // the station and reloads.
            if (ObjectUtils.equal(info.getCurrentProviderId(), id)) {
                if (info.getStationInfo() == null) {
                    return;
                }
            }
            // Any new provider also clears the station, since a station belongs to one source.
            info.setCurrentProviderId(id);
            info.setStationInfo(null);
            info.apply();
        }
        // Reached only after a stored value changed, so the model is rebuilt and re-applied only
        // when needed.
        manager.invalidate();
        manager.apply();
    }

    /**
     * Same layout and label scheme as the current-weather page, but with a static accuracy hint,
     * no private-station handling and the forecast provider name.
     */
    private void buildForecastView(AlertDialog.Builder builder) {
        Location location = getLocation();
        View layout = LayoutInflater.from(activityHolder.getHostActivity()).inflate(R.layout.help_page_weather_provider, null);

        TextView text = (TextView) layout.findViewById(R.id.text);
        String hint0 = RsLocale.translate("Unfortunately, even today, scientists can't predict the weather with 100% accuracy.");
        String hint1 = RsLocale.translate("If the weather forecast is constantly wrong, try to change the weather service.");
        String message = hint0 + "\n\n" + hint1;
        text.setText(message);
        // The effective provider is resolved from the location, so a location with no stored id
        // still shows its default.
        String provider = location.resolveProviderId("forecast");
        String providerLabel = WeatherManager.getForecastProviderName(provider);
        TextView locationView = (TextView) layout.findViewById(R.id.location);
        String locationLabel = getLocationName();
        if (homeLocation) locationLabel = RsLocale.translate("Home") + " (" + locationLabel + ")";
        String forecastLabel = RsLocale.translate("Weather forecast") + ": <b>" + providerLabel + "</b>";
        String label = locationLabel + ". " + forecastLabel;
        locationView.setText(Html.fromHtml(label));

        TextView provider_view = (TextView) layout.findViewById(R.id.provider);
        provider_view.setVisibility(View.GONE);

        Button button = (Button) layout.findViewById(R.id.button);
        button.setText(RsLocale.translate("Change"));
        button.setOnClickListener(forecastChangeListener);
        builder.setView(layout);
    }

    /**
     * Stores a picked forecast provider. A null id is not tracked, yet it still goes through the
     * comparison and can be stored, and matching values return before the manager reload.
     */
    private void setForecastProvider(String id) {
        if (id != null) AndroidHost.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("forecast/change/ok").build());
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        LocationHolder holder = activityHolder.getLocationModel();
        // Home writes to the geo location info, any other location to its own info. A location
        // whose info is null is left alone, but the manager is still reloaded.
        if (homeLocation) {
            GeoLocationInfo geoLocationInfo = manager.getGeoLocationInfo();
            if (ObjectUtils.equal(geoLocationInfo.getForecastProviderId(), id)) {
                return;
            }
            geoLocationInfo.setForecastProviderId(id);
            geoLocationInfo.apply();
        } else {
            LocationInfo info = holder.getLocation().getInfo();
            if (info != null) {
                if (ObjectUtils.equal(info.getForecastProviderId(), id)) {
                    return;
                }
                info.setForecastProviderId(id);
                info.apply();
            }
        }
        manager.invalidate();
        manager.apply();
    }

    /**
     * Text-plus-button page for a wrong automatic location; its button leads to manual location
     * search.
     */
    private void buildLocationSearchView(AlertDialog.Builder builder) {
        View layout = LayoutInflater.from(activityHolder.getHostActivity()).inflate(R.layout.help_page_text_with_action, null);
        TextView text = (TextView) layout.findViewById(R.id.text);
        String hint0 = RsLocale.translate("Unfortunately, automatic location search may be incorrect.");
        String hint1 = RsLocale.translate("Try to find your place manually.");
        String message = hint0 + "\n\n" + hint1;
        text.setText(message);

        Button button = (Button) layout.findViewById(R.id.button);
        button.setText(RsLocale.translate("Find your location"));
        button.setOnClickListener(findLocationListener);
        builder.setView(layout);
    }

    /**
     * Hands orientation choice back to the system.
     */
    private void unlockOrientation() {
        Log2.log(LOG_TAG, "unlockOrientationIfPossible:");
        MainActivity activity = activityHolder.getHostActivity();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Renders a page's children as a list where each row shows the child's message and optional
     * icon. Tapping a row opens that child.
     */
    private void buildListView(AlertDialog.Builder builder, final HelpPage page) {
        List<CharSequence> list = new ArrayList<CharSequence>();
        for (HelpPage helpPage : page.children) {
            list.add(helpPage.title);
        }
        // itemTitles is built from the child titles but not read again here; the adapter reads the
        // children directly.
        CharSequence[] itemTitles = list.toArray(new CharSequence[list.size()]);
        View layout = LayoutInflater.from(activityHolder.getHostActivity()).inflate(R.layout.help_page_list, null);
        // Adapter over page.children; positions double as item ids, and rows are recycled through
        // the convertView argument.
        BaseAdapter adapter = (new BaseAdapter() {

            @Override
            public Object getItem(int pos) {
                return getPage(pos);
            }

            @Override
            public int getCount() {
                return page.children.size();
            }


            public HelpPage getPage(int pos) {
                return page.children.get(pos);

            }


            @Override
            public View getView(int pos, View item, ViewGroup parent) {
                // Inflates a new row only when no recycled view is supplied.
                if (item == null) {
                    item = LayoutInflater.from(activityHolder.getHostActivity()).inflate(R.layout.help_page_list_item, parent, false);

                }
                HelpPage helpPage = getPage(pos);
                TextView tv = (TextView) item.findViewById(R.id.title);
                tv.setText(helpPage.message);
                ImageView iv = (ImageView) item.findViewById(R.id.icon);
                // An iconRes of 0 hides the icon. A positive value sets the image, and a negative
                // one leaves the view visible with no image set.
                iv.setVisibility(helpPage.iconRes == 0 ? View.GONE : View.VISIBLE);
                if (helpPage.iconRes > 0) {
                    iv.setImageResource(helpPage.iconRes);
                }

                return item;
            }

            @Override
            public long getItemId(int pos) {
                return pos;
            }

        });

        ListView list_view = (ListView) layout.findViewById(R.id.list);
        list_view.setAdapter(adapter);
        list_view.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterview, View view, int i, long l) {
                HelpPage helpPage = page.children.get(i);
                showPage(helpPage);
            }
        });
        list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        builder.setView(layout);
        // Only the root page (kind 5) shows the "Report issue" section, which ends the help flow
        // and then starts a bug report.
        if (page.kind == 5) {
            View actionSection = layout.findViewById(R.id.action_section);
            actionSection.setVisibility(View.VISIBLE);
            actionSection.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    AndroidHost.getInstance().tracker.send(new HitBuilders.EventBuilder().setCategory("help").setAction("report_issue").build());
                    close();
                    activityHolder.sendBugReport();
                }
            });
            ((ImageView) (layout.findViewById(R.id.icon))).setImageResource(R.drawable.ic_send_grey600_24dp);
            ((TextView) layout.findViewById(R.id.title)).setText(RsLocale.translate("Report issue"));
        }
    }

    /**
     * Removes the current dialog without triggering dismissListener; calling it with no dialog
     * does nothing.
     */
    private void dismissDialog() {
        if (myDialog != null) {
            // Clearing the listener first is what keeps page switches and picker hand-offs from
            // dispatching the end-of-help event.
            myDialog.setOnDismissListener(null);
            myDialog.dismiss();
            myDialog = null;
        }
    }

    /**
     * Locks to portrait only when the app is portrait-only, so rotation cannot recreate the screen
     * under the dialog.
     */
    private void lockOrientation() {
        if (AppUtils.portraitOnly) {
            Log2.log(LOG_TAG, "lockOrientation:");
            MainActivity activity = activityHolder.getHostActivity();
            // SCREEN_ORIENTATION_USER_PORTRAIT needs API 18. Older devices get plain portrait.
            if (Build.VERSION.SDK_INT < 18)
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else
                activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT);
        }


    }

    /**
     * Back navigation: the root page clears currentPage, and any other page re-shows its parent,
     * which replaces the current dialog.
     */
    private void goToParentPage() {
        HelpPage page = currentPage;
        if (page == null) return;
        if (page.parent == null) {
            currentPage = null;
        } else {
            showPage(page.parent);
        }
    }

    /**
     * Always reads the fragment's current location, so the pages reflect whichever location is
     * shown when they are built.
     */
    private Location getLocation() {
        LocationHolder holder = activityHolder.getLocationModel();
        return holder.getLocation();
    }

    private String getLocationName() {
        LocationHolder holder = activityHolder.getLocationModel();
        return holder.getLocation().getInfo().getName();
    }

    /**
     * Node of the help tree: kind picks the page content, and style 1 marks a list page; the
     * parent links let the back key climb toward the root.
     */
    private static class HelpPage {
        private List<HelpPage> children;
        public HelpPage parent;
        public int kind;
        public int style;
        public String title;
        public String message;
        public int iconRes;

        /**
         * Creates the child list on first use and sets the back-link, so a page without children
         * keeps a null list.
         */
        public void addChild(HelpPage page) {
            if (children == null) {
                children = new ArrayList<HelpPage>();
            }
            children.add(page);
            page.parent = this;
        }

        @Override
        public String toString() {
            // Adds style and title to the identity string used in the page log lines.
            return super.toString() + String.format(": type=%d, title=%s", style, title);
        }

    }

}
