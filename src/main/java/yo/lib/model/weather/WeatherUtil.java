/*
 * Static helpers that turn a Weather model into the short localized strings shown to the user:
 * temperature, feels-like, sky description, wind speed and direction, update age, dew point,
 * humidity, visibility, pressure and forecast credit. Most formatters first check the weather's
 * have flag, the field's error and often expiry, and fall back to "?" (or an empty string for wind
 * direction). Numbers go through the shared ModelProvider, so the active unit system decides the
 * converted value and its unit. Labels and compass words go through RsLocale, so the result
 * follows the current language.
 */
package yo.lib.model.weather;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.locale.RsLocale;
import rs.lib.net.InternetAccess;
import rs.lib.time.DateUtils;
import rs.lib.unit.ModelProvider;
import rs.lib.unit.UnitFormatter;
import rs.lib.util.ObjectUtils;

import yo.lib.model.weather.model.Pressure;
import yo.lib.model.weather.model.SkyDescription;
import yo.lib.model.weather.model.Visibility;
import yo.lib.model.weather.model.Weather;
import yo.lib.model.weather.model.Wind;
import yo.lib.model.yodata.YoNumber;

public class WeatherUtil {
	/**
	 * Buckets a precipitation rate: NaN and 0 give null, up to 1 is light, up to 4 is regular,
	 * above 4 is heavy. A negative rate is logged and treated as 0, so it also gives null. For
	 * example 2.5 passes the first bound and returns "regular".
	 */
	public static String mapRainRateToIntensity(Float rate) {
		if (Float.isNaN(rate)) return null;
		if (rate < 0) {
			Log2.error("rate < 0");
			rate = 0f;
		}

		if (rate == 0) return null;
		if (rate <= 1) return "light";
		if (rate <= 4) return "regular";
		return "heavy";
	}

	/**
	 * Snow shares the rain thresholds exactly.
	 */
	public static String mapSnowRateToIntensity(Float rate) {
		return mapRainRateToIntensity(rate);
	}

    public static String formatTemperature(Weather w, boolean scalable) {
		return formatTemperature(w, scalable, false);
	}

	public static String formatTemperature(Weather w, boolean scalable, boolean forceSymbol) {
		return formatTemperature(w, w.temperature, scalable, forceSymbol);
	}

    public static String formatTemperature(Weather w, YoNumber t, boolean scalable, boolean forceSymbol) {
		t.getValue();
		// An expired value is still shown while internet access is locked
		return !w.have || (w.isExpired() && !InternetAccess.isLocked()) || t.error != null
                ? "?"
				: formatTemperature(t.getValue(), scalable, forceSymbol);
	}

    public static String formatTemperature(float value, boolean scalable, boolean forceSymbol) {
		// The degree sign appears when forced, when the unit system keeps it, or when the value is
		// exactly 0, even if the unit system omits it elsewhere.
		String string = (forceSymbol
				|| !ModelProvider.getInstance().getUnitSystem().isDegreeSignOmitted()
				|| value == 0)
                ? "°"
				: "";
		// When scalable, the full unit symbol replaces the degree sign, so the degree-sign choice
		// above has no effect.
		String suffix = !scalable
				? string
				: UnitFormatter.formatUnit(ModelProvider.getInstance().getUnitSystem().getUnit("temperature"));
		return ModelProvider.getInstance().formatValue("temperature", value, false) + suffix;
	}

    public static String formatFeelsLike(Weather weather) {
		String content = RsLocale.translate("Feels like") + " ";
		YoNumber temperature = weather.feelsLikeTemperature;
		// Unlike formatTemperature, expiry is not checked here, so an expired feels-like value is
		// still shown.
		if (temperature.error != null || !weather.have) {
			return content + "?";
		}

		String value = ModelProvider.getInstance().formatValue("temperature", temperature.getValue(), false) + "°";
		content += value;

		return content;
	}

    public static String formatDescription(Weather w) {
        SkyDescription sd = w.sky.description;
		// A description marked no-translate is shown as-is; any other is looked up through
		// SkyDescriptionLocale.
		return sd.error == null && w.have
                ? sd.isNoTranslate() ? sd.getValue() : SkyDescriptionLocale.get(sd.getValue())
				: RsLocale.translate("Description") + " ?";
	}

