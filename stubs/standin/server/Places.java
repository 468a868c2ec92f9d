// Stand-in for the app's servers: the places of places.json and the location records built
// from them.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static standin.server.StandInServer.obj;

/**
 * The places the stand-in knows, in file order, with look-ups by id, by position and by the
 * start of the name.
 */
final class Places {
	static final String USA = "6252001";
	static final double EARTH_RADIUS_KM = 6371;

	/**
	 * One place of the data file.
	 */
	static final class Place {
		final JSONObject data;
		final String id;
		final String name;
		final double latitude;
		final double longitude;
		final double elevation;
		final ZoneId zone;

		Place(JSONObject data) {
			this.data = data;
			id = data.optString("id");
			name = data.optString("name");
			latitude = Double.parseDouble(text("latitude"));
			longitude = Double.parseDouble(text("longitude"));
			Object e = data.opt("elevation");
			elevation = e == null ? 0 : ((Number) e).doubleValue();
			zone = ZoneId.of(text("zone"));
		}

		String text(String key) {
			Object value = data.opt(key);
			return value == null ? null : String.valueOf(value);
		}

		/**
		 * Hours from GMT at the instant, from the place's zone, so daylight saving is in.
		 */
		double hoursFromGmt(Instant at) {
			return zone.getRules().getOffset(at).getTotalSeconds() / 3600.0;
		}

		/**
		 * The record of the world request, with its digest, for the instant.
		 */
		Map<String, Object> record(Instant at) {
			String countryId = text("countryId");
			String yrnoPath = (text("country") + "/" + text("region") + "/" + name).replace(' ', '_');
			JSONArray landscapes = data.optJSONArray("landscapes");
			Object landscape = null;
			if (landscapes != null) landscape = landscapes.optJSONObject(0).opt("shortId");
			Object station = null;
			if (data.opt("icao") != null) station = obj("id", text("icao"), "name", text("stationName"));
			Map<String, Object> record = obj(
					"id", id,
					"name", name,
					"icao", text("icao"),
					"path", countryId + "/" + id,
					"yrnoPath", yrnoPath,
					"latitude", text("latitude"),
					"longitude", text("longitude"),
					"timeZone", BigDecimal.valueOf(hoursFromGmt(at)).stripTrailingZeros().toPlainString(),
					"seasonMap", seasonMap(),
					"landscape", landscape,
					"landscapes", landscapes,
					"station", station);
			record.put("digest", digest(new JSONObject(record).toString()));
			return record;
		}

		/**
		 * The digest of the record at the instant, as the weather answers carry it.
		 */
		String recordDigest(Instant at) {
			return (String) record(at).get("digest");
		}

		/**
		 * Seasons by latitude: the tropics have only summer, polar places a long winter and a
		 * short summer, temperate places four seasons of about three months; the south has them
		 * half a year later.
		 */
		List<Object> seasonMap() {
			double abs = Math.abs(latitude);
			boolean south = latitude < 0;
			List<Object> list = new ArrayList<Object>();
			if (abs < 23.5) {
				list.add(season("summer", "01-01"));
			}
			else if (abs >= 66.5) {
				list.add(season("spring", south ? "11-01" : "05-01"));
				list.add(season("summer", south ? "12-15" : "06-15"));
				list.add(season("autumn", south ? "02-15" : "08-15"));
				list.add(season("winter", south ? "03-15" : "09-15"));
			}
			else {
				list.add(season("spring", south ? "09-01" : "03-01"));
				list.add(season("summer", south ? "12-01" : "06-01"));
				list.add(season("autumn", south ? "03-01" : "09-01"));
				list.add(season("winter", south ? "06-01" : "12-01"));
			}
			return list;
		}

		private static Map<String, Object> season(String id, String start) {
			return obj("season", id, "start", start);
		}

		String label() {
			return name + ", " + text("country");
		}
	}

	private final List<Place> myPlaces = new ArrayList<Place>();

	/**
	 * The places of places.json next to this class.
	 */
	static Places load() {
		InputStream in = Places.class.getResourceAsStream("places.json");
		if (in == null) throw new IllegalStateException("places.json is not on the classpath");
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1; ) bytes.write(buffer, 0, n);
			in.close();
			return new Places(new JSONArray(new String(bytes.toByteArray(), StandardCharsets.UTF_8)));
		}
		catch (IOException | JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	private Places(JSONArray list) {
		for (int i = 0; i < list.length(); i++) myPlaces.add(new Place(list.optJSONObject(i)));
	}

	List<Place> all() {
		return Collections.unmodifiableList(myPlaces);
	}

	/**
	 * The place of a geoname id, with or without the "gn:" prefix, or null.
	 */
	Place byId(String id) {
		if (id == null) return null;
		if (id.startsWith("gn:")) id = id.substring(3);
		for (Place p : myPlaces) {
			if (p.id.equals(id)) return p;
		}
		return null;
	}

	/**
	 * The place nearest to the position along the great circle.
	 */
	Place nearest(double latitude, double longitude) {
		Place best = null;
		double bestDistance = Double.MAX_VALUE;
		for (Place p : myPlaces) {
			double d = distance(latitude, longitude, p.latitude, p.longitude);
			if (d < bestDistance) {
				bestDistance = d;
				best = p;
			}
		}
		return best;
	}

	/**
	 * The places sorted by their distance to the position, at most max of them.
	 */
	List<Place> nearestFirst(final double latitude, final double longitude, int max) {
		List<Place> sorted = new ArrayList<Place>(myPlaces);
		sorted.sort(Comparator.comparingDouble(p -> distance(latitude, longitude, p.latitude, p.longitude)));
		return sorted.subList(0, Math.min(max, sorted.size()));
	}

	/**
	 * The caller's own place, "auto": there is no real geolocation here, so the place is picked
	 * from the client's cid parameter (or, without one, its address): the first 8 bytes of the
	 * SHA-256 of that text, modulo the count of places, index the file order. The same client
	 * always gets the same place.
	 */
	Place auto(String key) {
		byte[] hash = sha256(key == null ? "" : key);
		long n = 0;
		for (int i = 0; i < 8; i++) n = (n << 8) | (hash[i] & 0xff);
		return myPlaces.get((int) Math.floorMod(n, (long) myPlaces.size()));
	}

	/**
	 * Places whose name starts with the term, ignoring case, at most max of them, in file order.
	 */
	List<Place> startingWith(String term, int max) {
		List<Place> found = new ArrayList<Place>();
		String t = term.toLowerCase(Locale.ROOT);
		for (Place p : myPlaces) {
			if (found.size() >= max) break;
			if (p.name.toLowerCase(Locale.ROOT).startsWith(t)) found.add(p);
		}
		return found;
	}

	/**
	 * The angle between the two positions, in radians; times EARTH_RADIUS_KM gives kilometres.
	 */
	static double distance(double lat1, double lon1, double lat2, double lon2) {
		double f1 = Math.toRadians(lat1);
		double f2 = Math.toRadians(lat2);
		double df = f2 - f1;
		double dl = Math.toRadians(lon2 - lon1);
		double a = Math.sin(df / 2) * Math.sin(df / 2) + Math.cos(f1) * Math.cos(f2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	static String digest(String text) {
		byte[] hash = sha256(text);
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 10; i++) s.append(String.format("%02x", hash[i] & 0xff));
		return s.toString();
	}

	private static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		}
		catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
