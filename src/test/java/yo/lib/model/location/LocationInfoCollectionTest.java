/*
 * Checks how LocationInfoCollection turns a server JSON record into a LocationInfo, and how that
 * info keeps local edits. The first test reads a record and looks it up by both its gn: form and
 * its bare id. It then watches onChange to show that edits are held until apply. The second test
 * writes an info with local overrides to JSON and reads it back into a fresh LocationInfo, keeping
 * the server record apart from the overrides.
 */
package yo.lib.model.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.EventMessage;

@RunWith(RobolectricTestRunner.class)
public class LocationInfoCollectionTest {
	/**
	 * This is lenient JSON with single quotes, which org.json accepts; the first segment of path
	 * is read as the country id, and the landscape short id comes back as a full landscape
	 * address.
	 */
	private static final String PARIS = "{id: 'gn:2988507', name: 'Paris', icao: 'LFPG', path: '3017382/3012874/2988507',"
		+ " latitude: '48.85341', longitude: '2.3488', timeZone: '1', landscape: 'paris1',"
		+ " landscapes: [{shortId: 'paris1', name: 'Seine'}], station: {id: 'LFPG', name: 'Roissy'}}";

	@Test
	public void serverRecordBecomesOneSharedLocationInfo() throws Exception {
		// Sets up the Android host with the Robolectric application before the singleton is used;
		// Oxford is expected to be known before any record is read.
		AndroidHost.init(RuntimeEnvironment.getApplication());
		LocationInfoCollection collection = LocationInfoCollection.geti();
		assertEquals("Oxford", collection.get("2640729").getName());

		LocationInfo info = collection.readServerInfoFromJson(PARIS);
		assertEquals("2988507", info.getId());
		// The gn: prefix is stripped from the id, so both keys reach the same instance.
		assertSame(info, collection.get("gn:2988507"));
		assertSame(info, collection.get("2988507"));
		assertEquals("http://landscape.example/l/paris1", info.getLandscapeId());
		assertEquals(1f, info.getTimeZone(), 0);
		assertEquals("3017382", info.getCountryId());
		assertFalse(info.isUsa());
		assertEquals(2, info.getTrafficSide());
		assertEquals("LFPG", info.getResolvedIcao());
		assertTrue(collection.cloneCollectedIds().contains("2988507"));

		final List<Object> deltas = new ArrayList<Object>();
		info.onChange.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				deltas.add(((EventMessage)event).data);
			}
		});
		// Reading the same id again updates the existing instance in place, so the listener added
		// above stays attached.
		LocationInfo again = collection.readServerInfoFromJson(new JSONObject(PARIS.replace("'Paris'", "'Paris 1er'")));
		assertSame(info, again);
		assertEquals("Paris 1er", info.getName());
		// Two setName calls and two apply calls give one delta: edits gather until apply, and the
		// second apply has nothing pending.
		info.setName("Home");
		info.setName("Home town");
		info.apply();
		info.apply();
		assertEquals(1, deltas.size());
		assertTrue(((LocationInfoDelta)deltas.get(0)).all);
	}

	@Test
	public void localOverridesSurviveWriteAndRead() throws Exception {
		LocationInfo info = LocationInfoCollection.geti().readServerInfoFromJson(
			"{id: '1861060', name: 'Tokyo', path: '1861060/1850147', timeZone: '9', currentProviderId: 'metar'}");
		info.setName("Office");
		info.setIcao("RJTT");
		info.setForecastProviderId("owm");
		info.setIsAutoDetected(true);
		assertEquals(1, info.getTrafficSide());

		JSONObject json = new JSONObject();
		info.writeJson(json);
		LocationInfo read = new LocationInfo(null);
		assertTrue(read.readJson(json));
		assertEquals("Office", read.getName());
		assertEquals("RJTT", read.getResolvedIcao());
		assertEquals("owm", read.getProviderId("forecast"));
		// Only overrides are stored on the info itself; the current provider is still reachable
		// through getServerInfo.
		assertNull(read.getProviderId("current"));
		assertEquals("metar", read.getServerInfo().getProviderId("current"));
		assertTrue(read.isAutoDetected());
		assertEquals(9f, read.getTimeZone(), 0);

		// readJson returns false when the JSON carries no server record.
		assertFalse(new LocationInfo(null).readJson(new JSONObject("{name: 'no server record'}")));
	}
}
