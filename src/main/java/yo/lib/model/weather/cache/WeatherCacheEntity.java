package yo.lib.model.weather.cache;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.Ignore;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

/**
 * One weather response of the cache, keyed by location, request and provider, and its row in the
 * weather database. Dates are "gmt" dates (see DateUtils.getNow()).
 * <p>
 * The key columns are NOT NULL, so an absent id is kept as "" here, and the id getters give null
 * back for it. The stored fields have package access: Room reads and writes them directly where
 * a getter is marked @Ignore (the ids, the expire age).
 */
@Entity(tableName = "weather", primaryKeys = {"locationId", "requestId", "providerId"})
public class WeatherCacheEntity implements Cloneable {
	private static final String HEADER_CACHE_CONTROL = "Cache-Control";
	private static final String HEADER_EXPIRES = "Expires";
	private static final String HEADER_DATE = "Date";
	// The directive must begin the header or follow a comma or a space, so a name that only ends
	// in "max-age" is not taken. Group 1 holds the seconds, quoted or not: max-age="300" gives
	// 300.
	private static final Pattern MAX_AGE_PATTERN = Pattern.compile("(?:^|[,\\s])max-age\\s*=\\s*\"?(\\d+)\"?", Pattern.CASE_INSENSITIVE);
	// Only a bare no-cache or no-store counts. Followed by '=' and a field list, it does not
	// match.
	private static final Pattern NO_CACHE_PATTERN = Pattern.compile("(?:^|[,\\s])(no-cache|no-store)(?:$|[,\\s])", Pattern.CASE_INSENSITIVE);
	// Day and month names are English, so parseHttpDate() uses Locale.US and GMT.
	private static final String HTTP_DATE_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";

	/**
	 * The updater waits at least this long after a download, so a response that may not be cached
	 * does not make it download again at once.
	 */
	private static final long MIN_UPDATE_DELAY_SEC = 60;

	@NonNull
	String locationId;
	@NonNull
	String requestId;
	@NonNull
	String providerId;
	String stationId;
	JSONObject json;
	RsError error;
	Date downloadTime;
	Date successfulDownloadTime;
	// Seconds after downloadTime at which the entity expires. When set from headers it is never
	// negative.
	long expireAgeSec;

	// Not a column: Room skips @Ignore fields.
	@Ignore
	private boolean myIsUpdated;

	public WeatherCacheEntity(String locationId, String requestId, String providerId) {
		this.locationId = toKey(locationId);
		this.requestId = toKey(requestId);
		this.providerId = toKey(providerId);
	}

	/**
	 * The next update is due this long after the download time: the response's expire age, but
	 * not less than a minute.
	 */
	public static long getUpdateDelaySec(long expireAgeSec) {
		// For example, an expire age of 0 gives 60, and 300 gives 300.
		return Math.max(expireAgeSec, MIN_UPDATE_DELAY_SEC);
	}

	@Ignore
	public String getLocationId() {
		return fromKey(locationId);
	}

	@Ignore
	public String getRequestId() {
		return fromKey(requestId);
	}

	@Ignore
	public String getProviderId() {
		return fromKey(providerId);
	}

	public String getStationId() {
		return stationId;
	}

	public void setStationId(String stationId) {
		this.stationId = stationId;
	}

	public JSONObject getJson() {
		return json;
	}

	public void setJson(JSONObject json) {
		this.json = json;
	}

	public RsError getError() {
		return error;
	}

	public void setError(RsError error) {
		this.error = error;
	}

	/**
	 * The time of the last download, successful or not, as stored text, e.g. "2024-05-01T12:00:00Z";
	 * null if there was none.
	 */
	public String getDownloadTime() {
		return EntityTypeConverter.downloadTimeToString(downloadTime);
	}

	public Date getDownloadTimeAsDate() {
		return downloadTime;
	}

	public void setDownloadTime(Date downloadTime) {
		this.downloadTime = downloadTime;
	}

	public Date getSuccessfulDownloadTimeAsDate() {
		return successfulDownloadTime;
	}

	public void setSuccessfulDownloadTime(Date successfulDownloadTime) {
		this.successfulDownloadTime = successfulDownloadTime;
	}

	/**
	 * Ignored by Room, which then reads the field: setExpireAgeSec takes headers, not a number, and
	 * Room 2.0.0 writes a field whose getter it uses under the getter's name.
	 */
	@Ignore
	public long getExpireAgeSec() {
		return expireAgeSec;
	}

