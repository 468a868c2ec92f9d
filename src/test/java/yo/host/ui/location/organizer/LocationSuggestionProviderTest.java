/*
 * Queries LocationSuggestionProvider the way the system search box does, through a suggest-query
 * URI, and reads the rows of the cursor it returns. HTTP goes through a StandInServer set as
 * proxy, and the location server's URL is set on the YoServer instance. tearDown stops the server,
 * clears both proxy properties and unlocks InternetAccess, so no test leaves that state behind.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.database.Cursor;
import android.net.Uri;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.net.InternetAccess;

import standin.server.StandInServer;
import yo.lib.model.server.YoServer;

/**
 * The search suggestions as the system's search box asks for them, answered from the server.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationSuggestionProviderTest {
	private static final String AUTHORITY = "yo.app.locationsuggestion";
	private StandInServer myServer;
	private LocationSuggestionProvider myProvider;

	@Before
	public void setUp() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		// Started with port 0; the port actually in use is read back with getPort for the proxy
		// setting.
		myServer = StandInServer.start(0);
		StandInServer.useAsProxy(myServer.getPort());
		// The location server URL is set on the instance that instantiate returns, so location
		// searches go to that host through the proxy.
		YoServer.instantiate("http://test.weather.example").locationServerUrl = "http://location.weather.example";
		myProvider = Robolectric.setupContentProvider(LocationSuggestionProvider.class, AUTHORITY);
	}

	@After
	public void tearDown() {
		// Unlocking here covers a test that fails after locking access.
		InternetAccess.setLocked(false);
		myServer.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void aTypedNameGivesThePlacesStartingWithIt() throws Exception {
		Cursor cursor = query("Lon");
		assertTrue(cursor.moveToFirst());
		assertEquals("2643743", text(cursor, "_id"));
		assertEquals("London", text(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
		assertEquals("United Kingdom", text(cursor, SearchManager.SUGGEST_COLUMN_TEXT_2));
		JSONObject data = new JSONObject(text(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA));
		assertEquals("2643743", data.getString("geoname_id"));
		assertEquals(1, cursor.getCount());
	}

	@Test
	public void shortUnknownAndOfflineQueriesAreAnsweredTheCodesWay() {
		// Two Latin letters give an empty cursor, while a single Han character is still sent and
		// answered. The shortest query that gets sent therefore depends on the script.
		assertEquals("two latin letters are not sent", 0, query("lo").getCount());
		Cursor han = query("\u6771");
		assertTrue("one Han character is sent", han.moveToFirst());
		assertEquals("Nothing was found for \"\u6771\"", text(han, SearchManager.SUGGEST_COLUMN_TEXT_1));

		Cursor cursor = query("xyzzy");
		assertTrue(cursor.moveToFirst());
		// A miss is a single row with _id 0, a not-found text and error as its intent data, so it
		// is not a place.
		assertEquals("0", text(cursor, "_id"));
		assertEquals("Nothing was found for \"xyzzy\"", text(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
		assertEquals("error", text(cursor, SearchManager.SUGGEST_COLUMN_INTENT_DATA));

		// With access locked, the only row explains that the network is unavailable.
		InternetAccess.setLocked(true);
		cursor = query("Paris");
		assertTrue(cursor.moveToFirst());
		assertEquals("Network not available", text(cursor, SearchManager.SUGGEST_COLUMN_TEXT_1));
	}

	private Cursor query(String text) {
		// Uri.encode escapes the text, so quotes and non-Latin characters travel as one path
		// segment after the suggest-query path.
		Uri uri = Uri.parse("content://" + AUTHORITY + "/" + SearchManager.SUGGEST_URI_PATH_QUERY + "/" + Uri.encode(text));
		return myProvider.query(uri, null, null, null, null);
	}

	private static String text(Cursor cursor, String column) {
		// getColumnIndexOrThrow makes a missing column fail the test instead of returning -1.
		return cursor.getString(cursor.getColumnIndexOrThrow(column));
	}
}
