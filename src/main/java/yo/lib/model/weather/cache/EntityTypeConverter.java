/*
 * Room type converters that let the weather cache store JSON objects, errors and download times as
 * text columns. JSON objects are saved with toString and reparsed, errors are saved as a two-key
 * JSON object, and dates are saved as ISO strings. Reading a download time also pulls times that
 * lie in the future back to the current time.
 */
package yo.lib.model.weather.cache;

import androidx.room.TypeConverter;
import android.text.TextUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.time.DateUtils;
import rs.lib.util.ObjectUtils;

public class EntityTypeConverter {
	private static final String KEY_ID = "id";
	private static final String KEY_MESSAGE = "message";

	@TypeConverter
	public static JSONObject jsonFromString(String json)
	{
		// Null or empty text maps to null, but malformed text is reported and yields an empty
		// JSONObject, so callers can get either null or an empty object.
		if (TextUtils.isEmpty(json)) {
			return null;
		}
		try {
			return new JSONObject(json);
		}
		catch (JSONException e) {
			e.printStackTrace();
			ObjectUtils.handleException(e);
			return new JSONObject();
		}
	}

	@TypeConverter
	public static String jsonToString(JSONObject json)
	{
		return json == null ? null : json.toString();
	}

	@TypeConverter
	public static RsError fromString(String json) {
		if (TextUtils.isEmpty(json)) return null;
		try {
			JSONObject jo = new JSONObject(json);
			// Both keys must be present: getString throws JSONException for a missing key, and
			// then null is returned, just as for malformed JSON.
			String id = jo.getString(KEY_ID);
			String message = jo.getString(KEY_MESSAGE);
			return new RsError(id, message);
		} catch (JSONException e) {
			return null;
		}
	}

	@TypeConverter
	public static String errorToString(RsError error) {
		if (error == null) return null;
		Map<String, String> map = new HashMap<>();
		map.put(KEY_ID, error.getId());
		map.put(KEY_MESSAGE, error.getMessage());
		return new JSONObject(map).toString();
	}

	@TypeConverter
	public static Date downloadTimeFromString(String downloadTimeIsoString) {
		Date downloadTime = DateUtils.parseIsoDateTime(downloadTimeIsoString);
		if (downloadTime == null) return null;
		long now = DateUtils.getNow().getTime();
		long t = downloadTime.getTime();
		// A stored time later than now is logged and replaced by the current time.
		if (t > now) {
			long delta = (now - t) / 1000;
			Log2.error("WeatherCacheNodeAccess, downloadTime is in the future, delta = " + delta + "s");
			downloadTime = new Date();
		}
		return downloadTime;
	}

	@TypeConverter
	public static String downloadTimeToString(Date downloadTime) {
		return DateUtils.toIsoStringWithOffset(downloadTime, Float.NaN);
	}
}
