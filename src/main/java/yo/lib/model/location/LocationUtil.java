package yo.lib.model.location;

/**
 * Location ids are geoname ids; the server may write them with a "gn:" prefix, which is dropped.
 */
public class LocationUtil {
	private static final String GEONAMES_PREFIX = "gn:";

	public static String normalizeId(String id) {
		if (id == null) return null;
		// For example, "gn:2640729" becomes "2640729"; an id without the prefix is returned as it
		// is.
		if (id.startsWith(GEONAMES_PREFIX)) return id.substring(GEONAMES_PREFIX.length());
		return id;
	}

	/**
	 * This gives the same result as normalizeId.
	 */
	public static String idToNumber(String id) {
		return normalizeId(id);
	}
}
