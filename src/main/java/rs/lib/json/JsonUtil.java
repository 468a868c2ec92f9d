/*
 * Static helpers that read and write org.json trees without making callers handle JSONException:
 * failures are logged through Log2 and become null, a default value or a skipped write. Reads go
 * through getValue, which resolves slash-separated paths such as "a/b/c" one JSONObject level at a
 * time and can create missing levels. getJSONObject, getJSONArray, getValues and getOrCreateObject
 * build on it, while the typed getters and put helpers work on a single key. The remaining methods
 * move whole objects between strings, streams, files and app assets.
 */
package rs.lib.json;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.util.ObjectUtils;
import rs.lib.util.PathUtil;

public class JsonUtil {
	public static JSONArray getJSONArray(JSONObject parent, String name) {
		return getJSONArray(parent, name, false);
	}

	/**
	 * Returns the array at name and normalises its shape: a lone JSONObject is wrapped in a
	 * one-element array, which is put back on parent under name so later reads see an array. Any
	 * other non-null type throws. When nothing is there, checkIfExists true creates, stores and
	 * returns an empty array, and false returns null.
	 */
	public static JSONArray getJSONArray(JSONObject parent, String name, boolean checkIfExists) {
		Object o = getValue(parent, name);
		if (o instanceof JSONObject) {
			JSONArray a = new JSONArray();
			a.put(o);
			try {
				parent.put(name, a);
			}
			catch (JSONException e) {
				Log2.logException(e);
			}
			return a;
		}
		else if (o instanceof JSONArray) {
			return (JSONArray)o;
		}
		else if (o != null) {
			throw new RuntimeException("unexpected, name=" + name + ", parent...\n" + toJsonString(parent));
		}

		if (!checkIfExists) return null;
		o = new JSONArray();

		try {
			parent.put(name, o);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}

		return (JSONArray)o;
	}

	public static JSONObject getJSONObject(JSONObject parent, String name) {
		return getJSONObject(parent, name, false);
	}

	/**
	 * A missing value gives null unless forceCreate builds empty objects along the path. A value
	 * of another type is logged and also gives null, so callers cannot tell it apart from absence.
	 */
	public static JSONObject getJSONObject(JSONObject parent, String name, boolean forceCreate) {
		Object o = getValue(parent, name, forceCreate);
		if (o == null) return null;
		if (!(o instanceof JSONObject)) {
			Log2.error("child is not a JSONObject, path=" + name + ", parent...\n" + toJsonString(parent));
			return null;
		}

		return (JSONObject)o;
	}

	public static Object getValue(JSONObject parent, String path) {
		return getValue(parent, path, false);
	}

	/**
	 * A null path returns parent itself. Each segment except the last must name a JSONObject, and
	 * a non-object midway is logged and yields null. With forceCreate every missing segment, the
	 * last included, gets a new empty JSONObject: on {} the path "a/b" turns the tree into
	 * {"a":{"b":{}}} and returns the inner object.
	 */
	public static Object getValue(JSONObject parent, String path, boolean forceCreate) {
		if (parent == null) return null;
		if (path == null) return parent;
		try {
			if (path.indexOf("/") == -1) {
				Object o = parent.has(path) ? parent.get(path) : null;
				if (o == null && forceCreate) {
					o = new JSONObject();
					parent.put(path, o);
				}
				return o;
			}

			String[] names = path.split("/");
			JSONObject node = parent;
			Object o = null;
			for (int i = 0; i < names.length; i++) {
				String name = names[i];
				o = node.has(name) ? node.get(name) : null;
				if (o == null && forceCreate) {
					o = new JSONObject();
					node.put(name, o);
				}

				// Only reached without forceCreate, because creation leaves o non-null.
				if (o == null) return null;
				if (i != names.length - 1) {
					if (o instanceof JSONObject) {
						node = (JSONObject)o;
					}
					else {
						Log2.error("node is not JSONObject, path=" + name);
						return null;
					}
				}
			}

			return o;
		}
		catch (JSONException e) {
			Log2.error(ObjectUtils.stackTraceToString(e));
		}

		return null;
	}

	/**
	 * Returns the first element whose value under key equals keyValue, or null. Every element must
	 * be a JSONObject: the cast is not guarded, and a ClassCastException is not caught here.
	 */
	public static JSONObject findObjectByKey(JSONArray jsonArray, String key, String keyValue) {
		if (jsonArray == null || keyValue == null) return null;
		try {
			for (int i = 0, n = jsonArray.length(); i < n; i++) {
				JSONObject json = (JSONObject)jsonArray.get(i);
				if (json.has(key) && keyValue.equals(json.getString(key))) return json;
			}

			return null;
		}
		catch (JSONException e) {
			Log2.logException(e);
		}

		return null;
	}

	/**
	 * o must not be null; the result is true as soon as one key exists.
	 */
	public static Boolean hasKeys(JSONObject o) {
		if (o.keys().hasNext()) {
			return true;
		}

		return false;
	}

