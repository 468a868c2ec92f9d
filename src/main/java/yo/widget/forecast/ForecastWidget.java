/*
 * Builds the forecast's RemoteViews anew on each createRemoteViews() call from the fields its
 * setters hold. It sets the root's background, then a header with the location name, then day
 * cells made one by one, an optional buttons cell, and finally the time bar, which is built in the
 * constructor and given the same style. Setters change nothing drawn until the next
 * createRemoteViews(), and setStyle() passes the style on to the time bar. The day intent factory
 * makes each cell's click, and clicks are set only while the widget is active.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.app.R;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.forecastPanel.DayTile;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIcons;
import yo.widget.util.RemoteViewsColorizer;

/**
 * The forecast of a location as RemoteViews, for the forecast widget and the notification: a row
 * of day cells (the first one, the live day, shows the weather now), an optional buttons cell,
 * and below them the selected day's hours (ForecastTimeBarView). A tap on a day selects it; a tap
 * on the selected day opens the app there.
 */
public class ForecastWidget {
    /**
     * The accent colour, of the live day and of the hour that is now.
     */
    public static int defaultColor = 0x117eb1;
    public static final int SELECTED_COLOR = 0x2a6fb0;

    private static final long DAY_MS = 24 * 3600000L;
    private static final long HOUR_MS = 3600000L;
    /**
     * Number of day cells shown when neither a count nor a width is set.
     */
    private static final int DEFAULT_ITEM_COUNT = 5;

    /**
     * Makes the intent of a day cell's tap; openApp for the selected day.
     */
    public interface DayIntentFactory {
        PendingIntent create(int itemId, boolean openApp, LocationInfo info, Date day);
    }

    /**
     * Sets the clicks of the buttons cell.
     */
    public interface CellClickListener {
        void updateRemoteViews(RemoteViews buttonsCell);
    }

    public static class CellStyle {
        public int layoutId;
        public int liveDayCellLayoutId;
        public int dayCellLayoutId;
        public int timeCellLayoutId;
        public boolean showLocation = true;
        public boolean showTemperature = true;
        public boolean showSeparator = false;
        public boolean showLiveDay = true;
        /**
         * For a widget, the background's alpha is backgroundAlpha.
         */
        public boolean forWidget = false;
        public boolean translucent = false;
        public boolean roundedCorners = false;
        public boolean textShadow = false;
        /**
         * null keeps the layout's own colour.
         */
        public Integer backgroundColor;
        public Integer textColor;
        public int separatorColor;
        /**
         * Opaque form of defaultColor, read when the style is made; changing defaultColor later
         * does not touch styles already made.
         */
        public int accentColor = 0xff000000 | defaultColor;
        public int highlightColor;
        public int selectedColor;
        public int iconColor;
        public int cellBackgroundColor;
        public float backgroundAlpha = 1;
        /**
         * The icon set (WidgetIcons); null is the default one.
         */
        public String weatherIconStyle;
        public String themeId;
    }

    private Context myContext;
    private Location myLocation;
    private Moment myMoment;
    private CellStyle myStyle;
    private DayIntentFactory myDayIntentFactory;
    private ForecastTimeBarView myTimeBar;
    private WeatherIconPicker myIconPicker = new WeatherIconPicker();
    private boolean myHeaderVisible = true;
    private int myItemWidth;
    private int myItemCount = 0;
    /**
     * Index of the selected day cell; 0 is the first, which is the live day when showLiveDay is
     * on.
     */
    private int mySelectedDay = 0;
    /**
     * Compared with the item width in getVisibleItemCount(); 0 or less means unknown.
     */
    private int myWidth = 0;
    private int myHeight = 0;
    private boolean myTimeRowVisible = true;
    private int myButtonsCellLayout = 0;
    private CellClickListener myCellClickListener;
    private boolean myIsActive = true;

    public ForecastWidget(Context context, Location location, Moment moment, CellStyle style, DayIntentFactory dayIntentFactory, ForecastTimeBarView.CellIntentFactory timeIntentFactory) {
        myContext = context;
        myLocation = location;
        myMoment = moment;
        myStyle = style;
        myDayIntentFactory = dayIntentFactory;
        // Pixel width of one day cell from the resources, used until setItemWidth() replaces it.
        myItemWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
        myTimeBar = new ForecastTimeBarView(context, moment, location, style, timeIntentFactory);
    }

