/*
 * Builds a widget row of nine cells spaced three hours apart, from 0:00 to 24:00 local, each
 * showing a time label, a temperature, a weather icon, an optional sky background and a tap
 * intent. updateViews drives each pass. It rebuilds the cell array, takes the moment's local now,
 * finds the current and now indices and fills each cell's Weather. It then builds one child
 * RemoteViews per cell in index order, and a final pass decides which icons stay visible. The
 * helpers rely on baseDate, currentIndex, nowIndex and cells being set earlier in that pass, and
 * several of them share one scratchDate.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.RemoteViews;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.astro.SunPositionCalculator;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.unit.ModelProvider;

import yo.app.R;
import yo.host.model.HostModel;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.Weather;
import yo.lib.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIcons;
import yo.widget.util.RemoteViewsColorizer;

/**
 * Widget weather time bar.
 */
public class ForecastTimeBarView {

    /**
     * Receives the tapped cell's index, whether the tap should open the live view, the location
     * info and the target date. The date is null for the current cell; otherwise it is the shared
     * scratchDate, which later cells overwrite.
     */
    public interface CellIntentFactory {
        PendingIntent createIntent(int cellIndex, boolean openLive, LocationInfo info, Date date);
    }

    private CellIntentFactory intentFactory;

    public static String TAG = "ForecastTimeBarView";


    private int iconBase;

    private ForecastWidget.CellStyle style;

    /**
     * Set only when the moment is live and has no day part, and -1 otherwise, so it can stay -1
     * while currentIndex is set.
     */
    private int nowIndex = -1;

    private Context context;

    private Moment moment;

    private Location location;

    /**
     * Reused for every isNightCell call by resetting its date.
     */
    private SunPositionCalculator sunPosition;

    private TimeCell[] cells;

    /**
     * Local now, captured at the start of updateViews; cellDate and setCellClick add each cell's
     * hour to its local millis.
     */
    private Date baseDate;

    /**
     * Shared by cellDate, setCellClick and formatTime; each call overwrites the value that the
     * previous call returned.
     */
    private Date scratchDate = new Date();

    private WeatherIconPicker iconPicker;

    /**
     * Cell holding the present hour when the moment is live, and -1 otherwise; cells with a lower
     * index are treated as past.
     */
    private int currentIndex = -1;

    /**
     * Start index of the weather group for the cell
     */
    private int groupStart = -1;

    private boolean fullVersion = false;

    /**
     * When false, setupCell adds no sky layer to a cell.
     */
    private boolean hasBackground;

    private boolean hasCurrentTime;

    /**
     * When false, setCellClick attaches no intent.
     */
    private boolean clickable = true;
    private boolean bannerEnabled;

    public ForecastTimeBarView(Context context, Moment momentModel, Location location, ForecastWidget.CellStyle _style, CellIntentFactory intentFactory) {
        this.context = context;
        moment = momentModel;
        this.location = location;
        sunPosition = new SunPositionCalculator();
        this.intentFactory = intentFactory;
        iconPicker = new WeatherIconPicker();

        style = _style;
    }

    /**
     * The order matters: indices are computed before fillWeather, and every cell needs its views
     * and iconId before updateIcons compares neighbours. For example, a live moment at 13:30 gives
     * nowIndex (int)(13.5/25*9) = 4, the 12:00 cell.
     */
    public void updateViews(RemoteViews parentViews) {
        iconBase = WidgetIcons.getIconBase(style.weatherIconStyle);

        long start = System.currentTimeMillis();
        // Clears the children of the previous pass so that repeated updates don't append duplicate
        // cells.
        parentViews.removeAllViews(R.id.timeBar_row);
        createCells();
        baseDate = moment.getLocalNow();
        // The now marker needs both a live moment and no day part, while findCurrentIndex checks
        // only isLive.
        boolean isLive = moment.getDayPart() == null && moment.isLive();
        nowIndex = -1;
        if (isLive) {
            float now = DateUtils.getHoursOfDay(baseDate);
            nowIndex = hourToIndex(now);
        }
        currentIndex = findCurrentIndex();
        hasCurrentTime = currentIndex >= 0;
        fillWeather();
        for (int i = 0; i < cells.length; i++) {
            TimeCell cell = cells[i];
            setupCell(parentViews, cell, i);
        }
        updateIcons();

        // This is the negation of shouldShowCells, so the banner appears exactly when temperatures
        // and icons are hidden.
        if (bannerEnabled && (!hasCurrentTime || !fullVersion)) {
            parentViews.setViewVisibility(R.id.banner, View.VISIBLE);
            parentViews.setTextViewText(R.id.banner, RsLocale.translate("Available in Full Version"));
            parentViews.setOnClickPendingIntent(R.id.banner, createBannerIntent());
        }
        createCells();
        if (Log2.verbose) Log2.log(TAG, "update: finished in %d ms", System.currentTimeMillis() - start);
    }