	public static String getString(JSONObject o, String key) {
		return getString(o, key, null);
	}

	/**
	 * A null object or missing key gives defaultValue without logging; only a failed read is
	 * logged.
	 */
	public static String getString(JSONObject o, String key, String defaultValue) {
		if (o == null) return defaultValue;
		if (!o.has(key)) return defaultValue;
		try {
			return o.getString(key);
		}
		catch (JSONException e) {
			Log2.logException(e);
			return defaultValue;
		}
	}

	public static float getFloat(JSONObject o, String key) {
		return getFloat(o, key, Float.NaN);
	}

	/**
	 * The value is read as a string and handed to ObjectUtils.parseFloat. A null object or missing
	 * key gives defaultValue, while a JSONException gives NaN.
	 */
	public static float getFloat(JSONObject o, String key, float defaultValue) {
		if (o == null) return defaultValue;
		try {
			if (!o.has(key)) return defaultValue;
			return ObjectUtils.parseFloat(o.getString(key));
		}
		catch (JSONException e) {
			Log2.logException(e);
			return Float.NaN;
		}
	}

	/**
	 * A missing object or key gives NaN, and putDouble stores NaN as an absent key, so NaN
	 * round-trips through these two methods.
	 */
	public static double getDouble(JSONObject o, String key) {
		if (o == null || !o.has(key)) return Float.NaN;
		try {
			return ObjectUtils.parseFloat(o.getString(key));
		}
		catch (JSONException e) {
			Log2.logException(e);
			return Float.NaN;
		}
	}

	public static final int getInt(JSONObject o, String key) {
		return getInt(o, key, -1);
	}

	/**
	 * Parses the string form with Integer.parseInt: "42" gives 42, while "4.5" or "abc" logs a
	 * warning and gives defValue. The overload without a default uses -1.
	 */
	public static final int getInt(JSONObject o, String key, int defValue) {
		String v = getString(o, key);
		if (v == null) return defValue;
		try {
			return Integer.parseInt(v);
		}
		catch (NumberFormatException e) {
			Log2.warning("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + key + ", value="
					+ v);
		}

		return defValue;
	}

	/**
	 * Follows the same string-then-parse path as getInt but uses Long.parseLong, so values beyond
	 * int range, such as "3000000000", are kept.
	 */
	public static long getLong(JSONObject o, String key, long defValue) {
		String v = getString(o, key);
		if (v == null) return defValue;
		try {
			return Long.parseLong(v);
		}
		catch (NumberFormatException e) {
			Log2.warning("JsonUtil.getInt(), error parsing integer: " + e.getMessage() + ", attribute=" + key + ", value="
					+ v);
		}
		return defValue;
	}

	/**
	 * A value that cannot be read as a boolean is logged and gives defaultValue.
	 */
	public static boolean getBoolean(JSONObject o, String key, boolean defaultValue) {
		if (o == null) return defaultValue;
		if (!o.has(key)) return defaultValue;
		try {
			return o.getBoolean(key);
		}
		catch (JSONException e) {
			Log2.logException(e);
			return defaultValue;
		}
	}

