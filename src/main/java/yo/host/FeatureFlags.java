package yo.host;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;

import yo.host.model.provider.HostModel2;

/**
 * Feature switches, numbers and names of the app. start() puts the built-in defaults in place; load()
 * lays over them the values kept in the options under "featureFlags", which is where values from
 * the remote configuration are stored, unless remoteEnabled is off.
 */
public class FeatureFlags {
	/**
	 * Off in debug builds, which keep the defaults.
	 */
	public static boolean remoteEnabled = true;

	/**
	 * Numbers are Long so that getLong finds them; load() converts remote numbers to long in the
	 * same way.
	 */
	private static final Object[][] DEFAULTS = {
		{"schedule_downloads_when_foreground_service", false},
		{"job_controller_update_interval_minutes", 15L},
		{"landscape_unlock_timeout_days", 7L},
		{"show_weather_error_feedback", true},
		{"feature_id", "side_menu"},
		{"feature_enabled", false},
	};

	private Map<String, Object> myValues = new HashMap<String, Object>();

	public void start() {
		// Cleared first, so calling start() again drops values an earlier load() laid over the
		// defaults.
		myValues.clear();
		for (Object[] entry : DEFAULTS) {
			myValues.put((String)entry[0], entry[1]);
		}
	}

	public void load() {
		if (!remoteEnabled) return;
		JSONObject json = JsonUtil.getJSONObject(HostModel2.getPrefs(false).getJson(), "featureFlags");
		if (json == null) return;
		Iterator<String> it = json.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object value = json.opt(key);
			// Remote values override defaults of any type under the same key.
			if (value instanceof Boolean || value instanceof String) {
				myValues.put(key, value);
			} else if (value instanceof Number) {
				// JSON numbers may arrive as Integer or Double; they are kept as long, so 15.9
				// becomes 15.
				myValues.put(key, ((Number)value).longValue());
			} else {
				// Objects, arrays and JSON null are skipped, so the default stays.
				Log2.warning("FeatureFlags.load(), value skipped", "key=" + key + ", value=" + value);
			}
		}
	}

	/**
	 * false for a flag that is not known.
	 */
	public boolean isEnabled(String key) {
		Object value = myValues.get(key);
		return value instanceof Boolean && (Boolean)value;
	}

	/**
	 * The feature that the menu button points to in the free edition, and whether it does.
	 */
	public String getFeatureId() {
		// Null before start(); the cast holds only while feature_id holds a String.
		return (String)myValues.get("feature_id");
	}

	public boolean isEnabled() {
		return isEnabled("feature_enabled");
	}

	/**
	 * 0 for a number that is not known.
	 */
	public long getLong(String key) {
		Object value = myValues.get(key);
		return value instanceof Long ? (Long)value : 0;
	}
}
