/*
 * Base for one home-screen widget. It owns a WidgetEnvironment holding the widget's location,
 * moment and widget info, plus a WidgetConfig, and leaves building and filling RemoteViews to
 * subclasses. start subscribes to location changes and begins loading weather, from cache or by
 * auto-update. Redraws go through requestUpdate and doUpdateRemoteViews to the subclass's
 * updateRemoteViewsContent. refreshWeather starts reload tasks and sets refreshing; the finish
 * listeners clear each task, and onLoadFinish redraws once both are done and the refresh animation
 * has finished its cycle. dispose detaches the listeners and nulls holder.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.annotation.CallSuper;
import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.util.Debug;
import rs.lib.util.ObjectUtils;

import yo.app.R;
import yo.host.Host;
import yo.host.widget.WidgetStore;
import yo.host.notification.OngoingNotificationController;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.Weather;
import yo.widget.small.NanoWidgetProvider;
import yo.widget.util.RemoteViewsColorizer;

/**
 * Controller for an actual widget.
 * It holds widget-specific properties
 * and have an access to common services
 * through WidgetEnvironment holder.
 */
public abstract class WidgetController {
	private boolean started = false;
	/**
	 * Dispatches a "doUpdateRemoteViews" event before every redraw attempt, even when
	 * updatesEnabled is false.
	 */
	public EventDispatcher stateSignal = new EventDispatcher();
	//TODO: refactor to disposable
	protected boolean disposed = false;
	protected boolean active = true;
	protected Context context;

	/**
	 * Shared widget environment: location, weather and widget info.
	 */
	protected WidgetEnvironment holder;
	/**
	 * True while reload tasks started by refreshWeather are unfinished. While it is set,
	 * requestUpdate does nothing, the refresh icon is dimmed and no refresh click intent is
	 * attached.
	 */
	protected boolean refreshing;
	protected boolean forecastEnabled;
	public boolean updatesEnabled = true;
	private WidgetSize forcedSize;
	/**
	 * Length of one refresh-animation cycle; onLoadFinish lines up the end of a refresh with a
	 * whole number of these cycles.
	 */
	private static final long cyclePeriod = TimeUnit.SECONDS.toMillis(1);
	private long lastRefreshTime;
	private WeatherTask currentWeatherTask;
	private WeatherTask forecastTask;
	private WidgetConfig config;
	/**
	 * Shared by every controller and bumped for each PendingIntent. PendingIntent matching ignores
	 * extras, so the distinct request code stops FLAG_UPDATE_CURRENT from overwriting another
	 * widget's intent.
	 */
	public static int requestCounter = 1000;

