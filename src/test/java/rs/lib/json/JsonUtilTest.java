/*
 * Exercises JsonUtil's slash-separated paths, a round trip through a temporary file, lenient
 * number reading and loading JSON from an asset. setUp initialises AndroidHost with the
 * Robolectric application before each test.
 */
package rs.lib.json;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import rs.lib.AndroidHost;

@RunWith(RobolectricTestRunner.class)
public class JsonUtilTest {
	@Before
	public void setUp() {
		AndroidHost.init(RuntimeEnvironment.getApplication());
	}

	@Test
	public void pathIsCreatedReadWrittenAndRemoved() throws Exception {
		JSONObject root = new JSONObject();
		// With true, every missing object along a/b/c is created, so the nested chain exists
		// afterwards.
		JSONObject c = JsonUtil.getJSONObject(root, "a/b/c", true);
		c.put("n", "12");
		// The value is stored as the string "12", and getInt still returns the number 12.
		assertEquals(12, JsonUtil.getInt(root.getJSONObject("a").getJSONObject("b").getJSONObject("c"), "n"));
		assertEquals(c, JsonUtil.getValue(root, "a/b/c"));
		// A path through a missing key gives null rather than throwing.
		assertNull(JsonUtil.getValue(root, "a/x/c"));

		File file = File.createTempFile("json", ".js");
		JsonUtil.writeToFile(file, root);
		JSONObject read = JsonUtil.readFromStream(new FileInputStream(file));
		assertEquals("12", ((JSONObject)JsonUtil.getValue(read, "a/b/c")).getString("n"));

		// Only the last segment is removed, and its parent a/b remains an object.
		JsonUtil.removePath(read, "a/b/c");
		assertNull(JsonUtil.getValue(read, "a/b/c"));
		assertTrue(JsonUtil.getValue(read, "a/b") instanceof JSONObject);
	}

	@Test
	public void numbersAreParsedFromTextAndBadOnesGiveTheDefault() throws Exception {
		JSONObject o = new JSONObject("{\"f\":\"2.5\",\"i\":12.5,\"bad\":\"x\"}");
		assertEquals(2.5f, JsonUtil.getFloat(o, "f", 0), 0);
		// A fractional 12.5 yields the default 7, not a truncated 12.
		assertEquals(7, JsonUtil.getInt(o, "i", 7));
		// A non-numeric string gives NaN, not the default 0.
		assertTrue(Float.isNaN(JsonUtil.getFloat(o, "bad", 0)));
		assertEquals(3f, JsonUtil.getFloat(o, "missing", 3f), 0);
		// Reading a missing key with a default does not add the key.
		assertFalse(o.has("missing"));
	}

	@Test
	public void assetIsReadAsJson() throws Exception {
		JSONObject json = JsonUtil.readFromAsset("lang/en.js");
		assertEquals("h", json.getString("id_short_hour"));
	}
}
