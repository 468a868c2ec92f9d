// Test of the stand-in for the app's servers, reached through OkHttp and the JVM's proxy settings.
package standin.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Starts the stand-in on a free port, points the proxy properties at it as the app's start does,
 * and asks it what the app asks.
 */
public class StandInServerTest {
	private static final String[] PROPERTIES = {"http.proxyHost", "http.proxyPort", "http.nonProxyHosts"};
	private static final String SCRIPT = "http://test.weather.example/cgi-bin/index.pl?v=2&client=test&build=1&";
	private static final List<String> CLOUDS = Arrays.asList("clear", "fair", "partlyCloudy", "mostlyCloudy", "overcast");
	private static final List<String> MODES = Arrays.asList("no", "rain", "snow", "hail");

	private final Map<String, String> mySaved = new HashMap<String, String>();
	private StandInServer myServer;
	private OkHttpClient myClient;
	private Response myLast;

	@Before
	public void setUp() throws Exception {
		for (String name : PROPERTIES) mySaved.put(name, System.getProperty(name));
		myServer = StandInServer.start(0);
		StandInServer.useAsProxy(myServer.getPort());
		myClient = new OkHttpClient();
	}

	@After
	public void tearDown() {
		myServer.stop();
		for (String name : PROPERTIES) {
			if (mySaved.get(name) == null) System.clearProperty(name);
			else System.setProperty(name, mySaved.get(name));
		}
	}

	@Test
	public void proxyAndLocationRecords() throws Exception {
		List<Proxy> proxies = ProxySelector.getDefault().select(new URI("http://any.weather.example/"));
		assertEquals(InetSocketAddress.createUnresolved("127.0.0.1", myServer.getPort()), proxies.get(0).address());
		assertEquals(Proxy.NO_PROXY, ProxySelector.getDefault().select(new URI("http://127.0.0.1:1/")).get(0));

		JSONObject oxford = get(SCRIPT + "request=world&cid=c1&id=gn:2640729").getJSONObject("l");
		assertEquals("Oxford", oxford.getString("name"));
		assertEquals("2635167/2640729", oxford.getString("path"));
		assertEquals("United_Kingdom/England/Oxford", oxford.getString("yrnoPath"));
		assertTrue(Arrays.asList("0", "1").contains(oxford.getString("timeZone")));
		assertEquals(4, oxford.getJSONArray("seasonMap").length());
		assertEquals("EGTK", oxford.getJSONObject("station").getString("id"));
		assertFalse(oxford.getString("digest").isEmpty());
		assertEquals(1, get(SCRIPT + "request=world&id=1880252").getJSONObject("l").getJSONArray("seasonMap").length());

		assertEquals("2988507", get(SCRIPT + "request=world&lat=48.9&lon=2.2").getJSONObject("l").getString("id"));
		String auto = get(SCRIPT + "request=world&cid=abc&id=auto").getJSONObject("l").getString("id");
		assertEquals(auto, get(SCRIPT + "request=world&cid=abc&id=auto").getJSONObject("l").getString("id"));
		assertEquals("notFound", get(SCRIPT + "request=world&id=1").getJSONObject("error").getString("id"));
	}

