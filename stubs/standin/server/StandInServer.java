// Stand-in for the app's servers: answers the app's location, weather and search requests on
// 127.0.0.1, reached as the HTTP proxy for the *.weather.example hosts.
package standin.server;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One HTTP server for the app's hosts. Requests come as a proxy gets them (the absolute URI on
 * the request line) or straight; they are routed on the URI's path:
 * /cgi-bin/index.pl?request=world|current|forecast|stations and
 * /cgi-bin/location_suggestion_search/index.pl/autocomplete; the landscape file host
 * (LandscapeFiles) on its own host name, the radar tile hosts (RadarTiles) on theirs. Every
 * answer is computed from the request, places.json and the time.
 */
public class StandInServer {
	public static final int DEFAULT_PORT = 8099;
	static final String DOMAIN = ".weather.example";
	private static final String SCRIPT = "/cgi-bin/index.pl";
	private static final String SUGGEST = "/cgi-bin/location_suggestion_search/index.pl/autocomplete";
	private static final int CURRENT_MAX_AGE = 1800;
	private static final int FORECAST_MAX_AGE = 10800;
	private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'").withZone(ZoneOffset.UTC);

	private final HttpServer myServer;
	private final Places myPlaces;
	private final LandscapeFiles myLandscapes;
	private final RadarTiles myRadarTiles = new RadarTiles();
	private volatile boolean myIsWeatherInService = true;

	private StandInServer(HttpServer server, Places places) {
		myServer = server;
		myPlaces = places;
		myLandscapes = new LandscapeFiles(places);
	}