	/**
	 * Takes the expire age from the response's HTTP headers, given as a JSON object of header name
	 * to text value (names match ignoring case). "Cache-Control" decides when it says "no-cache" or
	 * "no-store" (0) or "max-age=N" (N seconds). Otherwise "Expires" minus "Date", both HTTP dates
	 * such as "Wed, 01 May 2024 12:10:00 GMT", gives the age. With neither the age is 0, so the
	 * entity is expired as soon as it is stored.
	 */
	public void setExpireAgeSec(JSONObject httpHeaders) {
		String cacheControl = getHeader(httpHeaders, HEADER_CACHE_CONTROL);
		if (cacheControl != null) {
			// This is checked before max-age, so "no-cache, max-age=600" gives 0.
			if (NO_CACHE_PATTERN.matcher(cacheControl).find()) {
				expireAgeSec = 0;
				return;
			}
			Matcher m = MAX_AGE_PATTERN.matcher(cacheControl);
			if (m.find()) {
				try {
					expireAgeSec = Long.parseLong(m.group(1));
					return;
				}
				catch (NumberFormatException e) {
					// too long a number, the other headers decide
				}
			}
		}
		Date expires = parseHttpDate(getHeader(httpHeaders, HEADER_EXPIRES));
		Date date = parseHttpDate(getHeader(httpHeaders, HEADER_DATE));
		// A date that does not parse counts as absent; for example, a numeric Expires such as "0"
		// gives an age of 0.
		if (expires == null || date == null) {
			expireAgeSec = 0;
			return;
		}
		// For example, Date 12:00:00 and Expires 12:10:00 give 600. An Expires before Date gives
		// 0, not a negative age.
		expireAgeSec = Math.max(0, (expires.getTime() - date.getTime()) / 1000);
	}

	/**
	 * Expired when there is no JSON or no download time, or when the expire age has passed since
	 * the download time.
	 */
	public boolean isExpired() {
		if (json == null || downloadTime == null) {
			return true;
		}
		// For example, downloaded at 12:00:00 with an age of 600, it expires at 12:10:00. At
		// exactly that moment it already counts as expired.
		long expireTime = downloadTime.getTime() + expireAgeSec * 1000;
		return expireTime <= DateUtils.getNow().getTime();
	}

	/**
	 * Changed since the last save; not stored.
	 */
	public boolean isUpdated() {
		return myIsUpdated;
	}

	public void setUpdated(boolean updated) {
		myIsUpdated = updated;
	}

	/**
	 * The copy has its own dates; the JSON and the error are shared, as they are replaced and never
	 * changed.
	 */
	@Override
	public Object clone() {
		WeatherCacheEntity entity;
		try {
			entity = (WeatherCacheEntity) super.clone();
		}
		catch (CloneNotSupportedException e) {
			// Cannot happen, because the class implements Cloneable.
			throw new RuntimeException(e);
		}
		// super.clone() is shallow and Date is mutable, so the dates are handled apart from the
		// other fields.
		entity.downloadTime = DateUtils.copyDate(downloadTime);
		entity.successfulDownloadTime = DateUtils.copyDate(successfulDownloadTime);
		return entity;
	}

	@Override
	public String toString() {
		return "[WeatherCacheEntity] locationId=" + locationId + ", requestId=" + requestId + ", providerId=" + providerId
				+ ", downloadTime=" + getDownloadTime() + ", expireAgeSec=" + expireAgeSec + ", error=" + error;
	}

	private static String toKey(String id) {
		return id == null ? "" : id;
	}

	private static String fromKey(String key) {
		// key is never null, because the constructor stores "" for null. Only "" maps back to
		// null.
		return key.length() == 0 ? null : key;
	}

	private static String getHeader(JSONObject httpHeaders, String name) {
		if (httpHeaders == null) return null;
		// The keys are scanned one by one because JSON keys are case-sensitive and header names
		// are not. The first match found wins.
		Iterator<String> it = httpHeaders.keys();
		while (it.hasNext()) {
			String key = it.next();
			if (name.equalsIgnoreCase(key)) {
				return JsonUtil.getString(httpHeaders, key);
			}
		}
		return null;
	}

	private static Date parseHttpDate(String text) {
		if (text == null) return null;
		// A new format is made on each call because SimpleDateFormat is not thread-safe.
		SimpleDateFormat format = new SimpleDateFormat(HTTP_DATE_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		try {
			// trim() drops the spaces around the text before the pattern is applied.
			return format.parse(text.trim());
		}
		catch (ParseException e) {
			return null;
		}
	}
}
