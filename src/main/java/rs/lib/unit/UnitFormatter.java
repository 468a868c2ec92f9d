package rs.lib.unit;

import java.util.HashMap;
import java.util.Map;

import rs.lib.locale.RsLocale;

/**
 * Labels and names of units for display. Labels other than the temperature ones are translated,
 * e.g. "m/s" may read "м/с".
 */
public class UnitFormatter {
	/**
	 * Keyed by the unit ids of UnitConverter. A unit added there needs a label here, or its id is
	 * shown.
	 */
	private static final HashMap<String, String> ourLabels = new HashMap<String, String>();

	static {
		ourLabels.put("c", "°C");
		ourLabels.put("f", "°F");
		ourLabels.put("mps", "m/s");
		ourLabels.put("kph", "km/h");
		ourLabels.put("mph", "mph");
		ourLabels.put("m", "m");
		ourLabels.put("km", "km");
		ourLabels.put("mi", "mi");
		ourLabels.put("mbar", "mb");
		ourLabels.put("hpa", "hPa");
		ourLabels.put("inhg", "inHg");
		ourLabels.put("mmhg", "mm Hg");
	}

	/**
	 * The short label shown after a value, e.g. "mph" for "mph" and "°F" for "f"; an unknown unit
	 * gives its id.
	 */
	public static String formatUnit(String unitId) {
		String label = ourLabels.get(unitId);
		if (label == null) return unitId;
		if (label.startsWith("°")) return label;
		return RsLocale.translate(label);
	}

	/**
	 * The translated catalog name of a unit, e.g. "Miles per hour"; a unit missing from the
	 * catalog gives its label.
	 */
	public static String getName(String unitId) {
		// The first aspect that lists the unit wins; "pressureLevel" lists none.
		for (String aspectId : UnitAspects.ids) {
			Map<String, Object> units = UnitCatalog.getInstance().getUnits(aspectId);
			Object name = units.get(unitId);
			if (name != null) return RsLocale.translate((String)name);
		}
		// For example, "m", which the catalog leaves out, gives formatUnit("m"), its translated
		// label.
		return formatUnit(unitId);
	}
}
