/*
 * Runs the persistent weather notification of a foreground service. start() creates a
 * NotificationModel, registers a receiver for forecast-item broadcasts, hooks moment and
 * preference changes, starts background weather updates unless they are disabled, posts the first
 * notification and hands it to startForeground. stop() undoes these steps. Moment changes,
 * preference changes, selected forecast items and the reset timer each lead to buildNotification,
 * which renders through WeatherNotification and reposts under the same id. When a selection leaves
 * the moment off live, the refresh timer returns it to live.
 */
package yo.host.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import androidx.core.app.NotificationCompat;

import java.lang.reflect.Field;
import java.util.Date;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.util.Debug;
import rs.lib.util.Timer;

import yo.app.activity.MainProxyActivity;
import yo.app.service.OngoingNotificationService;
import yo.host.FeatureFlags;
import yo.host.Host;
import yo.host.model.provider.HostModel2;
import yo.host.model.provider.NotificationSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotificationController {
    private static final String TAG = "OngoingNotificationController";
    /**
     * The same id is used for startForeground and for every notify, so each rebuild replaces the
     * foreground notification in place.
     */
    private static final int NOTIFICATION_ID = 30;
    private static final String NOTIFICATION_CHANNEL_ID = "prima";
    private static final long REFRESH_TIMEOUT = 300000L;
    /**
     * These keys must match the extras written by createItemIntent and read by handleIntent.
     */
    private static final String ACTION_FORECAST_ITEM_SELECTED = "yo.host.notification.ACTION_FORECAST_ITEM_SELECTED";
    private static final String EXTRA_LOCATION_ID = "locationId";
    private static final String EXTRA_MOMENT_DATE = "date";
    private static final String EXTRA_MOMENT_TIME = "time";
    private static final String EXTRA_ITEM_ID = "extra_item_id";

    private OngoingNotificationService myService;
    private Timer refreshTimer;
    private Notification notification;
    private boolean started = false;
    private NotificationModel model;
    private ForecastItemReceiver forecastReceiver;
    private NotificationChannel channel;

    /**
     * This listener fires on any HostModel2 change. It re-reads the forecast setting so the
     * forecast updater follows the toggle, then rebuilds.
     */
    private EventListener weatherListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Location location = model.getLocation();
            location.weather.forecast.getAutoUpdater().setIgnoreTransientLocations(!NotificationSettings.isForecastEnabled());
            try {
                buildNotification();
            } catch (UnexpectedException e1) {
                Log2.error(e1);
            }
        }
    };

    public OngoingNotificationController(OngoingNotificationService service) {
        myService = service;
    }

    public void start() {
        // A non-null model marks the controller as started, so a second start() throws.
        if (model != null) throw new RuntimeException("OngoingNotificationController already started");
        model = new NotificationModel();
        Context context = AndroidHost.getInstance().getContext();

        Location location = model.getLocation();
        LocationWeather live = location.weather;
        CurrentWeather current = live.current;
        ForecastWeather forecast = live.forecast;

        MomentModel momentModel = model.getMomentModel();
        forecastReceiver = new ForecastItemReceiver();
        // The receiver is registered on the application context, and stop() unregisters it from
        // the same context.
        context.getApplicationContext().registerReceiver(forecastReceiver, new IntentFilter(ACTION_FORECAST_ITEM_SELECTED));

        momentModel.onChange.add(momentListener);
        location.name = "Notification";
        // The id is set before the weather setup because updateWeatherFromCache below is keyed by
        // location.getId().
        location.setId(Location.ID_HOME);

        FeatureFlags flags = Host.getInstance().getFeatureFlags();
        boolean scheduleDownloadsWhenForeground = Debug.enabled && flags.isEnabled("schedule_downloads_when_foreground_service");
        if(!Log2.weatherUpdatesDisabled) {
            if (scheduleDownloadsWhenForeground) {
                // debug builds with the feature flag on take the weather from cache only
                LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
                locationManager.updateWeatherFromCache(location.getId(), "current", "notification");
                locationManager.updateWeatherFromCache(location.getId(), "forecast", "notification");
            }
            else {
                // otherwise the weather updates itself in background
                WeatherUpdater currentUpdater = current.getAutoUpdater();
                // Both updaters run as background updaters with the long retry interval sets.
                currentUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
                currentUpdater.background = true;
                current.setAutoUpdate(true);

                WeatherUpdater forecastUpdater = forecast.getAutoUpdater();
                forecastUpdater.background = true;
                forecastUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
                // While the forecast setting is off, the forecast updater ignores transient
                // locations; weatherListener keeps this in step with the setting.
                forecastUpdater.setIgnoreTransientLocations(!NotificationSettings.isForecastEnabled());
                forecast.setAutoUpdate(true);
            }
        }

        // If building fails, startForeground is skipped and the error is only logged; the timer
        // and preference listener below are still set up.
        try {
            notification = buildNotification();

            Log2.log("OngoingNotificationController, Before myService.startForeground()");

            myService.startForeground(NOTIFICATION_ID, notification);
        } catch (UnexpectedException e) {
            Log2.error(e);
        }

        // The timer is created idle. handleIntent starts it when a selection leaves the moment off
        // live.
        refreshTimer = new Timer(REFRESH_TIMEOUT, 1);
        refreshTimer.onTick.add(resetToLiveListener);

        HostModel2.geti().onChange.add(weatherListener);
    }

    /**
     * Must follow start(), because it dereferences model, forecastReceiver and refreshTimer, which
     * start() sets. The notification is cancelled first, then listeners are removed and objects
     * disposed.
     */
    public void stop() {
        Context context = AndroidHost.getInstance().getContext();

        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(NOTIFICATION_ID);
        notification = null;
        
        Location location = model.getLocation();
        LocationWeather live = location.weather;
        CurrentWeather current = live.current;
        ForecastWeather forecast = live.forecast;
        model.getMomentModel().onChange.remove(momentListener);

        current.setAutoUpdate(false);
        forecast.setAutoUpdate(false);

        model.dispose();
        model = null;

        context.getApplicationContext().unregisterReceiver(forecastReceiver);
        forecastReceiver = null;

        HostModel2.geti().onChange.remove(weatherListener);
        
        refreshTimer.onTick.remove(resetToLiveListener);
        refreshTimer.stop();
        refreshTimer = null;
    }

    /**
     * Builds the notification and also posts it through NotificationManager.notify, so every
     * caller refreshes what is on screen.
     */
    private Notification buildNotification() throws UnexpectedException {
        long t = System.currentTimeMillis();

        Context context = AndroidHost.getInstance().getContext();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);

        // With the temperature setting off the priority is PRIORITY_MIN; with it on,
        // PRIORITY_HIGH.
        int priority = !NotificationSettings.isTemperatureEnabled() ? NotificationCompat.PRIORITY_MIN : NotificationCompat.PRIORITY_HIGH;

        if (Build.VERSION.SDK_INT >= 16) {
            builder.setPriority(priority);
        }
        builder.setCategory(Notification.CATEGORY_STATUS);
        // The notification is VISIBILITY_SECRET only when lock-screen display is off and the API
        // level is 21 or higher; otherwise it is VISIBILITY_PUBLIC.
        builder.setVisibility(!NotificationSettings.isEnabledOnLockScreen() && Build.VERSION.SDK_INT >= 21 ? Notification.VISIBILITY_SECRET : Notification.VISIBILITY_PUBLIC);

        WeatherNotification notificationBuilder = new WeatherNotification(model);
        boolean expanded = NotificationSettings.isForecastEnabled();
        notificationBuilder.setExpanded(expanded);
        // selectedItemId is 0 until an item is chosen, and again after the reset timer fires.
        notificationBuilder.setForecastPosition(selectedItemId);
        notificationBuilder.applyTo(builder);

        builder.setAutoCancel(false);

        builder.setOnlyAlertOnce(false);
        builder.setOngoing(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                String name = RsLocale.translate("Weather");
                String description = RsLocale.translate("Watch weather with pleasure");
                // IMPORTANCE_LOW applies only to the channel's first creation, because the channel
                // is kept in a field and created once.
                int importance = NotificationManager.IMPORTANCE_LOW;
                channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                channel.setDescription(description);
                nm.createNotificationChannel(channel);
            }
            builder.setChannelId(NOTIFICATION_CHANNEL_ID);
        }

        try {
            notification = builder.build();
        }
        catch (NullPointerException e) {
            // A NullPointerException thrown by build() becomes UnexpectedException. Every caller
            // catches it and logs it, so a failed build skips notify and leaves the previous
            // notification showing.
            throw new UnexpectedException();
        }
        setMiuiCustomizedIcon(notification);
        if (Log2.verbose) {
            Log2.log(TAG, "updateNotification: finished in %d ms", System.currentTimeMillis() - t);
        }

        t = System.currentTimeMillis();
        nm.notify(NOTIFICATION_ID, notification);
        if (Log2.verbose) {
            Log2.log(TAG, "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - t);
        }

        return notification;
    }


    /**
     * Does nothing unless AppUtils.isMiui is set. It reaches the extraNotification field and the
     * setCustomizedIcon method by reflection, so any lookup or invocation failure is swallowed.
     */
    private void setMiuiCustomizedIcon(Notification notification) {
        if (!AppUtils.isMiui) return;
        try {
            Field field = notification.getClass().getDeclaredField("extraNotification");
            Class.forName("android.app.MiuiNotification").getMethod("setCustomizedIcon", boolean.class)
                    .invoke(field.get(notification), true);
        } catch (Exception e) {
            //it is not the reason to crash
        }
    }

    private void handleIntent(Intent intent) {
        long t = System.currentTimeMillis();
        Bundle extras = intent.getExtras();

        // Without a location id extra the intent is ignored entirely, and the timer is not
        // touched.
        if (extras.getString(EXTRA_LOCATION_ID) == null) {
            return;
        }

        // Precedence: a day date wins over an exact time, and if neither is present the moment
        // goes live.
        Date momentDate = DateUtils.parseDate(extras.getString(EXTRA_MOMENT_DATE));
        Date momentTime = DateUtils.parseIsoDateTime(extras.getString(EXTRA_MOMENT_TIME));

        Moment moment = model.getMoment();

        if (momentDate != null) {

            // The day is reapplied when the date differs or the day part is not "day". For
            // example, the same date with the moment in another day part still calls setLocalDay.
            if (DateUtils.daysBetween(moment.getLocalTime(), momentDate) != 0 || !"day".equals(moment.getDayPart())) {
                moment.setLocalDay(momentDate);
            }
        }
        else if (momentTime != null) {
            // The time is compared in milliseconds, so only a different instant moves the moment.
            if (moment.getLocalTimeMs() != momentTime.getTime()) {
                moment.setLocalTime(momentTime);
            }

        }
        else {
            if (!moment.isLive()) {
                moment.goLive();
            }
        }

        // This return comes after the moment may already have moved, but before notifyChange, the
        // timer update and the rebuild.
        if (!intent.hasExtra(EXTRA_ITEM_ID)) {
            Log2.log(TAG, "onIntent: selected item id missing");
            return;
        }
        selectedItemId = intent.getExtras().getInt(EXTRA_ITEM_ID);

        moment.notifyChange();

        if (Log2.verbose) {
            Log2.log(TAG, "onIntent: finished in %d ms", System.currentTimeMillis() - t);
        }

        // A non-live moment restarts the timer from zero; a live one stops a running timer.
        if (!moment.isLive()) {
            refreshTimer.reset();
            refreshTimer.start();
        } else if (refreshTimer.isRunning()) {
            refreshTimer.stop();
        }

        try {
            buildNotification();
        } catch (UnexpectedException e) {
            Log2.error(e);
        }
    }

    /**
     * Only full, weather or day deltas, or a location change, cause a rebuild. Each copies the
     * moment model's time zone onto the local moment before notifying.
     */
    private EventListener momentListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            MomentModelDelta delta = (MomentModelDelta)((EventMessage)e).data;
            if(!delta.all && !delta.weather && !delta.day && delta.location == null) return;

            Moment moment = model.getMoment();
            MomentModel modelMomentModel = model.getMomentModel();
            moment.setTimeZone(modelMomentModel.moment.getTimeZone());
            moment.notifyChange();
            try {
                buildNotification();
            } catch (UnexpectedException e1) {
                Log2.error(e1);
            }
        }

    };


    private class ForecastItemReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            log("onReceive: intent=%s", intent);
            handleIntent(intent);
        }

    }

    /**
     * When the timer ticks, the selection is cleared and the local moment returns to live before
     * the rebuild.
     */
    private final EventListener resetToLiveListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            log("onResetToLiveTick: ");
            selectedItemId = 0;
            Moment moment = model.getMoment();
            moment.goLive();
            moment.notifyChange();

            try {
                buildNotification();
            } catch (UnexpectedException e1) {
                Log2.error(e1);
            }
        }
    };

    private int selectedItemId = 0;
    private class UnexpectedException extends Exception {
    }

    public static Intent createLaunchIntent(Context context) {
        Intent intent = new Intent(context, MainProxyActivity.class);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainProxyActivity instead
        // of stacking a new one. LandscapeNotificationController also builds its launch intent
        // here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    /**
     * The day string must suit DateUtils.parseDate and the time string DateUtils.parseIsoDateTime,
     * matching how handleIntent reads them back.
     */
    public static Intent createItemIntent(Context context, String locationId, String momentDay, String momentTime) {
        Intent intent = createLaunchIntent(context);
        intent.putExtra(EXTRA_LOCATION_ID, locationId);
        intent.putExtra(EXTRA_MOMENT_DATE, momentDay);
        intent.putExtra(EXTRA_MOMENT_TIME, momentTime);
        return intent;
    }

    private void log(String message, Object... params) {
        // The message is formatted here and logged as one string under the TAG prefix.
        Log2.log(TAG + "::" + String.format(message, params));
    }
}