    /**
     * Thins runs of identical icons. An icon always shows for precipitation, the current cell, the
     * first cell and the start of a run. Inside a run it shows on every second cell from the run's
     * start outside the clear region, or on the run's last cell when the cell two back differs.
     * Example with currentIndex 2 and cells 3..8 sharing one id: cell 3 shows as a run start, cell
     * 4 is in the clear region and hidden, cell 5 shows, 6 is hidden, 7 shows, and 8 is hidden
     * because cell 6 matches.
     */
    private void updateIcons() {

        if (!shouldShowCells()) {
            return;
        }

        String weatherIconStyle = style.weatherIconStyle;

        for (int i = 0; i < cells.length; i++) {
            boolean isCurrent = i == currentIndex;
            int id = cells[i].iconId;
            boolean hasIcon = id != -1;
            boolean isFirst = i == 0;
            boolean groupBlock;
            if (isFirst || isCurrent) {
                // the first day/night cell shows icon any way
                groupBlock = false;
            } else {
                // Cells without an icon (-1) also match each other and form runs.
                groupBlock = id == cells[i - 1].iconId;
            }

            if (!groupBlock) {
                groupStart = i;
            }

            int delta = i - currentIndex;
            // The clear region is every cell before the current one plus up to two cells after it;
            // with no current cell it is cells 0 and 1.
            boolean clearRegion = i < currentIndex || (currentIndex < 0 ? i <= 1 : delta <= 2);
            boolean shortBlock = !clearRegion && groupBlock && (i - groupStart) % 2 == 0;
            // Never reads cells[-1]: cell 1 is always in the clear region, because either i <= 1
            // holds or delta is at most 1, so the expression short-circuits.
            boolean parallelBlock = !clearRegion && groupBlock && id == cells[i - 2].iconId;
            boolean precipitation = cells[i].precipitation;
            RemoteViews cellViews = cells[i].views;
            if (cellViews == null) continue;
            boolean showIcon = false;

            boolean last = true;
            // A cell ends its run when it is the final cell or the next cell's icon differs.
            if (i < cells.length - 1 && cells[i + 1].iconId == id) {
                last = false;
            }

            if (hasIcon) {
                if (precipitation || isCurrent || isFirst || !groupBlock) {
                    showIcon = true; // precipitation need to be apparent at any position
                } else if (groupBlock) {
                    if (!clearRegion && shortBlock) {
                        showIcon = true;
                    } else
                    if (last && !parallelBlock) {
                        showIcon = true;
                    }
                }
            }

            if (showIcon) {
                cellViews.setViewVisibility(R.id.i, View.VISIBLE);
                WidgetIcons.setIcon(cellViews, R.id.i, weatherIconStyle, id);
            } else {
                // INVISIBLE rather than GONE keeps the icon's space, so hidden and shown cells
                // stay the same width.
                cellViews.setViewVisibility(R.id.i, View.INVISIBLE);
            }
        }
    }

    /**
     * setCellWeather only records iconId here; the icon view itself is set later by updateIcons
     * through the stored views.
     */
    private void setupCell(RemoteViews parentViews, TimeCell cell, int position) {
        RemoteViews cellViews = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell);

        setCellTime(cellViews, position);
        setCellTemperature(cellViews, position);
        setCellWeather(cellViews, position);