	private EventListener locationChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LocationDelta delta = (LocationDelta) ((EventMessage) event).data;
			// Reloads cached current weather only when the location has actually switched, weather
			// is enabled and the cache is in use.
			if (delta.switched && !Log2.weatherDisabled && Debug.useWeatherCache) {
				Location info = holder.getLocation();
				LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
				locationManager.updateWeatherFromCache(info.getId(), "current", "widget");
			}
		}
	};

	private EventListener currentFinishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			logDebug("WidgetController","onEvent: %s, finished=%b", event, currentWeatherTask.isFinished());
			// Unregisters itself and clears its task before calling onLoadFinish, which proceeds
			// only when both task fields are null.
			currentWeatherTask.onFinishSignal.remove(currentFinishListener);
			currentWeatherTask = null;
			onLoadFinish(false);
		}
	};

	private EventListener forecastFinishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			logDebug("WidgetController","onEvent: %s, finished=%b", event, forecastTask.isFinished());
			forecastTask.onFinishSignal.remove(forecastFinishListener);
			forecastTask = null;
			onLoadFinish(false);
		}
	};


	public WidgetController(Context context, WidgetHost widgetHost) {
		this.context = context;
		holder = new WidgetEnvironment(widgetHost);
		setConfig(Host.getInstance().getModel().getWidgetConfig());
	}

	public void dispose() {
		logDebug("WidgetController","dispose: id=%d", getWidgetId());
		disposed = true;

		// Detaching the finish listeners stops a late task completion from reaching onLoadFinish
		// on a disposed controller.
		if (currentWeatherTask != null) {
			currentWeatherTask.onFinishSignal.remove(currentFinishListener);
			currentWeatherTask = null;
		}
		if (forecastTask != null) {
			forecastTask.onFinishSignal.remove(forecastFinishListener);
			forecastTask = null;
		}

		Location info = holder.getLocation();
		if (info.onChange.has(locationChangeListener)) info.onChange.remove(locationChangeListener);

		// onDisposed runs before holder is disposed and nulled, so subclasses can still read it
		// there.
		onDisposed();

		holder.dispose();
		// After this, isDisposed is true, and getWidgetId or any other method that reads holder
		// throws NullPointerException.
		holder = null;
	}

	/**
	 * Init all required UI controls.
	 */
	public void onAttached() {

	}

	protected abstract void onDisposed();

	public void start() {
		if (Log2.verbose) Log2.log("WidgetController.start(), id=" + getWidgetId());
		started = true;
		Location info = holder.getLocation();
		info.onChange.add(locationChangeListener);
		LocationWeather w = info.weather;
		if (!Log2.weatherDisabled) {
			// With the cache, current weather comes from the location manager. Otherwise, the
			// current weather's auto-updater is put in background mode with the long retry
			// intervals and enabled.
			if (Debug.useWeatherCache) {
				LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
				locationManager.updateWeatherFromCache(info.getId(), "current", "widget");
			} else {
				CurrentWeather currentWeather = w.current;
				WeatherUpdater currentWeatherUpdater = currentWeather.getAutoUpdater();
				currentWeatherUpdater.background = true;
				currentWeatherUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
				currentWeather.setAutoUpdate(true);
			}
		}
		onStarted();
	}

	protected abstract void onStarted();

	@Nullable
	public abstract RemoteViews buildRemoteViews();

	public void onOptionsChanged(Bundle newOptions) {

    }

	public void onIntentReceived(Intent intent) {

	}

	public void applyLocationId() {
		Location location = holder.getLocation();
		// Copies the location id stored in the widget info onto the location, then redraws unless
		// a refresh is running.
		location.setId(holder.getWidgetInfo().locationId);
		requestUpdate();
	}

	public void requestUpdate() {
		// While refreshing, redraws are skipped; onLoadFinish redraws once every task has
		// finished.
		if (refreshing) return;
		doUpdateRemoteViews();
	}

	private void doUpdateRemoteViews()
	{
		stateSignal.dispatch(new Event("doUpdateRemoteViews"));
		if (!updatesEnabled) return;
		// Exceptions from the subclass are logged and swallowed, so a failed draw never reaches
		// the caller.
		try {
			updateRemoteViewsContent();
		} catch (Exception e) {
			Log2.error(e);
		}
	}

	protected abstract void updateRemoteViewsContent();

	protected void openApp() {
		openAppAt(null, null);
	}

	protected void openAppAt(String day, String dayTime) {
		String parentId = holder.getLocation().getId();
        // NEW_TASK is needed to start an activity from a non-activity context, and CLEAR_TASK
        // clears the task the activity starts in. A null day and time are passed as null extras.
        Intent intent = OngoingNotificationController.createLaunchIntent(context);
        intent.setAction("open");
		intent.putExtra("locationId", parentId);
		intent.putExtra("date", day);
		intent.putExtra("time", dayTime);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	protected int pickIconIndex(Weather w, boolean night) {
		int index = holder.getIconPicker().pickForDayTime(w, night);
		if (index == -1) return -1;
		return index;
	}

	protected void updateWeatherIcon(RemoteViews views, int textViewId) {
		WidgetConfig conf = this.config;
		Weather w = holder.getMomentModel().weather;
		// Missing or expired weather hides the icon; INVISIBLE keeps its layout space.
		boolean showIcon = w.have && !w.isExpired();

		views.setViewVisibility(textViewId, showIcon ? View.VISIBLE : View.INVISIBLE);
		if (showIcon) {
			boolean night = holder.getMomentModel().isNight();
			int index = pickIconIndex(w, night);
			// An index of -1 from the icon picker also hides the icon.
			if (index == -1) {
				views.setViewVisibility(textViewId, View.INVISIBLE);
				return;
			}
			String iconSetId = conf.getIconSetId();
			logDebug("WidgetController", "updateWeatherIcon: iconSetId=%s", iconSetId);
			// The icon is the icon set's base plus the picker's index.
			WidgetIcons.setIcon(views, textViewId, iconSetId, WidgetIcons.getIconBase(iconSetId) + index);
		}
	}

	protected void updatePressure(RemoteViews rv, int resourceId) {
		Weather weather = holder.getMomentModel().weather;
		Pressure p = weather.pressure;
		String text = RsLocale.translate("Pressure") + " ";

		// A pressure error or absent weather shows "Pressure ?" instead of a value.
		boolean weatherReceived = p.error == null && weather.have;
		if (weatherReceived) {
			text += WeatherUtil.formatPressureValue(weather);
			if (!Float.isNaN(p.trend)) {
				// the trend is not displayed
			}
		} else {
			text += "?";
		}

		updateText(rv, resourceId, text);
	}

	protected void updateBackground(RemoteViews rv, int resourceId) {
		WidgetConfig conf = this.config;

		// A rounded config picks the rounded background drawable, otherwise the square one.
		rv.setImageViewResource(resourceId, conf.rounded ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);

		// colorization
		String widgetLocationId = holder.getLocation().getResolvedId(); //in case if it is replicant
		WidgetStore homeScreenManager = Host.getInstance().getHomeScreenManager();
		String homeLocationId = homeScreenManager.getLocationId();

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String homeLocationFinalId = locationManager.resolveHomeId();

		// Counts as a home widget only when its resolved location equals the home screen's
		// selected location but differs from the resolved home location. Such a widget gets a
		// fixed 0.8 alpha and a fixed colour instead of the config's.
		boolean isHomeWidget = ObjectUtils.equal(widgetLocationId, homeLocationId);
		isHomeWidget = isHomeWidget && !ObjectUtils.equal(widgetLocationId, homeLocationFinalId);

		float backgroundAlpha = conf.backgroundAlpha;
		int backgroundColor = conf.backgroundColor;

		if (isHomeWidget) {
			backgroundAlpha = 0.8f;
			backgroundColor = 0xff117eb1;
		}

		// Alpha is scaled to 0..255 and truncated, so 0.5 gives 127. OR-ing 0xff000000 makes the
		// colour filter opaque, leaving transparency to setAlpha alone.
		RemoteViewsColorizer.setAlpha(rv, resourceId, (int) (255 * backgroundAlpha));
		RemoteViewsColorizer.setColorFilter(rv, resourceId, 0xff000000 | backgroundColor);
	}

	protected void updateText(RemoteViews rv, @IdRes int textViewId, String text) {
		rv.setTextViewText(textViewId, text);
		updateTextColor(rv, textViewId);
	}

	protected void updateTextColor(RemoteViews rv, @IdRes int textViewId) {
		// Forces full alpha on the configured text colour, so only its RGB part matters.
		rv.setTextColor(textViewId, config.textColor | 0xff000000);
	}

	protected PendingIntent createUpdatePendingIntent() {
		Intent intent = new Intent(context, NanoWidgetProvider.class);
		// Broadcasts to NanoWidgetProvider with the standard widget update action, carrying this
		// widget's id and location id. Each call takes a fresh request code.
		intent.setAction("android.appwidget.action.APPWIDGET_UPDATE");
		intent.putExtra("appWidgetId", holder.getWidgetInfo().id);
		intent.putExtra("locationId", holder.getLocation().getId());
		intent.putExtra("date", (String) null);
		requestCounter++;
		int requestCode = requestCounter;
		return PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Makes the given location current on the home screen.
	 * Returns false when the host is not ready or nothing changes.
	 */
	protected boolean selectHomeScreenLocation(String locationId) {
		if (!Host.getInstance().isReady()) return false;
		WidgetStore homeScreenManager = Host.getInstance().getHomeScreenManager();
		Moment moment = holder.getMomentModel().moment;
		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		String homeLocationId = homeScreenManager.getLocationId();
		String resolvedHomeId = locationManager.resolveId(homeLocationId);
		// Nothing changes when the moments are equal and locationId matches either the home
		// screen's location id or that id after resolveId.
		if (homeScreenManager.getMoment().equals(moment)
				&& (ObjectUtils.equal(homeLocationId, locationId) || ObjectUtils.equal(resolvedHomeId, locationId))) {
			return false;
		}
		homeScreenManager.select(locationId, moment);
		return true;
	}

	protected Intent createConfigurationIntent(Class<? extends WidgetConfigActivity> activityClass) {
		Intent intent = new Intent(getContext(), activityClass);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.putExtra("appWidgetId", holder.getWidgetInfo().id);
		intent.putExtra("extra_new_widget", false);
		return intent;
	}

	public Context getContext() {
		return context;
	}

	public int getWidgetId() {
		return holder.getWidgetInfo().id;
	}

	public boolean isStarted() {
		return started;
	}

	public WidgetEnvironment getHolder() {
		return holder;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	protected Bundle getWidgetOptions()
	{
		Context context = this.context;
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		Bundle options;
		// Any failure of the widget manager is rethrown as the unchecked
		// WidgetServiceDeadException, with the cause attached.
		try {
			int widgetId = holder.getWidgetInfo().id;
			options = widgetManager.getAppWidgetOptions(widgetId);
		} catch (Exception e)
		{
			throw new WidgetServiceDeadException(e);
		}
		return options;
	}

	public static class WidgetServiceDeadException extends RuntimeException{
		public WidgetServiceDeadException(Exception e) {
			super(e);
		}
	}

	public boolean isDisposed() {
		return holder == null;
	}

	public int nextRequestCode() {
		requestCounter+=1;
		return requestCounter;
	}

	protected void updateControls(RemoteViews rv) {
		WidgetConfig config = this.getConfig();
		Integer color = config.textColor;
		RemoteViewsColorizer.setColorFilter(rv, R.id.iv_configuration, color);
		RemoteViewsColorizer.setColorFilter(rv, R.id.iv_refresh, color);

		// The refresh icon is dimmed to 51 of 255 alpha, about 20%, while a refresh runs.
		RemoteViewsColorizer.setAlpha(rv, R.id.iv_refresh, this.refreshing ? 51 : 255);
	}

	protected void setRefreshClickIntent(RemoteViews rv){
		// While refreshing, no refresh click intent is set on this RemoteViews.
		if (!refreshing) {
			Intent intent = createRefreshIntent();

			requestCounter++;
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			rv.setOnClickPendingIntent(R.id.btn_refresh, pendingIntent);
		}
	}

	private Intent createRefreshIntent() {
		Intent intent = new Intent();
		intent.setAction("yo.widget.ACTION_REFRESH");
		// setPackage limits the broadcast to receivers in this app.
		intent.setPackage(context.getPackageName());
		intent.putExtra("extra_widget_id", this.holder.getWidgetInfo().id);
		return intent;
	}

	public void refreshWeather() {
		Log2.logf("WidgetController", "onRefreshWeather: myIsRefreshing=%b", refreshing);
		if (refreshing) {
			//if the widget is refreshing weather we should ignore refresh click
			return;
		}

		// Marks when the refresh animation starts; onLoadFinish uses it to line up the finish with
		// a whole cycle.
		lastRefreshTime = System.currentTimeMillis();
		boolean reloading = false;
		WeatherTask task;
		LocationWeather weather = this.holder.getMomentModel().location.weather;
		CurrentWeather currentWeather = weather.current;
		// reload(true) returns the reload task; a null or already finished task does not count as
		// pending.
		task = currentWeather.reload(true);
		boolean currentFinished = task == null || task.isFinished();
		// A null task throws when Log2.debug is set and otherwise only logs a warning.
		if (task == null) {
			//noinspection ConstantConditions
			if (Log2.debug) throw new RuntimeException("currentWeatherReloadTask null");
			Log2.warning("onWidgetRefresh", "currentWeatherReloadTask null");
		} else if (!currentFinished) {
			currentWeatherTask = task;
			task.onFinishSignal.add(currentFinishListener);
			reloading = true;
		}
		Log2.logf("WidgetController", "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", task, currentFinished);

		// The forecast reload is tracked the same way, but only when forecastEnabled is set.
		if (this.forecastEnabled) {
			task = this.holder.getMomentModel().location.weather.forecast.reload(true);
			boolean forecastFinished = task == null || task.isFinished();
			if (task == null) {
				//noinspection ConstantConditions
				if (Log2.debug) throw new RuntimeException("forecastTask null");
				Log2.warning("onWidgetRefresh", "forecastTask null");
			} else if (!forecastFinished) {
				forecastTask = task;
				task.onFinishSignal.add(forecastFinishListener);
				reloading |= true;
			}
			Log2.logf("WidgetController", "onRefreshWeather: forecastTask=%s, finished=%b", task, forecastFinished);
		}
		// Stays false if both tasks were null or already finished, in which case no finish
		// listener will call onLoadFinish.
		refreshing = reloading;
		Log2.logf("WidgetController", "onRefreshWeather: show refreshing=%b", refreshing);
		// Calls doUpdateRemoteViews directly, because requestUpdate would skip the redraw while
		// refreshing and the dimmed refresh icon must be shown.
		doUpdateRemoteViews();
	}

	protected void logDebug(String tag, String message, Object... args) {
		if (Log2.verbose) Log2.logf(tag, message, args);
	}

	private void onLoadFinish(boolean cycleWaited) {
		Log2.logf("WidgetController", "onLoadFinish: cycleWaited=%b", cycleWaited);
		if (currentWeatherTask != null) {
			logDebug("WidgetController", "onLoadFinish: tasks NOT ready");
			return;
		}
		if (forecastTask != null) {
			logDebug("WidgetController", "onLoadFinish: tasks NOT ready");
			return;
		}
		long now = System.currentTimeMillis();
		// dt is the position within the current animation cycle. A refresh that took 2350 ms gives
		// dt 350, so the finish is delayed 650 ms to land at 3000 ms.
		long dt = (now - lastRefreshTime) % cyclePeriod;
		// cycleWaited prevents a second delay when the posted retry runs. A dt of 20 ms or less
		// counts as already at the end of a cycle.
		if (!cycleWaited && dt > 20) {
			// wait until the refresh animation completes a whole cycle
			long ct = cyclePeriod - dt;
			logDebug("WidgetController", "onLoadFinish: delaying because of animation %d", ct);
			AndroidHost.getInstance().mainThreadController.postDelayed(new Runnable() {
				@Override
				public void run() {
					onLoadFinish(true);
				}
			}, ct);
			return;
		}
		Log2.logf("WidgetController", "onLoadFinish: all tasks finished");
		this.refreshing = false;
		doUpdateRemoteViews();
	}

	public void setUpdatesEnabled(boolean value) {
		updatesEnabled = value;
	}

	public boolean isUpdatesEnabled() {
		return updatesEnabled;
	}

	public WidgetConfig getConfig() {
		return config;
	}

	public void setConfig(WidgetConfig config) {
		this.config = config;
	}

	public WidgetSize getForcedSize() {
		return forcedSize;
	}

	public void setForcedSize(WidgetSize forcedSize) {
		this.forcedSize = forcedSize;
	}

	@CallSuper
	public void setActive(boolean active) {
		this.active = active;
	}
}