    public static String formatWindSpeed(Weather w) {
		Wind wind = w.wind;
		float speed = wind.speed.getValue();
		if (!w.have || w.isExpired() || wind.error != null) {
			return "?";
		}
		// A calm wind shows the word "Calm" with no number or unit.
		if (wind.speed.calm) {
			return RsLocale.translate("Calm");
		}
		String text = ModelProvider.getInstance().formatValue("wind_speed", Math.abs(speed), false);
		float gustsSpeed = wind.gustsSpeed.getValue();
		// Gusts are appended only when they are known and differ from the speed by more than 0.01,
		// and only if the formatted text also differs. For example speed 5 with gusts 8 gives
		// "5-8" plus the unit, while values that round to the same text give a single number.
		if (!Float.isNaN(gustsSpeed) && Math.abs(Math.abs(speed) - Math.abs(gustsSpeed)) > 0.01) {
			String gustsText = ModelProvider.getInstance().formatValue("wind_speed", Math.abs(gustsSpeed), false);
			if (!gustsText.equals(text)) {
				text = text + "-" + gustsText;
			}
		}
		return text
                + " "
                + UnitFormatter.formatUnit(ModelProvider.getInstance().getUnitSystem().getUnit("wind_speed"));
	}

    public static String formatWindDirection(Weather w) {
		Wind wind = w.wind;
		return !w.have || w.isExpired() || wind.error != null
                ? ""
				: wind.direction.variable
                ? RsLocale.translate("Variable")
				: formatWindDirection(wind.direction.getValue(), true, false);
	}

    /**
     * Maps an angle in degrees to compass text using sectors 22.5° wide centred on each point.
     * Without decoration the in-between points merge into their neighbours, giving 8 directions;
     * with it there are 16. For example 30° gives north+north+east when decorated and north+east
     * otherwise. Compact mode keeps one letter per word and uses no separator.
     */
    public static String formatWindDirection(float angle, boolean compact, boolean decorated) {
		if (Float.isNaN(angle)) {
			return "";
		}
		String language = RsLocale.getLanguageCode(RsLocale.getLanguage());
		String t;

		String north = RsLocale.translate("North");
		if (compact) {
			// Compact letters are usually the first character of the translated word; Polish and
			// Ukrainian (and Hungarian for west) use fixed abbreviations instead.
			north = north.substring(0, 1);
			if ("pl".equals(language)) {
				north = "N";
			} else if ("uk".equals(language)) {
				north = "Пн";
			}
		}

		String south = RsLocale.translate("South");
		if (compact) {
			south = south.substring(0, 1);
			if ("pl".equals(language)) {
				south = "S";
			} else if ("uk".equals(language)) {
				south = "Пд";
			}
		}

		String west = RsLocale.translate("West");
		if (compact) {
			west = west.substring(0, 1);
			if ("pl".equals(language)) {
				west = "W";
			} else if ("hu".equals(language)) {
				west = "NY";
			}
		}

		String east = RsLocale.translate("East");
		if (compact) {
			if ("pl".equals(language)) {
				east = "E";
			}
			east = east.substring(0, 1);
		}

		// North wraps around 0°, so it is tested before the ascending chain; any negative angle
		// also lands here.
		if (angle < 11.25f || angle > 348.75f) {
			t = north;
		} else {
			String separator = "-";
			if (compact) {
				separator = "";
			}
			if (decorated && angle < 33.75f) {
				t = north + separator + north + separator + east;
			} else if (angle < 56.25f) {
				t = north + separator + east;
			} else if (decorated && angle < 78.75f) {
				t = east + separator + north + separator + east;
			} else if (angle < 101.25f) {
				t = east;
			} else if (decorated && angle < 123.75f) {
				t = east + separator + south + separator + east;
			} else if (angle < 146.25f) {
				t = south + separator + east;
			} else if (decorated && angle < 168.75f) {
				t = south + separator + south + separator + east;
			} else if (angle < 191.25f) {
				t = south;
			} else if (decorated && angle < 213.75f) {
				t = south + separator + south + separator + west;
			} else if (angle < 236.25f) {
				t = south + separator + west;
			} else if (decorated && angle < 258.75f) {
				t = west + separator + south + separator + west;
			} else if (angle < 281.25f) {
				t = west;
			} else if (decorated && angle < 303.75f) {
				t = west + separator + north + separator + west;
			} else if (angle < 326.25f) {
				t = north + separator + west;
			} else if (decorated && angle < 348.75f) {
				t = north + separator + north + separator + west;
			} else if (angle < 371.25f) {
				t = north;
			} else {
				Log2.error("WindArrow, text not found for direction");
				return "";
			}
		}

		return t;
	}

