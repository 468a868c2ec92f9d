/*
 * Builds the weather notification's RemoteViews from a NotificationModel: a collapsed view with
 * the current-weather section and a temperature small icon, plus, when expanded, a ForecastWidget
 * big view with the same section inserted into it. The constructor reads the notification theme
 * once into color fields and gives the forecast widget two PendingIntent factories, one for day
 * cells and one for time-bar cells. applyTo is the entry point, so setExpanded and
 * setForecastPosition must be called before it to take effect. fillViews fills both views, and the
 * configurable flag decides whether it shows the settings button.
 */
package yo.host.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import androidx.core.app.NotificationCompat;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AndroidHost;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.util.DeviceUtils;
import rs.lib.util.Strings;
import rs.lib.unit.ModelProvider;
import rs.lib.unit.UnitConverter;
import rs.lib.unit.UnitFormatter;
import rs.lib.unit.UnitSystem;

import yo.app.R;
import yo.host.Host;
import yo.host.model.provider.NotificationSettings;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.weather.SkyDescriptionLocale;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.ui.weather.WeatherIcon;
import yo.widget.util.RemoteViewsColorizer;
import yo.widget.forecast.ForecastTimeBarView;
import yo.widget.forecast.ForecastWidget;

public class WeatherNotification {
	protected NotificationModel provider;
    private boolean expanded;
    /**
     * For any theme other than day or night, topColor and textColor stay null and fillViews keeps
     * the layout's own text colors, while backgroundColor is still set and applied.
     */
    private Integer backgroundColor;
    private Integer topColor;
    private Integer textColor;
    /**
     * Read by fillViews to show or hide the settings button; addCurrentWeatherSection sets it only
     * while filling the expanded section, so collapsed builds normally hide the button.
     */
    private boolean configurable;
    private ForecastWidget forecastWidget;
	
