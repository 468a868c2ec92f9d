// Stand-in for the app's servers: the weather they report, computed from the place and the time.
package standin.server;

import java.time.Instant;
import java.time.ZonedDateTime;
import java.util.Map;

import static standin.server.StandInServer.obj;
import static standin.server.StandInServer.value;

/**
 * A smooth, deterministic weather of a place: a seasonal mean temperature by latitude, hemisphere,
 * climate and elevation, a diurnal cycle that peaks at 15:00 local time, and variations (temperature,
 * clouds, rain, wind, pressure) from noise seeded by the place id, so the same place and time
 * always give the same weather.
 */
final class WeatherModel {
	private final Places.Place myPlace;
	private final long mySeed;

	WeatherModel(Places.Place place) {
		myPlace = place;
		mySeed = place.id.hashCode() * 0x9E3779B97F4A7C15L;
	}

	/**
	 * The weather fields of the node (temperature, feelsLike, dewPoint, humidity, pressure, wind,
	 * visibility, sky) at the instant.
	 */
	Map<String, Object> fields(Instant at) {
		double hours = at.getEpochSecond() / 3600.0;
		ZonedDateTime local = at.atZone(myPlace.zone);
		double localHour = local.getHour() + local.getMinute() / 60.0;
		double day = local.getDayOfYear() - 1 + localHour / 24;
		double abs = Math.abs(myPlace.latitude);
		boolean tropical = abs < 23.5;
		String climate = myPlace.text("climate");
		boolean maritime = "maritime".equals(climate);
		// a dry climate, or half of it in the dry belt of the subtropics around 27 degrees
		double dryness = "dry".equals(climate) ? 1 : 0.5 * Math.exp(-Math.pow((abs - 27) / 6, 2));
		double afternoon = Math.cos(2 * Math.PI * (localHour - 15) / 24);

		double cloud = 0.45 + 0.55 * smooth(2, hours / 12) + 0.2 * smooth(3, hours / 4) - 0.35 * dryness + (maritime ? 0.1 : 0);
		if (tropical) cloud += 0.25 * Math.max(0, Math.cos(2 * Math.PI * (localHour - 16) / 24));
		cloud = clamp(cloud, 0, 1);

		// the sea keeps high latitudes milder and the seasons closer, inland they are further apart
		double annualMean = 27 - 0.006 * abs * abs - 0.0065 * myPlace.elevation + (maritime ? 0.15 * Math.max(0, abs - 40) : 0);
		double amplitude = Math.min(14, 0.22 * abs) * (maritime ? 0.55 : "continental".equals(climate) ? 1.25 : 1);
		double seasonal = amplitude * Math.cos(2 * Math.PI * (day - 20) / 365.25) * (myPlace.latitude < 0 ? 1 : -1);
		double dailyMean = annualMean + seasonal + (3 + 0.06 * abs) * smooth(1, hours / 24);
		double range = (10 - 5 * cloud) * (tropical ? 0.8 : 1);
		double temperature = r1(dailyMean + range / 2 * afternoon);

		double wet = smooth(4, hours / 6);
		double rate = cloud > 0.75 && wet > 0 ? (cloud - 0.75) * 4 * wet * (tropical ? 12 : 5) : 0;
		rate = r1(rate);
		boolean falls = rate >= 0.1;
		boolean thunder = falls && rate >= 3 && temperature > 15;
		String mode = !falls ? "no" : temperature < 0 ? "snow" : thunder && knot(9, (long) Math.floor(hours)) > 0.6 ? "hail" : "rain";
		String intensity = !falls ? null : rate < 1 ? "light" : rate < 4 ? "regular" : "heavy";
		double probability = clamp((cloud - 0.5) * 2, 0, 1) * clamp(0.5 + wet, 0, 1);
		if (falls) probability = Math.max(probability, 0.7);
		probability = Math.round(probability * 20) / 20.0;
		double snowLevel = dailyMean < 0 ? Math.round(Math.min(0.6, -dailyMean * 0.03) * 100) / 100.0 : 0;

		double humidity = 0.5 + 0.3 * cloud - 0.25 * dryness - 0.12 * afternoon + (falls ? 0.15 : 0);
		humidity = Math.round(clamp(humidity, 0.15, 1) * 100) / 100.0;
		double dewPoint = Math.min(temperature, r1(dewPoint(temperature, humidity)));

		double windBase = 2 + 3 * Math.exp(-Math.pow((abs - 50) / 20, 2));
		double speed = r1(Math.max(0, windBase * (1 + 0.7 * smooth(5, hours / 8)) + (rate > 2 ? 3 : 0)));
		boolean calm = speed < 0.5;
		double prevailing = abs < 30 ? (myPlace.latitude < 0 ? 120 : 60) : abs < 60 ? 250 : 80;
		long direction = Math.floorMod(Math.round((prevailing + 90 * smooth(6, hours / 10)) / 10) * 10, 360L);

		double sea = seaPressure(hours);
		double trend = r1(sea - seaPressure(hours - 3));
		double station = r1(sea * Math.exp(-myPlace.elevation / 8434));

		Object visibility = "unlimited";
		if (falls) {
			boolean snow = "snow".equals(mode);
			visibility = "light".equals(intensity) ? (snow ? 4000 : 10000) : "regular".equals(intensity) ? (snow ? 1500 : 6000) : (snow ? 600 : 2500);
		}
		else if (humidity >= 0.97) visibility = 800;
		else if (humidity > 0.9) visibility = 8000;

		String clouds = cloud < 0.15 ? "clear" : cloud < 0.35 ? "fair" : cloud < 0.6 ? "partlyCloudy" : cloud < 0.85 ? "mostlyCloudy" : "overcast";
		return obj(
				"temperature", value(temperature),
				"feelsLike", value(r1(feelsLike(temperature, humidity, calm ? 0 : speed))),
				"dewPoint", value(dewPoint),
				"humidity", value(humidity),
				"pressure", obj("value", station, "sea", value(r1(sea)), "trend", value(trend)),
				"wind", obj(
						"speed", value(calm ? "calm" : (Object) speed),
						"gusts", calm ? null : value(r1(speed * 1.5 + 1)),
						"direction", value(calm ? "variable" : (Object) direction)),
				"visibility", value(visibility),
				"sky", obj(
						"clouds", value(clouds),
						"precipitation", obj(
								"mode", mode,
								"intensity", intensity,
								"amount", falls ? value(rate) : null,
								"probability", value(probability),
								"snow", obj("level", value(snowLevel))),
						"thunderstorm", value(thunder),
						"description", value(describe(clouds, mode, intensity, thunder))));
	}