	/**
	 * The put helpers with a null check do nothing when o is null and log instead of throwing on
	 * JSONException.
	 */
	public static void putString(JSONObject o, String key, String value) {
		if (o == null) return;
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	public static void putInt(JSONObject o, String key, int value) {
		if (o == null) return;
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	public static void putLong(JSONObject o, String key, long value) {
		if (o == null) return;
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	public static void putDouble(JSONObject o, String key, double value) {
		if (o == null) return;
		// NaN is removed rather than written, because JSONObject.put rejects NaN with a
		// JSONException; getDouble then reads the absent key back as NaN.
		if (Double.isNaN(value)) {
			o.remove(key);
			return;
		}
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	public static void putBoolean(JSONObject o, String key, boolean value) {
		if (o == null) return;
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	public static void putObject(JSONObject o, String key, JSONObject value) {
		if (o == null) return;
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	/**
	 * Unlike putObject, this method needs a non-null o.
	 */
	public static void putObject2(JSONObject o, String key, JSONObject value) {
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	/**
	 * o must not be null.
	 */
	public static void putArray(JSONObject o, String key, JSONArray value) {
		try {
			o.put(key, value);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
	}

	/**
	 * The stream is closed in finally, so the file handle is released even if writing throws;
	 * write itself never closes it.
	 */
	public static void writeToFile(File file, JSONObject json) throws IOException {
		FileOutputStream f = new FileOutputStream(file);
		try {
			write(f, json);
		}
		finally {
			f.close();
		}
	}

	/**
	 * Writes the compact form through a PrintWriter with the default charset and flushes it. The
	 * stream is left open for the caller to close, and a null json writes nothing.
	 */
	public static void write(OutputStream stream, JSONObject json) {
		if (json == null) return;
		PrintWriter pw = new PrintWriter(stream);
		String s = json.toString();
		pw.write(s);
		pw.flush();
	}

	/**
	 * Reads the whole stream as text with the default charset and parses it. An empty stream gives
	 * null rather than a parse error, and the stream is left open.
	 */
	public static JSONObject readFromStream(InputStream stream) throws IOException, JSONException {
		InputStreamReader isReader = new InputStreamReader(stream);
		StringBuilder sb = new StringBuilder();
		char buff[] = new char[8096];
		int n = 0;

		while ((n = isReader.read(buff)) != -1) {
			sb.append(buff, 0, n);
		}

		String s = sb.toString();
		if ("".equals(s)) return null;

		return new JSONObject(s);
	}

	/**
	 * Opens the asset through the AssetManager from AndroidHost, decodes the bytes as UTF-8 and
	 * parses them. I/O and parse errors propagate to the caller.
	 */
	public static JSONObject readFromAsset(String assetPath) throws IOException, JSONException {
		AssetManager am = AndroidHost.getInstance().getAssets();
		InputStream is = am.open(assetPath);
		// The asset is read in chunks until end of stream.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[8096];
		int n;
		while ((n = is.read(buffer)) != -1) {
			bos.write(buffer, 0, n);
		}
		String assetContents = new String(bos.toByteArray(), "UTF-8");
		JSONObject json = new JSONObject(assetContents);
		if (is != null) {
			try {
				is.close();
			}
			catch (IOException e) {
				e.printStackTrace();
			}
		}

		return json;
	}

	/**
	 * Generates JSON string
	 */
	public static String toJsonString(JSONObject json) {
		if (json == null) return null;
		return json.toString();
	}

	/**
	 * Indents nested levels by 4 spaces and returns null if formatting fails.
	 */
	public static String toPrettyString(JSONObject json) {
		if (json == null) return null;
		String s = null;
		try {
			s = json.toString(4);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}
		return s;
	}

	// Use JSONArray to always operate with arrays even it's a single object
	@SuppressWarnings("unused")
	public static JSONArray toJSONArray(Object value) {
		if (value instanceof JSONArray) return (JSONArray)value;
		JSONArray a = new JSONArray();
		a.put(value);
		return a;
	}

	/**
	 * An existing value at path is removed first and then rebuilt with forceCreate, so old content
	 * is discarded: on {"a":{"b":{"x":1}}} the path "a/b" returns {} and x is gone. Missing
	 * parents are created along the way.
	 */
	public static JSONObject getOrCreateObject(JSONObject parent, String path) {
		Object o = JsonUtil.getValue(parent, path, false);
		if (o != null) {
			removePath(parent, path);
		}
		return (JSONObject)JsonUtil.getValue(parent, path, true);
	}

	/**
	 * PathUtil splits path into a parent path and a last name. The parent must exist as a
	 * JSONObject, because the result of the lookup is dereferenced without a null check.
	 */
	public static void removePath(JSONObject root, String path) {
		JSONObject parent = (JSONObject)JsonUtil.getValue(root, PathUtil.getParent(path));
		parent.remove(PathUtil.getName(path));
	}

	/**
	 * Builds a new object from json and its current key list using the JSONObject(JSONObject,
	 * String[]) constructor; a null input gives null.
	 */
	public static JSONObject copy(JSONObject json) throws JSONException {
		if (json == null) return null;
		return new JSONObject(json, getKeys(json));
	}

	private static String[] getKeys(JSONObject json) {
		if (json == null) return null;
		int n = json.length();
		// Returns an empty array for an empty object.
		if (n == 0) return new String[0];
		// Keys fill the array in the order json.keys() yields them, and the array is sized from
		// length().
		Iterator<String> it = json.keys();
		String[] keys = new String[n];
		for (int i = 0; it.hasNext(); i++) {
			keys[i] = it.next();
		}

		return keys;
	}

	/**
	 * An index outside the array makes get throw JSONException, which is logged and turned into
	 * null.
	 */
	public static Object getItem(JSONArray json, int index) {
		try {
			return json.get(index);
		}
		catch (JSONException e) {
			Log2.logException(e);
		}

		return null;
	}

	/**
	 * Treats the object under name as a keyed list and returns its values in names() order;
	 * isListMode creates that object when it is missing. An existing empty object, whose names()
	 * is null, gives an empty array, while a missing object without isListMode gives null.
	 */
	public static JSONArray getValues(JSONObject parent, String name, boolean isListMode) {
		JSONObject listRoot = getJSONObject(parent, name, isListMode);
		if (listRoot == null) return null;

		JSONArray names = listRoot.names();
		if (names == null) return new JSONArray();
		JSONArray result;
		try {
			result = listRoot.toJSONArray(names);
		}
		catch (JSONException e) {
			Log2.logException(e);
			result = new JSONArray();
		}

		return result;
	}

	/**
	 * Malformed text is logged and gives null, as does a null value.
	 */
	public static JSONObject parseObject(String value) {
		if (value == null) return null;
		JSONObject o;
		try {
			o = new JSONObject(value);
		}
		catch (JSONException e) {
			Log2.logException(e);
			o = null;
		}

		return o;
	}
}