    public static String formatUpdateTime(Weather weather) {
		String name = weather.getSource();
		// The age is only shown for a known source
		boolean isKnownSource = true;
		String defaultSuffix;
		// Both "forecast" and any unrecognised source use the same "Forecast issued" label, but
		// only recognised sources get a real age.
		if (ObjectUtils.equal(name, "current")) {
			defaultSuffix = RsLocale.translate("Observed");
		} else if (ObjectUtils.equal(name, "forecast")) {
			defaultSuffix = RsLocale.translate("Forecast issued");
		} else {
			defaultSuffix = RsLocale.translate("Forecast issued");
			isKnownSource = false;
		}

		long weatherAgeSec = getWeatherAgeSec(weather);
		return defaultSuffix + " " + ((isKnownSource && weatherAgeSec != -1) ? DateUtils.formatAgo(weatherAgeSec) : "?");
    }

    public static String formatDewPoint(Weather weather) {
        YoNumber number = weather.dewPoint;
		return RsLocale.translate("Dew point") + " " + (number.error == null && weather.have && !weather.isExpired()
                ? ModelProvider.getInstance().formatValue("temperature", number.getValue(), false) + "°"
				: "?");
	}

	// Returns -1 when the update time is unknown
	public static long getWeatherAgeSec(Weather weather) {
		Date updateTime = weather.updateTime.value;
		if (updateTime == null) return -1;
		// Milliseconds are divided by 1000 and floored, so an update 90.5 s ago gives 90. An
		// update time in the future is reported as age 0.
		long ageSec = (long)Math.floor((DateUtils.getNow().getTime() - updateTime.getTime()) / 1000f);
		if (ageSec < 0) return 0;
		return ageSec;
	}

    public static String formatHumidity(Weather weather) {
		// Humidity is stored as a fraction, so 0.456 is rounded to "46%".
		return RsLocale.translate("Humidity") + " " + (weather.humidity.error == null && weather.have
                ? Math.round(weather.humidity.getValue() * 100) + "%"
				: "?");
	}

    public static String formatVisibility(Weather weather) {
		Visibility visibility = weather.visibility.raw;
		String text = RsLocale.translate("Visibility");
		String value;

		if (visibility.error == null && weather.have) {
			// Unlimited visibility shows a word instead of a distance.
			if (visibility.isUnlimited()) {
				value = RsLocale.translate("Unlimited");
			} else  {
				float distance = visibility.getDistance();
				value = ModelProvider.getInstance().formatValue("distance", distance, true);
			}
		} else {
			value = "?";
		}

		return text + " " + value;
	}

	public static String formatPressureValue(Weather weather) {
		Pressure pressure = weather.pressure;
		float value = pressure.getValue();
		// When the unit system asks for sea-level pressure, the sea-level value replaces the
		// station value from getValue().
		if (ObjectUtils.equal(ModelProvider.getInstance().getUnitSystem().getPressureLevel(), "sea")) {
			value = pressure.valueSea;
		}

		String deflt = "pressure";
		String result = ModelProvider.getInstance().formatValue(deflt, value, true);
		return result;
	}

	public static String formatForecastProvider(String provider) {

		String forecastFrom = "";
		// Each known provider key maps to a display name inside a localized "Forecast from"
		// phrase; any other key, including null, returns an empty string.
		if ("yrno".equals(provider)) {
			forecastFrom = RsLocale.format("Forecast from {0}", new String[]{"MET Norway"});
		}
		if ("nws".equals(provider)) {
			forecastFrom = RsLocale.format("Forecast from {0}", new String[]{"NWS"});
		}
		if ("owm".equals(provider)) {
			forecastFrom = RsLocale.format("Forecast from {0}", new String[]{"OWM"});
		}
		if ("foreca".equals(provider)) {
			forecastFrom = RsLocale.format("Forecast from {0}", new String[]{"Foreca"});
		}

		return forecastFrom;
	}
}