	private double seaPressure(double hours) {
		return 1013 + 14 * smooth(7, hours / 30) - 6 * smooth(2, hours / 12);
	}

	static String describe(String clouds, String mode, String intensity, boolean thunder) {
		if (thunder) return "Thunderstorm";
		if ("hail".equals(mode)) return "Hail";
		if ("rain".equals(mode) || "snow".equals(mode)) {
			String what = "rain".equals(mode) ? "rain" : "snow";
			if ("light".equals(intensity)) return "Light " + what;
			if ("heavy".equals(intensity)) return "Heavy " + what;
			return "rain".equals(mode) ? "Rain" : "Snow";
		}
		if ("clear".equals(clouds)) return "Clear";
		if ("fair".equals(clouds)) return "Fair";
		if ("partlyCloudy".equals(clouds)) return "Partly cloudy";
		if ("mostlyCloudy".equals(clouds)) return "Mostly cloudy";
		return "Overcast";
	}

	/**
	 * Magnus formula: the dew point of air at temperature t (°C) with relative humidity rh (0–1).
	 */
	static double dewPoint(double t, double rh) {
		double gamma = Math.log(rh) + 17.62 * t / (243.12 + t);
		return 243.12 * gamma / (17.62 - gamma);
	}

	/**
	 * Wind chill at 10 °C and below, the apparent temperature with humidity at 27 °C and above,
	 * otherwise the temperature itself; wind in m/s.
	 */
	static double feelsLike(double t, double rh, double wind) {
		double kmh = wind * 3.6;
		if (t <= 10 && kmh > 4.8) {
			double v = Math.pow(kmh, 0.16);
			return Math.min(t, 13.12 + 0.6215 * t - 11.37 * v + 0.3965 * t * v);
		}
		if (t >= 27) {
			double vapour = rh * 6.105 * Math.exp(17.27 * t / (237.7 + t));
			return t + 0.33 * vapour - 0.7 * wind - 4;
		}
		return t;
	}

	/**
	 * Noise from -1 to 1 that runs smoothly through a value of knot() at each whole position.
	 */
	private double smooth(int seed, double position) {
		long i = (long) Math.floor(position);
		double f = position - i;
		double s = f * f * (3 - 2 * f);
		return knot(seed, i) * (1 - s) + knot(seed, i + 1) * s;
	}

	/**
	 * A value from -1 to 1 fixed by the place, the seed and the index (SplitMix64).
	 */
	private double knot(int seed, long index) {
		long z = mySeed + seed * 0xBF58476D1CE4E5B9L + index * 0x94D049BB133111EBL;
		z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
		z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
		z = z ^ (z >>> 31);
		return (z >>> 11) / (double) (1L << 53) * 2 - 1;
	}

	private static double clamp(double x, double min, double max) {
		return Math.max(min, Math.min(max, x));
	}

	private static double r1(double x) {
		return Math.round(x * 10) / 10.0;
	}
}
