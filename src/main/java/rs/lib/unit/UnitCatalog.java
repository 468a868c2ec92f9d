package rs.lib.unit;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The units a user may choose for each aspect, unit id to English name, in the order they are
 * listed.
 */
public class UnitCatalog {
	private static final UnitCatalog ourInstance = new UnitCatalog();

	/**
	 * This map has no order between aspects, but each aspect's own map keeps its listed order.
	 */
	private final HashMap<String, Map<String, Object>> myAspects = new HashMap<String, Map<String, Object>>();

	public static UnitCatalog getInstance() {
		return ourInstance;
	}

	private UnitCatalog() {
		LinkedHashMap<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("c", "Celsius");
		map.put("f", "Fahrenheit");
		add("temperature", map);

		map = new LinkedHashMap<String, Object>();
		map.put("mps", "Meters per second");
		map.put("kph", "Kilometers per hour");
		map.put("mph", "Miles per hour");
		add("wind_speed", map);

		map = new LinkedHashMap<String, Object>();
		map.put("km", "Kilometers");
		map.put("mi", "Miles");
		add("distance", map);

		map = new LinkedHashMap<String, Object>();
		map.put("mbar", "Millibars");
		map.put("hpa", "Hectopascals");
		map.put("inhg", "Inches of mercury");
		map.put("mmhg", "Millimeters of mercury");
		add("pressure", map);
	}

	private void add(String aspectId, LinkedHashMap<String, Object> map) {
		// Read-only, so a caller cannot add a unit that setUnit would then accept.
		myAspects.put(aspectId, Collections.unmodifiableMap(map));
	}

	/**
	 * An unknown aspect, "pressureLevel" among them, gives an empty map.
	 */
	public Map<String, Object> getUnits(String aspectId) {
		Map<String, Object> map = myAspects.get(aspectId);
		// UnitSystem.setUnit checks units against this map, so an empty map makes it reject every
		// unit for that aspect.
		if (map == null) return Collections.emptyMap();
		return map;
	}
}
