package yo.widget.forecast;

import java.util.Date;

import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.weather.model.Clouds;
import yo.lib.model.weather.model.Weather;

/**
 * The sky colours of the time bar's cells: a sky type from the weather, then its colour by day
 * or by night.
 */
public class SkyPalette {
    /**
     * Sky types index DAY_COLORS and NIGHT_COLORS, so they must stay 0 to 3 in this order.
     */
    public static final int CLEAR = 0;
    public static final int PARTLY_CLOUDY = 1;
    public static final int CLOUDY = 2;
    public static final int PRECIPITATION = 3;

    /**
     * Opaque ARGB colours, one per sky type; both arrays need one entry for each type.
     */
    private static final int[] DAY_COLORS = {0xff4a9fe0, 0xff6fa7d6, 0xff8c9aa8, 0xff6b7580};
    private static final int[] NIGHT_COLORS = {0xff12305a, 0xff213a5c, 0xff3a4450, 0xff2e3339};

    /**
     * The forecast's weather at the GMT date, null outside the forecast.
     */
    public static Weather findWeather(ForecastWeather forecast, Date date) {
        return forecast.findWeatherForGmt(date);
    }

    /**
     * Precipitation or a thunderstorm first, then the clouds; without clouds, partly cloudy.
     */
    public static int getSkyType(Weather weather) {
        // Precipitation outranks clouds, so rain under a clear sky still gives PRECIPITATION.
        if (weather.sky.precipitation.have() || weather.sky.thunderstorm.have()) return PRECIPITATION;
        String clouds = weather.sky.clouds.getValue();
        if (Clouds.CLEAR.equals(clouds)) return CLEAR;
        if (Clouds.MOSTLY_CLOUDY.equals(clouds) || Clouds.OVERCAST.equals(clouds)) return CLOUDY;
        // Any other cloud value, or none at all, ends here.
        return PARTLY_CLOUDY;
    }

    public static int getSkyColor(int type, boolean night) {
        // A type outside 0 to 3 throws ArrayIndexOutOfBoundsException.
        return night ? NIGHT_COLORS[type] : DAY_COLORS[type];
    }
}
