/*
 * Drives a home-screen forecast widget. It builds one ForecastWidget layout, sizes it from the
 * launcher's reported options or a forced size, styles it from the widget config, and pushes its
 * RemoteViews through AppWidgetManager. Each cell tap becomes a PendingIntent that either launches
 * the app or broadcasts back to ForecastWidgetProvider; those broadcasts reach onIntentReceived,
 * which moves the shared Moment, stores the selected day and applies the MomentModel. Listeners
 * added in onStarted call requestUpdate when relevant data changes, and onDisposed removes them.
 * Resize, forced-size and orientation changes all go through updateViewParams.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.Debug;
import rs.lib.util.DeviceUtils;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.HostLocationState;
import yo.host.widget.WidgetStore;
import yo.host.notification.OngoingNotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.radar.utils.LayoutUtils;
import yo.widget.WidgetConfig;
import yo.widget.WidgetController;
import yo.widget.WidgetHost;
import yo.widget.WidgetSize;

public class ForecastWidgetController extends WidgetController implements Host.OrientationListener, ForecastWidget.CellClickListener {
    /**
     * When a location change reports a switch, reloads cached weather for the holder's location.
     * It returns early unless weather is enabled and Debug is on, which matches the Debug branch
     * of onStarted.
     */
    private EventListener locationSwitchListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (((LocationDelta) ((EventMessage) event).data).switched) {
                if ((Log2.weatherDisabled || !Debug.enabled)) {
                    return;
                }
                Location location = holder.getLocation();
                Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast", "widget");
            }
        }
    };

    /**
     * Ignores changes while a refresh is running. Otherwise it requests an update only when the
     * delta touches everything, weather, the day or the location; any other delta is dropped.
     */
    private EventListener momentModelListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (refreshing) return;
            MomentModelDelta delta = (MomentModelDelta) ((EventMessage) event).data;
            if (!delta.all && !delta.weather && !delta.day && delta.location == null) return;
            requestUpdate();
        }
    };
    /**
     * Only acts on events for the holder's location id, compared ignoring case. An exact match on
     * the id or the resolved id copies the stored moment. Otherwise, for example when the ids
     * differ only in letter case, the moment returns to live time and listeners are notified.
     */
    private EventListener locationIdListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            HostLocationState hostLocationState = (HostLocationState) event;
            if (!hostLocationState.locationId.equalsIgnoreCase(holder.getLocation().getId())) return;
            Moment moment = holder.getMomentModel().moment;
            Location location = holder.getLocation();
            if ((ObjectUtils.equal(location.getId(), hostLocationState.locationId)) || (ObjectUtils.equal(location.getResolvedId(), hostLocationState.locationId))) {
                moment.assign(hostLocationState.moment);
            } else {
                moment.goLive();
                moment.notifyChange();
            }
        }
    };
    /**
     * Single layout object that is reused and restyled for every RemoteViews build.
     */
    private final ForecastWidget widgetLayout;
    /**
     * Last size reported by the launcher, in dp and before fitting, so later refits start from the
     * raw values.
     */
    private WidgetSize widgetSize;

    public ForecastWidgetController(Context context, WidgetHost widgetHost) {
        super(context, widgetHost);
        // Day cells carry their item id and an ISO date, so a tap can select that day in
        // onIntentReceived.
        ForecastWidget.DayIntentFactory dayIntentFactory = new ForecastWidget.DayIntentFactory() {
            @Override
            public PendingIntent create(int itemId, boolean openApp, LocationInfo info, Date date) {
                Intent intent = createCellIntent(openApp, itemId);
                putDateExtras(intent, date);
                return createPendingIntent(intent, openApp, nextRequestCode());
            }
        };
        // Time cells pass item id -1, so onIntentReceived leaves the selected day unchanged; they
        // carry the location id and an ISO time instead.
        ForecastTimeBarView.CellIntentFactory timeIntentFactory = new ForecastTimeBarView.CellIntentFactory() {
            @Override
            public PendingIntent createIntent(int itemId, boolean openApp, LocationInfo info, Date date) {
                Intent intent = createCellIntent(openApp, -1);
                putLocationExtras(intent, info, date);
                return createPendingIntent(intent, openApp, nextRequestCode());
            }
        };
        // The layout starts with no style, so applyLayoutStyle always builds one here before any
        // size is set.
        this.widgetLayout = new ForecastWidget(context, this.holder.getLocation(), this.holder.getMomentModel().moment, null, dayIntentFactory, timeIntentFactory);
        applyLayoutStyle();
        // In portrait the minimum width and height apply, and in landscape the maximum ones.
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean timeRowVisible;
        int width;
        int height;
        WidgetSize size;
        // Sizing from launcher options needs API 16 or above; a forced size takes this path on any
        // API level.
        if (Build.VERSION.SDK_INT > 15 || getForcedSize() != null) {
            if (getForcedSize() == null) {
                // fitWidgetSize also registers this controller for orientation changes, which
                // happens on this branch only.
                this.widgetSize = new WidgetSize(getWidgetOptions());
                size = fitWidgetSize(this.widgetSize);
            } else {
                size = getForcedSize();
            }
            width = LayoutUtils.convertDipToPixels(this.context, isPortrait ? size.minWidth : size.maxWidth);
            height = LayoutUtils.convertDipToPixels(this.context, isPortrait ? size.minHeight : size.maxHeight);
            Log2.log("init: ForecastWidgetController() isPortrait=" + isPortrait);
            // The time row needs at least 124 dp of height; see isTimeRowVisible.
            timeRowVisible = isTimeRowVisible(height);
        } else {
            // API 15 and lower without a forced size: fixed size, wider on tablets
            DisplayMetrics metrics = new DisplayMetrics();
            ((WindowManager) AndroidHost.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
            // Fixed 110 dp height, with a width of 640 dp on tablets and 320 dp otherwise; the
            // time row is always shown on this path.
            int minSize = DeviceUtils.isTablet(this.context) ? 640 : 320;
            int maxSize = minSize;
            this.widgetSize = new WidgetSize(minSize, 110, maxSize, 110);
            width = LayoutUtils.convertDipToPixels(this.context, maxSize);
            height = LayoutUtils.convertDipToPixels(this.context, 110);
            timeRowVisible = true;
        }
        this.widgetLayout.setWidth(width);
        this.widgetLayout.setHeight(height);
        this.widgetLayout.setTimeRowVisible(timeRowVisible);
        // Whether the buttons cell and click handling are used comes from this widget's config
        // entry. If no entry is found, the layout keeps its current settings.
        WidgetHost widgetInfo = getConfig().findWidget(getWidgetId());
        if (widgetInfo != null) {
            if (widgetInfo.hasButtons()) {
                this.widgetLayout.setButtonsCellLayout(R.layout.forecast_buttons_cell_layout);
                this.widgetLayout.setCellClickListener(this);
            } else {
                this.widgetLayout.setButtonsCellLayout(0);
                this.widgetLayout.setCellClickListener(null);
            }
        }
        this.forecastEnabled = true;
    }

    /**
     * Repairs sizes that the launcher may report wrongly. A minimum width is suspicious if, in
     * pixels, it is zero or less or wider than the shorter side of the display. In portrait such a
     * width is replaced by the display width minus one forecast cell, in dp. Example: 1080 px
     * display, 120 px cell, density 3 gives (1080-120)/3 = 320 dp. Zero maximum width and heights
     * get defaults.
     */
    private WidgetSize fitWidgetSize(WidgetSize widgetSize) {
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", widgetSize);
        DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
        int minWidthPixels = LayoutUtils.convertDipToPixels(this.context, widgetSize.minWidth);
        int min = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        boolean isSuspiciousDevice = minWidthPixels > min || minWidthPixels <= 0;
        // Works on a copy so that widgetSize keeps the raw launcher values.
        WidgetSize size = widgetSize.copy();
        // Makes onOrientationChanged reach this controller; onDisposed removes it.
        Host.getInstance().addOrientationListener(this);
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
        if (isSuspiciousDevice && isPortrait) {
            int customMinWidth = (int) ((((float) displayMetrics.widthPixels) - this.context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width)) / displayMetrics.density);
            size.minWidth = customMinWidth;
            if (size.maxWidth == 0) {
                size.maxWidth = size.minWidth;
            }
            if (size.minHeight == 0) {
                size.minHeight = 124;
            }
            if (size.maxHeight == 0) {
                size.maxHeight = size.minHeight;
            }
            logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.density, customMinWidth);
        }
        Log2.log("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + widgetSize.minWidth + ", maxWidth=" + widgetSize.maxWidth + ", minHeight=" + widgetSize.minHeight + ", maxHeight=" + widgetSize.maxHeight + ", display.width=" + displayMetrics.widthPixels + ", display.height=" + displayMetrics.heightPixels);
        // In portrait the height always comes from the original maxHeight and overrides the 124 dp
        // default set above. If maxHeight was 0 the height becomes 0, which isTimeRowVisible
        // treats as visible.
        if (isPortrait) {
            size.minHeight = widgetSize.maxHeight;
        }
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", size);
        return size;
    }

    /**
     * Android matches PendingIntents without their extras, so each cell passes a distinct request
     * code. Otherwise FLAG_UPDATE_CURRENT would overwrite one cell's extras with another's.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
        if (isActivity) {
            return PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * openApp launches the app with action "open". Otherwise the tap is sent as an update
     * broadcast to ForecastWidgetProvider, carrying the cell's item id.
     */
    private Intent createCellIntent(boolean openApp, int itemId) {
        Intent intent;
        if (openApp) {
            intent = OngoingNotificationController.createLaunchIntent(this.context);
            intent.setAction("open");
        } else {
            intent = new Intent(getContext(), ForecastWidgetProvider.class);
            intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
            intent.putExtra("extra_item_id", itemId);
        }
        return intent;
    }

    /**
     * The "date" extra written here is read back with DateUtils.parseDate in onIntentReceived.
     */
    private void putDateExtras(Intent intent, Date date) {
        WidgetHost widget = this.holder.getWidgetHost();
        intent.putExtra("appWidgetId", widget.id);
        intent.putExtra("locationId", this.holder.getLocation().getId());
        intent.putExtra("date", DateUtils.toIsoDate(date));
    }

    @Override
    public void onOptionsChanged(Bundle bundle) {
        super.onOptionsChanged(bundle);
        logDebug("ForecastWidgetController", "onAppWidgetOptionsChanged");
        // Keeps the raw new size, and updateViewParams then refits it.
        this.widgetSize = new WidgetSize(bundle);
        updateViewParams();
    }

    /**
     * Recomputes pixel size and time-row visibility. fitWidgetSize runs even when a forced size
     * then replaces its result. The new views are pushed only if the width or height in pixels
     * changed and updates are enabled, which avoids redundant AppWidgetManager calls.
     */
    private void updateViewParams() {
        WidgetSize size = fitWidgetSize(this.widgetSize);
        if (getForcedSize() != null) {
            size = getForcedSize();
        }
        boolean isPortrait = this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        int width = LayoutUtils.convertDipToPixels(this.context, isPortrait ? size.minWidth : size.maxWidth);
        int oldWidth = this.widgetLayout.getWidth();
        int height = LayoutUtils.convertDipToPixels(this.context, isPortrait ? size.minHeight : size.maxHeight);
        int oldHeight = this.widgetLayout.getHeight();
        boolean isTimeRowVisible = isTimeRowVisible(height);
        logDebug("ForecastWidgetController", "updateViewParams: width=%d, height=%d, isPortrait=%b, timeRowVisible=%b", width, height, isPortrait, isTimeRowVisible);
        this.widgetLayout.setTimeRowVisible(isTimeRowVisible);
        this.widgetLayout.setWidth(width);
        this.widgetLayout.setHeight(height);
        if ((oldWidth != width || oldHeight != height) && isUpdatesEnabled()) {
            updateRemoteViewsContent();
        }
    }

    /**
     * A height of 0 means unknown and shows the row. Example: at density 2, 124 dp is 248 px, so a
     * height of 220 px hides the row.
     */
    private boolean isTimeRowVisible(int height) {
        return height == 0 || height >= LayoutUtils.convertDipToPixels(this.context, 124);
    }

    /**
     * The time is written only for a non-null date. Without it, onIntentReceived falls through to
     * the go-live branch.
     */
    protected void putLocationExtras(Intent intent, LocationInfo locationInfo, Date date) {
        intent.putExtra("locationId", locationInfo.getId());
        if (date != null) {
            intent.putExtra("time", DateUtils.toIsoString(date));
        }
        intent.putExtra("appWidgetId", this.holder.getWidgetHost().id);
    }

    @Override
    protected void onStarted() {
        Location location = this.holder.getLocation();
        location.onChange.add(this.locationSwitchListener);
        LocationWeather weather = location.weather;
        // With Debug on, weather is reloaded from cache once. Otherwise the forecast auto-updater
        // runs in the background with the long retry intervals.
        if (!Log2.weatherDisabled) {
            if (Debug.enabled) {
                Host.getInstance().getJobScheduler();
                Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast", "widget");
            } else {
                ForecastWeather forecastWeather = weather.forecast;
                forecastWeather.getAutoUpdater().background = true;
                forecastWeather.getAutoUpdater().setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
                forecastWeather.setAutoUpdate(true);
            }
        }
        // Draws once immediately; the listeners added below handle changes that come later.
        requestUpdate();
        this.holder.getMomentModel().onChange.add(this.momentModelListener);
        Host.getInstance().getHomeScreenManager().onChange.add(this.locationIdListener);
    }

    /**
     * Removes every listener added in onStarted and fitWidgetSize, and clears stateSignal so
     * nothing reaches this controller after disposal.
     */
    @Override
    protected void onDisposed() {
        Location location = this.holder.getLocation();
        if (location.onChange.has(this.locationSwitchListener)) {
            location.onChange.remove(this.locationSwitchListener);
        }
        holder.getMomentModel().onChange.remove(momentModelListener);
        Host.getInstance().getHomeScreenManager().onChange.remove(this.locationIdListener);
        Host.getInstance().removeOrientationListener(this);
        this.stateSignal.removeAll();
    }

    @Override
    public void updateRemoteViews(RemoteViews remoteViews) {
        // Controls are refreshed in both states, but click intents are attached only while active.
        updateControls(remoteViews);
        if (!this.active) {
            return;
        }
        setRefreshClickIntent(remoteViews);
        // The static counter gives the configuration PendingIntent a request code not used by
        // earlier builds.
        ForecastWidgetController.requestCounter++;
        int requestCode = ForecastWidgetController.requestCounter;
        Intent configIntent = createConfigurationIntent(ForecastWidgetConfigurationActivity.class);
        PendingIntent configPendingIntent = PendingIntent.getActivity(this.context, requestCode, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.btn_configuration, configPendingIntent);
    }


    @Override
    public void onOrientationChanged(boolean isPortrait) {
        logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isPortrait);
        // Refits only where launcher options exist, then redraws through onAttached unless a
        // refresh is running.
        if (Build.VERSION.SDK_INT > 15) {
            updateViewParams();
            onAttached();
        }
    }

    /**
     * With the style cleared, the next applyLayoutStyle call rebuilds it even if the theme id is
     * unchanged.
     */
    public void resetStyle() {
        this.widgetLayout.setStyle(null);
    }

    @Override
    protected void updateRemoteViewsContent() {
        RemoteViews views = buildRemoteViews();
        // A null result means the controller is disposed, or is active without a home screen
        // manager; nothing is pushed then.
        if (views == null) {
            return;
        }
        AppWidgetManager.getInstance(this.context).updateAppWidget(getWidgetId(), views);
    }

    @Override
    @Nullable
    public RemoteViews buildRemoteViews() {
        // Inactive widgets always show day 0; the stored selection is read only while active.
        int selectedDay = 0;
        if (disposed) {
            return null;
        }
        WidgetHost widget = this.holder.getWidgetHost();
        if (this.active) {
            WidgetStore homeScreenManager = Host.getInstance().getHomeScreenManager();
            if (homeScreenManager == null) {
                return null;
            }
            selectedDay = homeScreenManager.getSelectedDay(widget.id);
        }
        logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", widget.id, selectedDay);
        this.widgetLayout.setSelectedDay(selectedDay);
        WidgetConfig config = getConfig();
        WidgetHost widgetInfo = config.findWidget(getWidgetId());
        // Re-checked on every build so that theme and button changes in the config take effect. It
        // is cheap when the theme id is unchanged.
        applyLayoutStyle();
        if (widgetInfo != null) {
            if (widgetInfo.hasButtons()) {
                this.widgetLayout.setButtonsCellLayout(R.layout.forecast_buttons_cell_layout);
                this.widgetLayout.setCellClickListener(this);
            } else {
                this.widgetLayout.setButtonsCellLayout(0);
                this.widgetLayout.setCellClickListener(null);
            }
        }
        return this.widgetLayout.createRemoteViews();
    }

    private void applyLayoutStyle() {
        WidgetConfig config = getConfig();
        String themeId = config.getThemeId();
        // The style is rebuilt only when none is set or the theme id differs, ignoring case.
        // Changing colors under the same theme id needs resetStyle first.
        if (this.widgetLayout.getStyle() == null || !this.widgetLayout.getStyle().themeId.equalsIgnoreCase(themeId)) {
            // OR-ing in the full alpha byte makes the default selected color opaque.
            int color = ForecastWidget.SELECTED_COLOR | -16777216;
            if (config.themeMode == 0) {
                color = -5302016;
            } else if (config.themeMode == 2) {
                // Theme mode 2 derives the selection color from the text color: the hue is forced
                // to red, and saturation and brightness are raised to at least 0.7. Example: white
                // text (s=0, v=1) becomes hsv(0, 0.7, 1), a light red.
                float[] hsv = new float[3];
                Color.colorToHSV(config.textColor, hsv);
                hsv[0] = 0.0f;
                hsv[1] = Math.max(hsv[1], 0.7f);
                hsv[2] = Math.max(hsv[2], 0.7f);
                color = Color.HSVToColor(hsv);
            }
            ForecastWidget.CellStyle cellStyle = new ForecastWidget.CellStyle();
            cellStyle.forWidget = true;
            cellStyle.backgroundColor = config.backgroundColor;
            cellStyle.textColor = config.textColor;
            cellStyle.backgroundAlpha = config.backgroundAlpha;
            cellStyle.selectedColor = color;
            cellStyle.iconColor = config.textColor;
            cellStyle.layoutId = R.layout.forecast_widget_layout;
            cellStyle.liveDayCellLayoutId = R.layout.forecast_widget_live_day_cell;
            cellStyle.dayCellLayoutId = R.layout.forecast_widget_day_cell;
            cellStyle.timeCellLayoutId = R.layout.forecast_widget_time_cell;
            cellStyle.themeId = config.getThemeId();
            cellStyle.showLiveDay = true;
            cellStyle.textShadow = config.textShadow;
            this.widgetLayout.setStyle(cellStyle);
        }
    }

    @Override
    public void onIntentReceived(Intent intent) {
        logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", this.holder.getWidgetHost().id, intent);
        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        // Only intents carrying a location id, which both cell factories add, change the moment.
        if (locationId != null) {
            String dateText = extras.getString("date");
            Date date = DateUtils.parseDate(dateText);
            String timeText = extras.getString("time");
            Date localTime = DateUtils.parseIsoDateTime(timeText);
            logDebug("ForecastWidgetController", "onReceive: dateText=" + dateText + ", timeText=" + timeText);
            logDebug("ForecastWidgetController", "onReceive: date=" + date + ", localTime=" + localTime);
            if (this.holder != null) {
                MomentModel model = this.holder.getMomentModel();
                Moment moment = model.moment;
                if (date != null) {
                    // A date moves the moment to that day unless it is already on that day with
                    // day part "day". Otherwise a time sets the local time. With neither, a moment
                    // that is not live returns to live.
                    if (DateUtils.daysBetween(moment.getLocalTime(), date) != 0 || !"day".equals(moment.getDayPart())) {
                        moment.setLocalDay(date);
                    }
                } else if (localTime != null) {
                    moment.setLocalTime(localTime);
                } else if (!moment.isLive()) {
                    moment.goLive();
                }
                WidgetStore homeScreenManager = Host.getInstance().getHomeScreenManager();
                // Time cells send -1, so only day cells change the selected day.
                if (intent.hasExtra("extra_item_id") && intent.getIntExtra("extra_item_id", -1) != -1) {
                    homeScreenManager.setSelectedDay(this.holder.getWidgetHost().id, intent.getExtras().getInt("extra_item_id"));
                }
                // The moment is saved before notifying. notifyChange and apply then reach
                // momentModelListener, which requests the redraw.
                homeScreenManager.saveMoment(locationId, moment);
                moment.notifyChange();
                model.invalidateAll();
                model.apply();
            }
        }
    }

    @Override
    public void onAttached() {
        // While a refresh is running no extra update is queued; momentModelListener follows the
        // same rule.
        if (this.refreshing) {
            return;
        }
        requestUpdate();
    }

    @Override
    public void setForcedSize(WidgetSize widgetSize) {
        super.setForcedSize(widgetSize);
        // Applies the forced size at once so the layout and views match it.
        updateViewParams();
    }

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        // Keeps the layout's active flag in step with the controller's, which updateRemoteViews
        // and buildRemoteViews depend on.
        this.widgetLayout.setActive(active);
    }

}