    public RemoteViews createRemoteViews() {
        String packageName = myContext.getPackageName();
        RemoteViews rv = new RemoteViews(packageName, myStyle.layoutId);
        if (myStyle.backgroundColor != null) {
            int color = myStyle.backgroundColor;
            // For a widget the alpha comes from backgroundAlpha over the RGB: 0.6 gives
            // round(153.0) = 153, so 0x000000 becomes 0x99000000.
            if (myStyle.forWidget) color = Math.round(255 * myStyle.backgroundAlpha) << 24 | (color & 0xffffff);
            RemoteViewsColorizer.setBackgroundColor(rv, R.id.forecast_root, color);
        }

        // The header shows only when both the setter and the style allow it; GONE gives its space
        // to the rows below.
        boolean headerVisible = myHeaderVisible && myStyle.showLocation;
        rv.setViewVisibility(R.id.header, headerVisible ? View.VISIBLE : View.GONE);
        if (headerVisible) {
            LocationInfo info = myLocation.getInfo();
            // Without location info the header shows "?".
            rv.setTextViewText(R.id.header, info == null ? "?" : info.getName());
            if (myStyle.textColor != null) rv.setTextColor(R.id.header, myStyle.textColor);
        }

        // Removes whatever the layout has in the row before the cells are appended.
        rv.removeAllViews(R.id.day_row);
        int n = getVisibleItemCount();
        for (int i = 0; i < n; i++) {
            rv.addView(R.id.day_row, createDayCell(i));
        }
        // The buttons cell comes after the day cells, at the row's end, with its clicks set by the
        // listener if one is given.
        if (myButtonsCellLayout != 0) {
            RemoteViews buttonsCell = new RemoteViews(packageName, myButtonsCellLayout);
            if (myCellClickListener != null) myCellClickListener.updateRemoteViews(buttonsCell);
            rv.addView(R.id.day_row, buttonsCell);
        }

        rv.setViewVisibility(R.id.timeBar_row, myTimeRowVisible ? View.VISIBLE : View.GONE);
        if (myTimeRowVisible) {
            // Taps on the hours follow the active state, as the day cells do.
            myTimeBar.setClickable(myIsActive);
            // The time bar's banner shows when the forecast is restricted, that is, outside the
            // unlimited edition.
            myTimeBar.setBannerEnabled(Host.geti().getWidgetManager().isForecastRestricted());
            myTimeBar.updateViews(rv);
        }
        return rv;
    }

    /**
     * The count set, or as many items of the item width as the width holds beside the buttons
     * cell.
     */
    private int getVisibleItemCount() {
        if (myItemCount > 0) return myItemCount;
        if (myWidth <= 0) return DEFAULT_ITEM_COUNT;
        // Example: a width of 400 and an item width of 60, with a buttons cell, gives (400 − 60) /
        // 60 = 5 cells; there is at least 1 cell even when the width is smaller than two items.
        int width = myWidth - (myButtonsCellLayout != 0 ? myItemWidth : 0);
        return Math.max(1, width / myItemWidth);
    }

