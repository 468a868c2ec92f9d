package yo.lib.ui.weather;

import yo.lib.model.weather.model.Precipitation;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.WeatherSky;

/**
 * Picks the icon for a weather in two steps: the weather's id ("thunderstorm", "snow", "hail",
 * "rain" or the clouds: "clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast"), then the
 * icon's index for that id by day or by night. The clear to mostly cloudy skies have a night
 * icon of their own.
 */
public class WeatherIconPicker {
	/**
	 * The order of IDS is the order of importance, and findIdIndex relies on it.
	 */
	private static final String[] IDS = {"clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast", "rain", "snow", "hail", "thunderstorm"};
	/**
	 * Index of each id's day icon; the ids with a night icon come first, each followed by it.
	 */
	private static final int[] DAY_INDICES = {0, 2, 4, 6, 8, 9, 10, 11, 12};
	/**
	 * The first four ids, clear to mostlyCloudy, have night icons; overcast is the first without
	 * one.
	 */
	private static final int NIGHT_ICON_COUNT = 4;

	/**
	 * null when the weather is missing, or neither precipitation nor clouds are known.
	 */
	public String pickWeatherId(Weather weather) {
		if (!weather.have) return null;
		WeatherSky sky = weather.sky;
		// A thunderstorm wins over any precipitation, and snow over hail.
		if (sky.thunderstorm.have()) return "thunderstorm";
		Precipitation precipitation = sky.precipitation;
		if (precipitation.have()) {
			if (precipitation.isSnow()) return "snow";
			if (precipitation.isHail()) return "hail";
			return "rain";
		}
		// one of the five cloud ids, or null
		return sky.clouds.getValue();
	}

	/**
	 * The icon's index for the id, WeatherIcon.UNSUPPORTED for an unknown id, -1 for null.
	 */
	public int convertForDayTime(String id, boolean night) {
		if (id == null) return -1;
		for (int i = 0; i < IDS.length; i++) {
			if (!IDS[i].equals(id)) continue;
			// partlyCloudy by night gives 4 + 1 = 5; rain by night stays at 9.
			return night && i < NIGHT_ICON_COUNT ? DAY_INDICES[i] + 1 : DAY_INDICES[i];
		}
		return WeatherIcon.UNSUPPORTED;
	}

	/**
	 * The index of the id that the icon of the index shows, in the order of IDS; -1 for none.
	 */
	static int findIdIndex(int iconIndex) {
		// DAY_INDICES must rise for this search: a night icon maps to its day id, as 3 maps to
		// fair.
		for (int i = IDS.length - 1; i >= 0; i--) {
			if (iconIndex >= DAY_INDICES[i]) return i;
		}
		return -1;
	}

	public int pickForDayTime(Weather weather, boolean night) {
		return convertForDayTime(pickWeatherId(weather), night);
	}
}