        if (hasBackground) {
            setCellBackground(cellViews, cell, position, currentIndex);
        }
        float now = DateUtils.getHoursOfDay(baseDate);
        // Matches only when the hour equals the cell hour exactly, or when the 24:00 cell holds
        // nowIndex, which happens from about 22:14 on, since 22.23/25*9 is just over 8.
        boolean nowCell = now == cells[position].hour || (cells[position].hour == 24 && nowIndex == position);
        applyCellStyle(cellViews, R.id.cell, position, nowCell && nowIndex != -1);

        // The parent gets an opaque colour only when the style is not translucent.
        if (style.backgroundColor != null && !style.translucent) {
            RemoteViewsColorizer.setBackgroundColor(cellViews, R.id.cell_parent, style.backgroundColor);
        }

        setCellClick(cellViews, position);
        RemoteViewsColorizer.setBackgroundColor(cellViews, R.id.cell, style.cellBackgroundColor);



        cells[position].views = cellViews;
        parentViews.addView(R.id.timeBar_row, cellViews);
    }

    /**
     * Cells before the current one get no intent. When currentIndex is -1, every cell counts as
     * future and receives a date.
     */
    private void setCellClick(RemoteViews cellViews, int position) {
        if (position < currentIndex) return;
        if (!clickable) return;

        Date date;
        if (position > currentIndex) {
            long time = DateUtils.getLocalMillis(baseDate);
            float hours = cells[position].hour;
            if (hours == 24) {
                // 24:00 go to the last possible tick before that
                hours -= 1.0f / 60;
            }
            time += (long) (hours * 3600000f);
            date = scratchDate;
            date.setTime(time);
        } else {
            // current point, do not specify date
            date = null;
        }

        // && binds tighter than ||: the current cell opens live only when there is no now cell;
        // otherwise only the now cell opens live.
        boolean openLive = position == currentIndex && nowIndex == -1 || position == nowIndex;

        cellViews.setOnClickPendingIntent(R.id.cell, intentFactory.createIntent(position, openLive, location.getInfo(), date));
    }

    /**
     * Past cells keep iconId -1. The live current cell uses current weather; other cells use the
     * forecast point found for the cell's GMT date, and night is decided by the sun's elevation at
     * that time.
     */
    private void setCellWeather(RemoteViews cellViews, int position) {
        boolean isNight;
        boolean precipitation = false;
        boolean isCurrent = position == currentIndex;
        String id = null;

        if (position < currentIndex) return;

        isNight = isNightCell(position);
        if (moment.isLive() && isCurrent) {
            Weather weather = location.weather.current.weather;
            id = iconPicker.pickWeatherId(weather);
        } else {
            ForecastWeather forecast = location.weather.forecast;

            ArrayList<WeatherPoint> pointList = forecast.forecastPoints;
            int i = forecast.findForecastPointIndexForGmt(cellDate(position));
            if (i != -1) {
                WeatherPoint point = pointList.get(i);
                precipitation = point.getWeather().sky.precipitation.have();
                id = iconPicker.pickWeatherId(point.getWeather());
            }
        }

        // No condition id leaves iconId at -1, which updateIcons treats as no icon.
        if (id == null) return;

        int icon = pickIconId(id, isNight);

        // iconBase is the resource base for the chosen icon set, and the picker result is an
        // offset within it.
        cells[position].iconId = iconBase + icon;

        cells[position].precipitation = precipitation;
    }


    /**
     * Opens the full-version URL from HostModel; if no activity resolves it, falls back to the
     * app's store web page. FLAG_UPDATE_CURRENT lets later passes replace the data of the matching
     * existing PendingIntent.
     */
    private PendingIntent createBannerIntent() {
        String path = HostModel.getFullVersionUrl();

        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(path));
        if (getContext().getPackageManager().resolveActivity(intent, PackageManager.MATCH_ALL) == null) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            path = "https://play.google.com/store/apps/details?id=yo.app";
            intent.setData(Uri.parse(path));
        }


        return PendingIntent.getActivity(getContext(), 0x1F, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }


    /**
     * Uses now shifted to the moment's time zone rather than baseDate. For example, 7:45 gives
     * (int)(7.75/25*9) = 2, the 6:00 cell.
     */
    private int findCurrentIndex() {
        if (moment.isLive()) {
            float localHour = DateUtils.getHoursOfDay(DateUtils.getShiftedNow(moment.getTimeZone()));
            return hourToIndex(localHour);
        }
        return -1;
    }

    /**
     * Converts the cell's local time to GMT by subtracting the zone offset. With a zone of +3 and
     * cell 4 (12:00), the result is start + 43,200,000 - 10,800,000 ms. It returns scratchDate, so
     * the caller must use the value before the next call.
     */
    private Date cellDate(int cell) {
        long start = DateUtils.getLocalMillis(baseDate);
        long skewTime = (long) (moment.getTimeZone() * 3600000f);
        Date d = scratchDate;
        d.setTime(start + (long) (cells[cell].hour * 3600000f) - skewTime);
        return d;
    }

    private boolean isNightCell(int cell) {
        LocationInfo info = location.getInfo();
        sunPosition.setDate(cellDate(cell));
        return sunPosition.calculate(info.getEarthPosition()).elevation < 0;
    }

    /**
     * The live current cell shows current temperature, or nothing if that weather has expired.
     * Other cells use the forecast when the moment is not live or the cell is not in the past.
     * Past live cells stay NaN and are hidden.
     */
    private void setCellTemperature(RemoteViews parentViews, int position) {
        float t = Float.NaN;
        boolean isCurrent = position == currentIndex;

        if (moment.isLive() && isCurrent) {
            Weather weather = location.weather.current.weather;
            t = weather.temperature.value;
            if (weather.isExpired()) {
                t = Float.NaN;
            }
        } else
        if (!moment.isLive() || position >= currentIndex) {
            t = location.weather.forecast.findTemperatureForGmt(cellDate(position));
        }

        boolean have = !Float.isNaN(t);

        if (!shouldShowCells()) {
            have = false;
        }

        if (have) {
            parentViews.setTextViewText(R.id.t, formatTemperature(t));
            if (style.textColor != null) parentViews.setTextColor(R.id.t, (style.textColor));
            parentViews.setViewVisibility(R.id.t, View.VISIBLE);
        } else {
            parentViews.setViewVisibility(R.id.t, View.INVISIBLE);
        }
    }

    private boolean shouldShowCells() {
        // && binds tighter than ||: cells show when the banner is off, or when there is a live
        // current cell and the full version flag is set.
        return !bannerEnabled || hasCurrentTime && fullVersion;
    }

    /**
     * Past cells other than cell 0 get an empty label and collapse with GONE; the current cell
     * shows a filled dot in the accent colour.
     */
    private void setCellTime(RemoteViews parentViews, int position) {
        float localHour;
        localHour = indexToHour(position);
        String timeText = formatTime(localHour);
        if (position < currentIndex && position > 0) {
            timeText = "";
        }
        Integer color = null;
        if (style.textColor != null) {
            color = (style.textColor);
        }
        if (position == currentIndex) {
            timeText = "\u25CF";
            color = (style.accentColor);
        }

        parentViews.setViewVisibility(R.id.time, "".equals(timeText) ? View.GONE : View.VISIBLE);
        parentViews.setTextViewText(R.id.time, timeText);
        if (color != null) {
            int a = 128;
            if (style.translucent) {
                float alpha = style.backgroundAlpha;
                if (alpha <= 0.4f) {
                    // For example, background alpha 0.3 gives round(255*0.7) = 179, and alpha 0.05
                    // is capped at 0.9, giving 230.
                    a = Math.round(255 * (Math.min(1f - style.backgroundAlpha, 0.9f)));
                }
            }

            // Replaces the colour's alpha byte with a and keeps its RGB.
            a = a << 24 | (color & 0xFFFFFF);
            parentViews.setTextColor(R.id.time, a);
        }
    }

    /**
     * For each cell, sets the base date's hour to the cell hour and removes the zone offset. For
     * the 24:00 cell, a lenient Calendar rolls hour 24 to midnight of the next day. Past cells
     * with no match fall back to findWeatherAt and then to current weather; future cells may stay
     * null.
     */
    private void fillWeather() {
        Date start = baseDate;
        float timezone = moment.getTimeZone();
        Calendar c = Calendar.getInstance();
        c.setTime(start);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.MILLISECOND, 0);

        for (int i = 0; i < cells.length; i++) {
            c.set(Calendar.HOUR_OF_DAY, (int) cells[i].hour);
            Date date = c.getTime();
            date = DateUtils.removeHourOffset(date, timezone);
            Location loc = location;
            Weather w;
            if (i == currentIndex) {
                w = loc.weather.current.weather;
            } else {
                ForecastWeather forecast = loc.weather.forecast;
                w = SkyPalette.findWeather(forecast, date);

                if (w == null && i < currentIndex) {
                    w = findWeatherAt(forecast, date);
                    if (w == null) {
                        w = loc.weather.current.weather;
                    }
                }
            }

            cells[i].weather = w;
        }
    }

    /**
     * Replaces any earlier background child so that only one stays in the holder.
     */
    private void setCellBackground(RemoteViews parentViews, TimeCell cell, int cellIndex, int currentIndex) {
        RemoteViews childViews = createBackgroundViews(cellIndex, currentIndex);

        parentViews.removeAllViews(R.id.background_holder);
        parentViews.addView(R.id.background_holder, childViews);
    }

    /**
     * Tries the forecast lookup first, then scans points in list order and returns the point that
     * contains date, with both ends inclusive. At the first point starting after date, it returns
     * the nearer of that point and the previous one, and ties go to the previous point. For
     * example, a point ending 09:00, the next starting 12:00 and date 10:00 give gaps of 1 h and 2
     * h, so the earlier point is returned. A date before every point gets the first point; one
     * after every point gets null.
     */
    private Weather findWeatherAt(ForecastWeather forecast, Date date) {
        ArrayList<WeatherPoint> pointList = forecast.forecastPoints;

        Weather w = forecast.findWeatherForGmt(date);
        if (w != null) return w;

        WeatherPoint lastPoint = null;
        for (int i = 0; i < pointList.size(); i++) {
            WeatherPoint point = pointList.get(i);

            if ((date.equals(point.getStart()) || date.after(point.getStart())) && (date.equals(point.getEnd()) || date.before(point.getEnd()))) {
                return point.getWeather();
            }

            if (date.before(point.getStart())) {
                if (lastPoint == null) return point.getWeather();
                long lastDelta = date.getTime() - lastPoint.getEnd().getTime();
                long delta = point.getStart().getTime() - date.getTime();
                if (lastDelta <= delta) {
                    return lastPoint.getWeather();
                } else {
                    return point.getWeather();
                }
            }

            lastPoint = point;
        }


        return w;
    }


    /**
     * Stacks a foreground layer of gradients on the sky layer, so that colour changes between
     * neighbouring cells blend.
     */
    protected RemoteViews createBackgroundViews(int cellIndex, int currentIndex) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.forecast_notification_time_cell_background);

        CellBackground sky = makeBackgroundSpec(cellIndex, currentIndex);
        CellBackground foreground = makeForegroundSpec(cellIndex, currentIndex);

        applyLeftRightBackground(views, sky);
        if (foreground != null) {
            applyLeftRightForeground(views, foreground);
        }

        return views;
    }

    private static void applyLeftRightBackground(RemoteViews views, CellBackground sky) {
        views.setImageViewResource(R.id.left_background, sky.leftDrawable);
        RemoteViewsColorizer.setColorFilter(views, R.id.left_background, sky.leftColor);
        views.setImageViewResource(R.id.right_background, sky.rightDrawable);
        RemoteViewsColorizer.setColorFilter(views, R.id.right_background, sky.rightColor);
    }

    private static void applyLeftRightForeground(RemoteViews views, CellBackground foreground) {
        views.setImageViewResource(R.id.left_foreground, foreground.leftDrawable);
        RemoteViewsColorizer.setColorFilter(views, R.id.left_foreground, foreground.leftColor);
        views.setImageViewResource(R.id.right_foreground, foreground.rightDrawable);
        RemoteViewsColorizer.setColorFilter(views, R.id.right_foreground, foreground.rightColor);
    }

    private int getCellColor(int position) {
        // Night is checked per cell, so the colour changes where the sun crosses the horizon.
        Weather w = cells[position].weather;
        // Missing weather falls back to SkyPalette.PARTLY_CLOUDY.
        int type = w == null ? SkyPalette.PARTLY_CLOUDY : SkyPalette.getSkyType(w);
        boolean night = isNightCell(position);
        return SkyPalette.getSkyColor(type, night);

    }

    /**
     * The right half takes the cell's own colour; cells before the current one take the current
     * cell's colour. The left half takes the previous cell's colour, with cell 0 using itself and
     * the current cell and earlier cells using the current cell.
     */
    private CellBackground makeBackgroundSpec(int cellIndex, int currentIndex) {
        boolean afterCurrent = cellIndex < currentIndex;

        boolean isFirst = cellIndex == 0;
        boolean isCurrent = cellIndex == currentIndex;

        int rightColor = getCellColor(afterCurrent ? currentIndex : cellIndex);
        int leftCell = afterCurrent || isCurrent ? currentIndex : isFirst ? 0 : cellIndex - 1;
        int leftColor = getCellColor(leftCell);

        CellBackground result = new CellBackground();
        if (leftColor == rightColor) {
            result.leftColor = rightColor;
            result.leftDrawable = R.drawable.sky_opaque;
        } else {
            result.leftDrawable = R.drawable.sky_opaque;
            result.leftColor = leftColor;
        }

        result.rightColor = rightColor;
        result.rightDrawable = R.drawable.sky_opaque;

        return result;
    }

    /**
     * Adds a left gradient in the cell's colour when the previous cell's colour differs, and a
     * right gradient in the next cell's colour when that differs; the last cell compares with
     * itself. Sides without a gradient keep the -1 defaults.
     */
    private CellBackground makeForegroundSpec(int cellIndex, int currentIndex) {
        boolean afterCurrent = cellIndex < currentIndex;
        boolean isFirst = cellIndex == 0;
        boolean isLast = cellIndex == cells.length - 1;
        boolean isCurrent = cellIndex == currentIndex;


        int rightColor = getCellColor(afterCurrent ? currentIndex : cellIndex);

        int leftCell = afterCurrent || isCurrent ? currentIndex : isFirst ? 0 :  cellIndex - 1;
        int leftColor = getCellColor(leftCell);

        int rightCell = isLast ? cells.length - 1 : afterCurrent ? currentIndex : cellIndex + 1;
        int lastColor = getCellColor(rightCell);

        CellBackground result = new CellBackground();
        if (leftColor != rightColor) {
            result.leftColor = rightColor;
            result.leftDrawable = R.drawable.sky_semi_transp_opaque_gradient;
        }
        if (lastColor != rightColor) {
            result.rightColor = lastColor;
            result.rightDrawable = R.drawable.sky_trasp_semi_transp_gradient;
        }

        return result;
    }

    /**
     * When translucent and the moment is not live, cells other than the current one move alpha 0.2
     * toward the middle, so 0.8 becomes 0.6 and 0.5 becomes 0.7. The now cell uses a fixed alpha
     * and colour. Alpha is truncated to 0..255, and the colour is forced opaque before it is used
     * as a filter.
     */
    protected void applyCellStyle(RemoteViews cellViews, int viewId, int position, boolean isNow) {
        if (style.translucent) {

            float alpha = style.backgroundAlpha;

            int color = style.backgroundColor;
            if (position != currentIndex && !moment.isLive()) {
                if (alpha > 0.6f) {
                    alpha -= 0.2f;
                } else {
                    alpha += 0.2f;
                }
            }

            if (isNow) {
                alpha = 0.80f;

                color = 0x117EB1;
            }

            cellViews.setInt(viewId, "setAlpha", (int) (alpha * 255));
            cellViews.setInt(viewId, "setColorFilter", 0xff000000 | color);

            // Rounded drawables are used only on the first and last cells, which sit at the row's
            // corners.
            if (style.roundedCorners && position == 0) {
                cellViews.setImageViewResource(viewId, R.drawable.widget_rect_background_left_bottom_rounded);
            } else
            if (style.roundedCorners && position == cells.length - 1) {
                cellViews.setImageViewResource(viewId, R.drawable.widget_rect_background_right_bottom_rounded);
            } else {
                cellViews.setImageViewResource(viewId, R.drawable.widget_rect_background);
            }
        } else {
            cellViews.setInt(R.id.day_container, "setBackgroundColor", (style.backgroundColor));
            RemoteViewsColorizer.setBackgroundColor(cellViews, R.id.cell_root, style.backgroundColor);
        }
    }

    /**
     * Appends a degree sign only when the unit system's own format lacks one.
     */
    private String formatTemperature(float temperature) {
        String result = ModelProvider.getInstance().formatValue("temperature", temperature, false);
        if (!ModelProvider.getInstance().getUnitSystem().hasDegreeSign()) {
            result += (char) 0x00B0;
        }
        return result;
    }

    public Context getContext() {
        return context;
    }

    /**
     * In 24-hour format, hour 24 shows as "24:00". In 12-hour format, whole hours show the hour
     * plus an AM/PM marker before noon and ":00" from noon on.
     */
    private String formatTime(float localHour) {
        TimeFormat format = AndroidHost.getInstance().getTimeFormat();
        Date d = scratchDate;
        DateUtils.addHours(d, localHour);
        String result = format.format(d, false, true);
        if (format.is24Hour()) {
            if (localHour == 24) result = "24:00";
        } else {
            int hours = d.getHours();
            if (d.getMinutes() == 0) {
                result = format.formatHour(d);
                if (hours < 12) {
                    result += " " + format.formatAmPm(d);
                } else {
                    result += ":00";
                }
            }
        }
        return result;
    }

    private int pickIconId(String dayTimeConditionId, boolean forceNight) {
        // A missing condition maps to -1, meaning no icon.
        if (dayTimeConditionId == null) return -1;
        return iconPicker.convertForDayTime(dayTimeConditionId, forceNight);
    }

    /**
     * Scales hours 0..25 onto 9 cells and truncates, so 21:00 gives 7 (7.56) and 22:30 gives 8
     * (8.1).
     */
    private int hourToIndex(float localHour) {
        return (int) (localHour / 25 * 9);
    }

    private float indexToHour(int index) {

        // Three hours per index: index 3 gives 9.0 and index 8 gives 24.0.
        return 24 * index / 8f;
    }

    /**
     * Makes nine fresh cells, each with its hour set by reset.
     */
    private void createCells() {
        cells = new TimeCell[9];
        for (int i = 0; i < 9; i++) {
            cells[i] = new TimeCell(i);
        }
    }

    public void setClickable(boolean doSet) {
        clickable = doSet;
    }

    public void setStyle(ForecastWidget.CellStyle style) {
        // Takes effect at the next updateViews.
        this.style = style;
    }

    public void setBannerEnabled(boolean enabled) {
        bannerEnabled = enabled;
    }

    /**
     * A value of -1 marks a side or colour that was not set.
     */
    private static class CellBackground {
        public int leftColor = -1;
        public int leftDrawable = -1;
        public int rightColor = -1;
        public int rightDrawable = -1;
    }

    /**
     * Per-cell state for one pass: fillWeather sets weather, setCellWeather sets iconId and
     * precipitation, and setupCell sets views.
     */
    private static class TimeCell {

        public Weather weather;

        public boolean precipitation;

        public RemoteViews views;
        int index = 0;
        public int iconId = -1;

        public float temperature = Float.NaN;

        float hour = 0;
        String text = "";

        public TimeCell(int cellIndex) {
            index = cellIndex;
            reset();
        }

        public void reset() {
            iconId = -1;
            // For example, index 5 gives 15.0 hours.
            hour = index * 24f / 8;
            temperature = Float.NaN;
            text = "";
        }

    }


}