    private RemoteViews createDayCell(int index) {
        // The first cell is the live day only if the style shows it; otherwise it shows today's
        // forecast like the other cells.
        boolean live = index == 0 && myStyle.showLiveDay;
        RemoteViews cell = new RemoteViews(myContext.getPackageName(), live ? myStyle.liveDayCellLayoutId : myStyle.dayCellLayoutId);
        float timeZone = myMoment.getTimeZone();
        // the day's start in the location's local time, as the time bar counts it
        long dayStart = DateUtils.getLocalMillis(DateUtils.getShiftedNow(timeZone)) + index * DAY_MS;
        Date day = new Date(dayStart);
        ForecastWeather forecast = myLocation.weather.forecast;

        String name;
        Weather weather;
        boolean night = false;
        String temperature;
        if (live) {
            name = RsLocale.translate("Now");
            weather = myLocation.weather.current.weather;
            // Night is checked only when the location has info; without it the day icon is used.
            if (myLocation.getInfo() != null) night = myLocation.isNightAtGmt(DateUtils.getNow());
            temperature = WeatherUtil.formatTemperature(weather, false);
        } else {
            // Date.getDay() gives 0 for Sunday up to 6 for Saturday, the index into the short
            // weekday names.
            name = DateNames.getShortWeekdayNames().get(day.getDay());
            // the afternoon's weather stands for the day
            weather = forecast.findWeatherForGmt(toGmt(dayStart, 13, timeZone));
            temperature = DayTile.formatTemperatureRange(forecast, dayStart, timeZone);
        }

        cell.setTextViewText(R.id.day_name, name);
        // With no weather the index is -1, and the icon is made INVISIBLE, keeping its space,
        // rather than GONE.
        int icon = weather == null ? -1 : myIconPicker.pickForDayTime(weather, night);
        cell.setViewVisibility(R.id.i, icon >= 0 ? View.VISIBLE : View.INVISIBLE);
        if (icon >= 0) {
            // The icon's index in the shared space is the set's base plus the picker's index, and
            // setIcon takes the base back off to name the drawable.
            WidgetIcons.setIcon(cell, R.id.i, myStyle.weatherIconStyle, WidgetIcons.getIconBase(myStyle.weatherIconStyle) + icon);
        }
        cell.setViewVisibility(R.id.t, myStyle.showTemperature ? View.VISIBLE : View.GONE);
        cell.setTextViewText(R.id.t, temperature);
        if (myStyle.textColor != null) {
            // The live day's name takes the accent colour; the other names and all temperatures
            // take the text colour.
            cell.setTextColor(R.id.day_name, live ? myStyle.accentColor : myStyle.textColor);
            cell.setTextColor(R.id.t, myStyle.textColor);
        }

        boolean selected = index == mySelectedDay;
        // A selectedColor of 0 falls back to highlightColor.
        int selectedColor = myStyle.selectedColor != 0 ? myStyle.selectedColor : myStyle.highlightColor;
        RemoteViewsColorizer.setBackgroundColor(cell, R.id.cell, selected ? selectedColor : myStyle.cellBackgroundColor);
        // The separator sits before each cell but the first.
        cell.setViewVisibility(R.id.separator, myStyle.showSeparator && index > 0 ? View.VISIBLE : View.GONE);
        RemoteViewsColorizer.setBackgroundColor(cell, R.id.separator, myStyle.separatorColor);
        if (myIsActive) {
            // The index, the selection and the day's local start let the factory tell which day
            // was tapped.
            cell.setOnClickPendingIntent(R.id.cell, myDayIntentFactory.create(index, selected, myLocation.getInfo(), day));
        }
        return cell;
    }

    private static Date toGmt(long localDayStart, int hour, float timeZone) {
        // The local day start plus the hour, minus the zone offset: at zone +3, the 13:00 local
        // hour is 10:00 GMT.
        return new Date(localDayStart + hour * HOUR_MS - (long)(timeZone * HOUR_MS));
    }

    public void setHeaderVisible(boolean value) {
        myHeaderVisible = value;
    }

    public void setItemWidth(int value) {
        myItemWidth = value;
    }

    public void setItemCount(int value) {
        myItemCount = value;
    }

    public void setSelectedDay(int value) {
        mySelectedDay = value;
    }

    public int getWidth() {
        return myWidth;
    }

    public void setWidth(int value) {
        myWidth = value;
    }

    public int getHeight() {
        return myHeight;
    }

    public void setHeight(int value) {
        myHeight = value;
    }

    public void setTimeRowVisible(boolean value) {
        myTimeRowVisible = value;
    }

    /**
     * 0 for no buttons cell.
     */
    public void setButtonsCellLayout(int layoutId) {
        myButtonsCellLayout = layoutId;
    }

    public void setCellClickListener(CellClickListener listener) {
        myCellClickListener = listener;
    }

    public CellStyle getStyle() {
        return myStyle;
    }

    public void setStyle(CellStyle style) {
        myStyle = style;
        myTimeBar.setStyle(style);
    }

    /**
     * An inactive forecast has no click targets.
     */
    public void setActive(boolean value) {
        myIsActive = value;
    }
}