	@Test
	public void currentAndForecast() throws Exception {
		JSONObject a = current("2640729");
		JSONObject b = current("2640729");
		if (!a.getJSONObject("weather").getJSONObject("updateTime").equals(b.getJSONObject("weather").getJSONObject("updateTime"))) {
			a = current("2640729");
		}
		assertEquals("max-age=1800", myLast.header("Cache-Control"));
		assertEquals(a.getJSONObject("weather").toString(), b.getJSONObject("weather").toString());
		JSONObject tokyo = current("1850147").getJSONObject("weather");
		assertNotEquals(a.getJSONObject("weather").getJSONObject("temperature").toString(), tokyo.getJSONObject("temperature").toString());
		JSONObject w = a.getJSONObject("weather");
		assertEquals("metar", w.getJSONObject("provider").getString("id"));
		assertEquals("EGTK", w.getJSONObject("station").getString("id"));
		assertTrue(a.getString("serverTime").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\dZ"));
		assertTrue(w.getJSONObject("updateTime").getString("value").matches(".*T\\d\\d:[03]0:00Z"));
		assertFalse(a.getJSONObject("location").getJSONObject("digest").getString("value").isEmpty());
		checkWeather(w);

		JSONObject forecast = get(SCRIPT + "request=forecast&location=5128581").getJSONObject("weather");
		assertEquals("max-age=10800", myLast.header("Cache-Control"));
		assertEquals("nws", forecast.getJSONObject("provider").getString("id"));
		JSONArray intervals = forecast.getJSONObject("intervals").getJSONArray("interval");
		assertEquals(48 + 32, intervals.length());
		for (int i = 0; i < intervals.length(); i++) {
			JSONObject interval = intervals.getJSONObject(i);
			checkWeather(interval);
			boolean last = i == intervals.length() - 1;
			assertEquals(last, interval.has("finish"));
			if (!last) continue;
			assertEquals(forecast.getJSONObject("intervals").getString("finish"), interval.getString("finish"));
		}
		// contiguous: every start is an hour, then 6 hours, after the one before
		long first = Instant.parse(intervals.getJSONObject(0).getString("start")).getEpochSecond();
		for (int i = 1; i < intervals.length(); i++) {
			long start = Instant.parse(intervals.getJSONObject(i).getString("start")).getEpochSecond();
			assertEquals(i <= 48 ? first + i * 3600L : first + (48 + (i - 48) * 6) * 3600L, start);
		}
		assertEquals("yrno", get(SCRIPT + "request=forecast&location=2640729").getJSONObject("weather").getJSONObject("provider").getString("id"));
		assertEquals("test", get(SCRIPT + "request=forecast&provider=test&location=2640729").getJSONObject("weather").getJSONObject("provider").getString("id"));

		assertEquals(404, call(SCRIPT + "request=current&location=1").code());
	}

	@Test
	public void suggestionsAndOtherPaths() throws Exception {
		Response response = call("http://test.weather.example/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=par&max_response_count=20&lang=en");
		JSONArray list = new JSONArray(response.body().string());
		assertEquals(1, list.length());
		assertEquals("2988507", list.getJSONObject(0).getString("geoname_id"));
		assertEquals("Paris, France", list.getJSONObject(0).getString("value"));
		assertEquals("[]", call("http://test.weather.example/cgi-bin/location_suggestion_search/index.pl/autocomplete?term=qqq&max_response_count=5").body().string());
		assertEquals(404, call("http://test.weather.example/other").code());
	}

	private JSONObject current(String id) throws Exception {
		return get(SCRIPT + "request=current&location=" + id);
	}

	private JSONObject get(String url) throws Exception {
		Response response = call(url);
		assertEquals(200, response.code());
		return new JSONObject(response.body().string());
	}

	private Response call(String url) throws Exception {
		myLast = myClient.newCall(new Request.Builder().url(url).build()).execute();
		return myLast;
	}

	private static void checkWeather(JSONObject w) throws Exception {
		double t = w.getJSONObject("temperature").getDouble("value");
		assertTrue(t > -60 && t < 60);
		assertTrue(w.getJSONObject("dewPoint").getDouble("value") <= t);
		assertNotNull(w.getJSONObject("feelsLike").get("value"));
		double humidity = w.getJSONObject("humidity").getDouble("value");
		assertTrue(humidity > 0 && humidity <= 1);
		double sea = w.getJSONObject("pressure").getJSONObject("sea").getDouble("value");
		assertTrue(sea > 950 && sea < 1070 && w.getJSONObject("pressure").getDouble("value") <= sea);
		Object speed = w.getJSONObject("wind").getJSONObject("speed").get("value");
		assertTrue("calm".equals(speed) || ((Number) speed).doubleValue() >= 0);
		Object direction = w.getJSONObject("wind").getJSONObject("direction").get("value");
		assertTrue("variable".equals(direction) || ((Number) direction).intValue() >= 0 && ((Number) direction).intValue() < 360);
		JSONObject sky = w.getJSONObject("sky");
		assertTrue(CLOUDS.contains(sky.getJSONObject("clouds").getString("value")));
		JSONObject p = sky.getJSONObject("precipitation");
		assertTrue(MODES.contains(p.getString("mode")));
		assertEquals("no".equals(p.getString("mode")), !p.has("intensity"));
		double probability = p.getJSONObject("probability").getDouble("value");
		assertTrue(probability >= 0 && probability <= 1);
		assertTrue(p.getJSONObject("snow").getJSONObject("level").getDouble("value") >= 0);
		assertFalse(sky.getJSONObject("description").getString("value").isEmpty());
	}
}
