package rs.lib;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Query parameters sent with every request to a server, in the order they were put.
 */
public class ServerParams {
	private final LinkedHashMap<String, String> myMap = new LinkedHashMap<String, String>();

	public synchronized void put(String name, String value) {
		// A name put again keeps its first place and takes the new value. A null value stays
		// stored but is skipped by formatQuery.
		myMap.put(name, value);
	}

	/**
	 * "a=1&b=2", values URL-encoded; null values are left out.
	 */
	public synchronized String formatQuery() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : myMap.entrySet()) {
			if (entry.getValue() == null) continue;
			if (sb.length() != 0) sb.append('&');
			// Only values are encoded, not names; URLEncoder writes a space as '+'.
			sb.append(entry.getKey()).append('=').append(encode(entry.getValue()));
		}
		return sb.toString();
	}

	public static String encode(String value) {
		try {
			return URLEncoder.encode(value, "UTF-8");
		}
		catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not reached.
			throw new RuntimeException(e);
		}
	}
}