	public WeatherNotification(NotificationModel provider) {
		this.provider = provider;

        String theme = NotificationSettings.getTheme();
        switch (theme) {
            case "day":
                backgroundColor = 0xffffffff;
                topColor = 0xde000000;
                textColor = 0x8a000000;
                break;
            case "night":
                backgroundColor = 0xff000000;
                topColor = 0xffffffff;
                textColor = 0xb3ffffff;
                break;
            default:
                backgroundColor = 0;
                break;
        }

        Context context = AndroidHost.getInstance().getContext();
        // A forecast query on a day cell opens an activity for that day; any other tap becomes a
        // broadcast limited to this app's package, carrying the location id, item id and ISO date.
        ForecastWidget.DayIntentFactory intentProvider = new ForecastWidget.DayIntentFactory() {
            @Override
            public PendingIntent create(int itemId, boolean forecastQuery, LocationInfo info, Date day) {
                if (forecastQuery) {
                    return buildForecastIntent(day, getBroadcastRequestCode(itemId));
                }
                else {
                    Context context = AndroidHost.getInstance().getContext();
                    Intent intent = new Intent("yo.host.notification.ACTION_FORECAST_ITEM_SELECTED");
                    intent.setPackage(context.getPackageName());
                    intent.putExtra("locationId", WeatherNotification.this.provider.getLocation().getId());
                    intent.putExtra("extra_item_id", itemId);
                    intent.putExtra("date", DateUtils.toIsoDate(day));
                    // Each item needs its own request code (1 + itemId, e.g. item 3 → 4): with
                    // FLAG_UPDATE_CURRENT, PendingIntents that differ only in extras share one
                    // instance, and the last item's extras would win.
                    return PendingIntent.getBroadcast(context, getBroadcastRequestCode(itemId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                }
            }
        };

        // Time-bar cells open an activity at the cell's time; a null time passes null for both
        // date and time, and putExtras then adds no time extra.
        ForecastTimeBarView.CellIntentFactory factory = new ForecastTimeBarView.CellIntentFactory() {
            @Override
            public PendingIntent createIntent(int itemId, boolean tomorrow, LocationInfo info, Date time) {
                Context context = AndroidHost.getInstance().getContext();
                String isoDate = time == null ? null : DateUtils.toIsoString(time);
                Intent intent = OngoingNotificationController.createItemIntent(context, WeatherNotification.this.provider.getLocation().getId(), null, isoDate);
                putExtras(intent, info, time);
                // Activity codes are 20 + itemId, e.g. item 3 → 23.
                return PendingIntent.getActivity(context, getActivityRequestCode(itemId), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
        };

		ForecastWidget.CellStyle style = createCellStyle();
		forecastWidget = new ForecastWidget(context, provider.getLocation(), provider.getMoment(), style, intentProvider, factory);
		forecastWidget.setHeaderVisible(false);

		float dip = DeviceUtils.getItemWidthDp(context);
		int size = LayoutUtils.convertDipToPixels(context, dip);
		forecastWidget.setItemWidth(size);
		forecastWidget.setItemCount(8);
	}

    protected void putExtras(Intent intent, LocationInfo info, Date time) {
        intent.putExtra("locationId", info.getId());
        if (time != null) {
            intent.putExtra("time", DateUtils.toIsoString(time));
        }
    }

    /**
     * Fixed layouts and separator and accent colors come first, then the same theme switch as the
     * constructor. Only night changes the icon style to "colorBright", and the default branch
     * leaves the text color unset.
     */
    private ForecastWidget.CellStyle createCellStyle() {
        ForecastWidget.CellStyle style = new ForecastWidget.CellStyle();
        style.liveDayCellLayoutId = R.layout.forecast_live_day_cell_layout;
        style.dayCellLayoutId = R.layout.forecast_day_cell_layout;
        style.showLocation = false;
        style.showTemperature = true;
        style.layoutId = R.layout.forecast_notification_layout;
        style.showSeparator = true;
        style.separatorColor = 0x21ffffff;
        style.accentColor = 0xff000000 | ForecastWidget.defaultColor;
        style.weatherIconStyle = "color";

        String theme = NotificationSettings.getTheme();
        switch (theme) {
            case "day":
                style.backgroundColor = 0xffffffff;
                style.highlightColor = 0xff658aa4;
                style.textColor = 0x8a000000;
                break;
            case "night":
                style.backgroundColor = 0xff000000;
                style.textColor = 0xb3ffffff;
                style.highlightColor = 0xff658aa4;
                style.weatherIconStyle = "colorBright";
                break;
            default:
                style.highlightColor = 0xff658aa4;
                style.backgroundColor = 0;
                break;
        }
        return  style;
    }

    /**
     * Whole-day intent: the ISO date fills the date slot of createItemIntent and the time slot is
     * null, the reverse of the time-bar cell intent.
     */
    private PendingIntent buildForecastIntent(Date day, int requestCode) {
        Context context = AndroidHost.getInstance().getContext();
        Intent intent = OngoingNotificationController.createItemIntent(context, provider.getLocation().getId(), DateUtils.toIsoDate(day), null);
        return PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * setupNotification must run first for the collapsed content and small icon. The big view is
     * rebuilt from the forecast widget on each call, but only after setExpanded(true).
     */
    public void applyTo(NotificationCompat.Builder notification) {
        setupNotification(notification);
        if (expanded) {
            RemoteViews remoteViews = forecastWidget.createRemoteViews();
            addCurrentWeatherSection(remoteViews);
            notification.setCustomBigContentView(remoteViews);
        }
    }

    /**
     * configurable is true only while this section is filled, so only the expanded view shows the
     * settings button. removeAllViews clears the placeholder, leaving exactly one child.
     */
    private void addCurrentWeatherSection(RemoteViews remoteViews) {
        Context context = AndroidHost.getInstance().getContext();
        RemoteViews currentWeatherSection = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
        setConfigurable(true);
        fillViews(currentWeatherSection);
        remoteViews.removeAllViews(R.id.current_weather_section);
        remoteViews.addView(R.id.current_weather_section, currentWeatherSection);
        setConfigurable(false);
    }

    public void setupNotification(NotificationCompat.Builder notification) {
        notification.setContent(createViews());
        notification.setSmallIcon(getIconResource());
    }

	protected void fillViews(RemoteViews remoteViews) {
		Context context = AndroidHost.getInstance().getContext();
		MomentModel momentModel = provider.getMomentModel();
		Weather weather = momentModel.weather;
		String iconName = "ic_yowindow";
        // A picker id of -1 falls back to "ic_yowindow"; any other id is padded by Strings.pad
        // into a drawable name. Visibility is checked against WeatherIcon.UNSUPPORTED, so the icon
        // can be hidden even when a name was built.
        int weatherIconId = Host.getInstance().getModel().getWeatherIconPicker().pickForDayTime(weather, momentModel.isNight());
		if (weatherIconId != -1) {
			String name = Strings.pad(weatherIconId);
			iconName = "weather_icons_color_large_" + name;
		}
        boolean visible = weatherIconId != WeatherIcon.UNSUPPORTED;
        remoteViews.setImageViewResource(R.id.weather_icon, context.getResources().getIdentifier(iconName, "drawable", context.getPackageName()));
        remoteViews.setViewVisibility(R.id.weather_icon, visible ? View.VISIBLE : View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.weather_icon_background, visible ? View.VISIBLE : View.INVISIBLE);

		Location location = provider.getLocation();
		// "?" is shown when the location has no id; otherwise the name from its LocationInfo is
		// used.
		String publicName = "?";
		String locationId = location.getId();
		if (locationId != null) {
			LocationInfo info = location.getInfo();
			publicName = info.getName();
		}
		
		String top = "";
		
		// Present, unexpired weather puts a translated sky description before the name, e.g.
		// "Cloudy. " followed by the location name.
		if (weather.have && !weather.isExpired()) {
            String skyDescription = weather.sky.description.getValue();
            if (skyDescription != null && !"".equals(skyDescription)) {
                top = SkyDescriptionLocale.get(skyDescription) + ". ";
            }
		}
		
		top += publicName;

        String bottom = "";
        // A null wind description (speed is NaN) leaves the bottom line empty.
        if (weather.have && !weather.isExpired()) {
            String wind = getWindDescription(weather);
            if (wind != null) {
                bottom = RsLocale.translate("Wind") + " " + wind;
            }
        }

		remoteViews.setTextViewText(R.id.top, top);
        if (topColor != null) remoteViews.setTextColor(R.id.top, topColor);
        remoteViews.setTextViewText(R.id.bottom, bottom);
        if (textColor != null) remoteViews.setTextColor(R.id.bottom, textColor);
		remoteViews.setTextViewText(R.id.temperature,  WeatherUtil.formatTemperature(weather, false, true));
        if (textColor != null) remoteViews.setTextColor(R.id.temperature, textColor);
        if (backgroundColor != null) RemoteViewsColorizer.setBackgroundColor(remoteViews, R.id.notification_layout, backgroundColor);

        remoteViews.setViewVisibility(R.id.configure, configurable ? View.VISIBLE : View.GONE);

        // configure button
        Intent configIntent = new Intent(context, NotificationSettingsActivity.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Fixed request codes 30 and 32 keep the settings and launch PendingIntents apart from
        // each other.
        PendingIntent configPendingIntent = PendingIntent.getActivity(context, 30, configIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.configure, configPendingIntent);

        // content
        Intent launchIntent = OngoingNotificationController.createLaunchIntent(context);
        PendingIntent contentPendingIntent = PendingIntent.getActivity(context, 32, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.content, contentPendingIntent);
	}

	/**
	 * A fresh notification_layout is filled and placed in the cleared container of
	 * standard_notification_layout. configurable is normally false here, so the settings button is
	 * hidden.
	 */
	public RemoteViews createViews() {
		Context context = AndroidHost.getInstance().getContext();
		RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.standard_notification_layout);
		RemoteViews contentViews = new RemoteViews(context.getPackageName(), R.layout.notification_layout);
		fillViews(contentViews);

		rv.removeAllViews(R.id.notification_container);
		rv.addView(R.id.notification_container, contentViews);

		return rv;
	}
	
	public void setExpanded(boolean value) {
		expanded = value;
	}

	/**
	 * Affects only the expanded view built by the next applyTo.
	 */
	public void setForecastPosition(int position) {
		forecastWidget.setSelectedDay(position);
	}

    public void setConfigurable(boolean configurable) {
        this.configurable = configurable;
    }

    /**
     * getIdentifier returns 0 when no drawable has that name.
     */
    public int getIconResource() {
        Context context = AndroidHost.getInstance().getContext();
        String name = getTemperatureIconName();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * The temperature is converted from the current unit system into the "cwf" system's
     * temperature unit, so icon names always refer to that one unit.
     */
    protected String getTemperatureIconName() {
        Weather weather = provider.getMomentModel().weather;
        float t = weather.temperature.getValue();
		UnitSystem unitSystem = ModelProvider.getInstance().getUnitSystem("cwf");
		String fromUnitName = ModelProvider.getInstance().getCurrentUnitSystem().getUnitName("temperature");
        String toUnitName = unitSystem.getUnitName("temperature");
        t = UnitConverter.getInstance().convert(toUnitName, fromUnitName, t);
        String iconName = "ic_yowindow_transparent";
        if (weather.isExpired()) {
            t = Float.NaN;
        }
        if (!Float.isNaN(t)) {
            // Clamps to -60..130 and rounds, e.g. 21.6 → "t22", -3.4 → "t_3", -0.4 → "t0", 150 →
            // "t130". Expired weather or a NaN value keeps "ic_yowindow_transparent".
            int rounded = (t >= 0) ? ((t > 130) ? 130 : Math.round(t)) : ((t < -60) ? -60 : Math.round(t));
            iconName = rounded >= 0 ? "t" + Integer.toString(rounded) : "t_" + Integer.toString(Math.abs(rounded));
        }
        return iconName;
    }

    /**
     * Speed 5 with gusts 9 gives "5-9 <unit> (<direction>)": numbers come from formatValue and the
     * unit from the current system. Gusts are dropped when NaN or within 0.01 of the speed, and a
     * variable direction prints the translated "Variable". Returns null when the speed is NaN.
     */
    protected String getWindDescription(Weather weather) {
        Wind wind = weather.wind;
        float speed = wind.speed.getValue();
        if (Float.isNaN(speed)) return null;
        String wind2 = ModelProvider.getInstance().formatValue("wind_speed", Math.abs(speed), false);
        float gSpeed = wind.gustsSpeed.getValue();
        if (!Float.isNaN(gSpeed) && Math.abs(Math.abs(speed) - Math.abs(gSpeed)) > 0.01) {
            String _gSpeed = ModelProvider.getInstance().formatValue("wind_speed", Math.abs(gSpeed), false);
            wind2 += "-" + _gSpeed;
        }
        wind2 += " " + UnitFormatter.formatUnit(ModelProvider.getInstance().getCurrentUnitSystem().getUnitName("wind_speed"));
        if (wind.direction.variable) {
            wind2 += " " + RsLocale.translate("Variable");
        }
        else {
            float dir = wind.direction.getValue();
            if (!Float.isNaN(dir)) {
                wind2 += " (" + WeatherUtil.formatWindDirection(dir, true, false) + ")";
            }
        }
        return wind2;
    }


    protected int getActivityRequestCode(int itemId) {
        return 20 + itemId;
    }

    protected int getBroadcastRequestCode(int itemId) {
        return 1 + itemId;
    }

}