	/**
	 * Starts the server on 127.0.0.1 at the port, 0 for any free one.
	 */
	public static StandInServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		final StandInServer standIn = new StandInServer(server, Places.load());
		server.createContext("/", standIn::handle);
		server.start();
		return standIn;
	}

	public int getPort() {
		return myServer.getAddress().getPort();
	}

	/**
	 * Takes the radar tile hosts out of service, each tile request refused, or puts them back.
	 */
	public void setRadarInService(boolean inService) {
		myRadarTiles.setInService(inService);
	}

	/**
	 * Takes the weather requests (current and forecast) out of service, each refused, or puts them
	 * back.
	 */
	public void setWeatherInService(boolean inService) {
		myIsWeatherInService = inService;
	}

	public void stop() {
		myServer.stop(0);
	}

	/**
	 * Makes the JVM's default ProxySelector, and so OkHttp, send plain http requests to the
	 * stand-in at the port. Loopback addresses stay direct: the JDK's default http.nonProxyHosts
	 * (localhost|127.*|[::1]|…) applies while the property is unset; a set one keeps its
	 * patterns, less those that would match the app's hosts, plus localhost and 127.*.
	 */
	public static void useAsProxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
		String nonProxy = System.getProperty("http.nonProxyHosts");
		if (nonProxy == null) return;
		StringBuilder kept = new StringBuilder("localhost|127.*|[::1]");
		for (String pattern : nonProxy.split("\\|")) {
			String p = pattern.trim();
			if (p.isEmpty() || globMatches(p, "server" + DOMAIN) || ("|" + kept + "|").contains("|" + p + "|")) continue;
			kept.append('|').append(p);
		}
		System.setProperty("http.nonProxyHosts", kept.toString());
	}

	private static boolean globMatches(String glob, String host) {
		StringBuilder regex = new StringBuilder();
		for (String part : glob.split("\\*", -1)) {
			if (regex.length() != 0 || glob.startsWith("*")) regex.append(".*");
			regex.append(Pattern.quote(part));
		}
		return Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE).matcher(host).matches();
	}

	/**
	 * Starts the server on the port of the first argument (8099 without one) and prints it.
	 */
	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0].trim()) : DEFAULT_PORT;
		StandInServer server = start(port);
		System.out.println("Stand-in server for *" + DOMAIN + " on 127.0.0.1:" + server.getPort()
				+ " (use it as the http proxy: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort() + ")");
		System.out.flush();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			URI uri = exchange.getRequestURI();
			String host = uri.getHost();
			if (host == null) host = exchange.getRequestHeaders().getFirst("Host");
			if (host != null) host = host.replaceFirst(":\\d+$", "").toLowerCase(Locale.ROOT);
			String path = uri.getPath() == null ? "" : uri.getPath();
			Map<String, String> query = parseQuery(uri.getRawQuery());
			if (LandscapeFiles.HOST.equals(host)) {
				myLandscapes.handle(exchange, path);
			}
			else if (RadarTiles.isHost(host)) {
				myRadarTiles.handle(exchange, host, path, query);
			}
			else if (!isOurHost(host)) {
				sendText(exchange, 404, "Not a host of the stand-in: " + host);
			}
			else if (path.equals(SCRIPT)) {
				String request = query.get("request");
				if ("world".equals(request)) world(exchange, query);
				else if ("current".equals(request) || "forecast".equals(request)) weather(exchange, request, query);
				else if ("stations".equals(request)) stations(exchange, query);
				else sendText(exchange, 400, "Unknown request: " + request);
			}
			else if (path.equals(SUGGEST)) {
				suggest(exchange, query);
			}
			else {
				sendText(exchange, 404, "Not found: " + path);
			}
		}
		catch (RuntimeException e) {
			sendText(exchange, 500, "Stand-in failed: " + e);
		}
		finally {
			exchange.close();
		}
	}

	/**
	 * Hosts ending in .weather.example, and the loopback address itself for requests sent
	 * straight, without the proxy.
	 */
	private static boolean isOurHost(String host) {
		return host == null || host.endsWith(DOMAIN) || host.equals("127.0.0.1") || host.equals("localhost");
	}

	private void world(HttpExchange exchange, Map<String, String> query) throws IOException {
		String id = query.get("id");
		Places.Place place;
		if ("auto".equals(id)) {
			String cid = query.get("cid");
			place = myPlaces.auto(cid != null && !cid.isEmpty() ? cid : exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		else if (id == null && query.containsKey("lat") && query.containsKey("lon")) {
			try {
				place = myPlaces.nearest(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")));
			}
			catch (NumberFormatException e) {
				place = null;
			}
		}
		else {
			place = myPlaces.byId(id);
		}
		Map<String, Object> answer;
		if (place == null) {
			String what = id != null ? "id " + id : "lat " + query.get("lat") + ", lon " + query.get("lon");
			answer = obj("error", obj("id", "notFound", "message", "No location for " + what));
		}
		else {
			answer = obj("l", place.record(Instant.now()));
		}
		sendJson(exchange, 200, new JSONObject(answer).toString(), null);
	}

	private void weather(HttpExchange exchange, String request, Map<String, String> query) throws IOException {
		if (!myIsWeatherInService) {
			sendText(exchange, 503, "Weather out of service");
			return;
		}
		Places.Place place = myPlaces.byId(query.get("location"));
		if (place == null) {
			sendText(exchange, 404, "Unknown location: " + query.get("location"));
			return;
		}
		Instant now = Instant.now();
		boolean current = "current".equals(request);
		String provider = query.get("provider");
		if (provider == null || provider.isEmpty()) {
			provider = current ? "metar" : Places.USA.equals(place.text("countryId")) ? "nws" : "yrno";
		}
		WeatherModel model = new WeatherModel(place);
		Map<String, Object> node = obj("provider", obj("id", provider));
		int maxAge;
		if (current) {
			maxAge = CURRENT_MAX_AGE;
			Instant observed = Instant.ofEpochSecond(Math.floorDiv(now.getEpochSecond(), 1800L) * 1800);
			Map<String, Object> station = station(place, query);
			String linkId = station != null ? (String) station.get("id") : place.id;
			node.put("link", obj("url", "http://" + provider + DOMAIN + "/" + linkId));
			node.put("updateTime", value(ISO.format(observed)));
			node.putAll(model.fields(observed));
			if (station != null) node.put("station", station);
		}
		else {
			maxAge = FORECAST_MAX_AGE;
			long hour = Math.floorDiv(now.getEpochSecond(), 3600L) * 3600;
			node.put("link", obj("url", "http://" + provider + DOMAIN + "/" + place.id));
			node.put("updateTime", value(ISO.format(Instant.ofEpochSecond(Math.floorDiv(hour, 6 * 3600L) * 6 * 3600))));
			node.put("intervals", forecast(model, hour));
		}
		Map<String, Object> answer = obj(
				"weather", node,
				"httpHeaders", obj("Cache-Control", "max-age=" + maxAge),
				"serverTime", current ? ISO.format(now) : null,
				"location", obj("digest", value(place.recordDigest(now))));
		sendJson(exchange, 200, new JSONObject(answer).toString(), "max-age=" + maxAge);
	}

	/**
	 * The station of the request (station, else icao), else the place's own; null without one.
	 */
	private static Map<String, Object> station(Places.Place place, Map<String, String> query) {
		String id = query.get("station");
		if (id == null || id.isEmpty()) id = query.get("icao");
		if (id == null || id.isEmpty()) id = place.text("icao");
		if (id == null) return null;
		String name = id.equalsIgnoreCase(place.text("icao")) ? place.text("stationName") : id;
		return obj("id", id, "name", name);
	}

	/**
	 * The airport stations of the places nearest to lat and lon, nearest first, at most 10:
	 * {"stations": [{id, name, type "metar", provider "metar", distance in km}]}.
	 */
	private void stations(HttpExchange exchange, Map<String, String> query) throws IOException {
		double latitude;
		double longitude;
		try {
			latitude = Double.parseDouble(query.get("lat"));
			longitude = Double.parseDouble(query.get("lon"));
		}
		catch (NumberFormatException | NullPointerException e) {
			sendJson(exchange, 200, new JSONObject(obj("error", obj("id", "badRequest", "message", "lat and lon are needed"))).toString(), null);
			return;
		}
		List<Object> list = new ArrayList<Object>();
		for (Places.Place p : myPlaces.nearestFirst(latitude, longitude, 10)) {
			if (p.text("icao") == null) continue;
			double km = Math.round(Places.distance(latitude, longitude, p.latitude, p.longitude) * Places.EARTH_RADIUS_KM * 10) / 10.0;
			list.add(obj("id", p.text("icao"), "name", p.text("stationName"), "type", "metar", "provider", "metar", "distance", km));
		}
		sendJson(exchange, 200, new JSONObject(obj("stations", list)).toString(), null);
	}

	/**
	 * Hourly intervals for 48 hours from the hour, then 6-hourly ones up to 10 days, each with
	 * the weather at its middle.
	 */
	private static Map<String, Object> forecast(WeatherModel model, long hour) {
		List<Object> intervals = new ArrayList<Object>();
		long end = hour + 240 * 3600L;
		for (long start = hour; start < end; ) {
			long finish = start + (start < hour + 48 * 3600L ? 3600L : 6 * 3600L);
			Map<String, Object> interval = obj("start", ISO.format(Instant.ofEpochSecond(start)));
			if (finish == end) interval.put("finish", ISO.format(Instant.ofEpochSecond(finish)));
			interval.putAll(model.fields(Instant.ofEpochSecond((start + finish) / 2)));
			intervals.add(interval);
			start = finish;
		}
		return obj("finish", ISO.format(Instant.ofEpochSecond(end)), "interval", intervals);
	}

	private void suggest(HttpExchange exchange, Map<String, String> query) throws IOException {
		String term = query.get("term");
		if (term == null) term = "";
		term = term.trim();
		int max = 20;
		int minLength = 1;
		try {
			if (query.containsKey("max_response_count")) max = Integer.parseInt(query.get("max_response_count"));
			if (query.containsKey("min_term_length")) minLength = Integer.parseInt(query.get("min_term_length"));
		}
		catch (NumberFormatException e) {
			// the defaults stay
		}
		List<Object> list = new ArrayList<Object>();
		if (term.length() >= Math.max(1, minLength)) {
			for (Places.Place p : myPlaces.startingWith(term, max)) {
				list.add(obj("geoname_id", p.id, "name", p.name, "value", p.label()));
			}
		}
		sendJson(exchange, 200, new JSONArray(list).toString(), null);
	}

	/**
	 * An ordered object from name, value pairs, which JSONObject writes; a null value leaves its
	 * name out.
	 */
	static Map<String, Object> obj(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (int i = 0; i < pairs.length; i += 2) {
			if (pairs[i + 1] != null) map.put((String) pairs[i], pairs[i + 1]);
		}
		return map;
	}

	/**
	 * {"value": value}, the way the weather node wraps its values.
	 */
	static Map<String, Object> value(Object value) {
		return obj("value", value);
	}

	static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (rawQuery == null) return map;
		for (String pair : rawQuery.split("&")) {
			if (pair.isEmpty()) continue;
			int i = pair.indexOf('=');
			map.put(decode(i == -1 ? pair : pair.substring(0, i)), i == -1 ? "" : decode(pair.substring(i + 1)));
		}
		return map;
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		}
		catch (UnsupportedEncodingException | IllegalArgumentException e) {
			return text;
		}
	}

	private static void sendJson(HttpExchange exchange, int status, String json, String cacheControl) throws IOException {
		if (cacheControl != null) exchange.getResponseHeaders().set("Cache-Control", cacheControl);
		send(exchange, status, "application/json; charset=utf-8", json);
	}

	private static void sendText(HttpExchange exchange, int status, String text) throws IOException {
		send(exchange, status, "text/plain; charset=utf-8", text + "\n");
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
