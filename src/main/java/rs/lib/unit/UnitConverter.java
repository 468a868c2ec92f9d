package rs.lib.unit;

import java.util.HashMap;

/**
 * Converts values between units of one kind: temperature ("c", "f"), speed ("mps", "kph",
 * "mph"), distance ("m", "km", "mi") and pressure ("mbar", "hpa", "inhg", "mmhg").
 */
public class UnitConverter {
	private static final UnitConverter ourInstance = new UnitConverter();

	private final HashMap<String, String> myKinds = new HashMap<String, String>();
	/**
	 * How many of the kind's reference unit (m/s, m, mbar) one unit is.
	 */
	private final HashMap<String, Double> myFactors = new HashMap<String, Double>();

	public static UnitConverter getInstance() {
		return ourInstance;
	}

	private UnitConverter() {
		// Temperatures are not proportional, so they have no factor.
		myKinds.put("c", "temperature");
		myKinds.put("f", "temperature");

		add("mps", "speed", 1);
		// A kph is 1/3.6 m/s, so 10 m/s gives 10 * 1 / (1/3.6) = 36 kph.
		add("kph", "speed", 1 / 3.6);
		add("mph", "speed", 0.44704);

		add("m", "distance", 1);
		add("km", "distance", 1000);
		add("mi", "distance", 1609.344);

		add("mbar", "pressure", 1);
		add("hpa", "pressure", 1);
		add("inhg", "pressure", 33.8638866667);
		add("mmhg", "pressure", 1.33322387415);
	}

	private void add(String unitId, String kind, double factor) {
		myKinds.put(unitId, kind);
		myFactors.put(unitId, factor);
	}

	/**
	 * Converts value from the unit fromUnitId to the unit toUnitId, e.g. ("c", "f", 0) gives 32.
	 * Throws IllegalArgumentException for an unknown unit or units of different kinds.
	 */
	public float convert(String fromUnitId, String toUnitId, float value) {
		String kind = myKinds.get(fromUnitId);
		// A null toUnitId fails the equals, so an unknown unit on either side throws.
		if (kind == null || !kind.equals(myKinds.get(toUnitId))) {
			throw new IllegalArgumentException("can't convert from " + fromUnitId + " to " + toUnitId);
		}
		// This check must come before the temperature branch, which assumes the other unit is the
		// other scale.
		if (fromUnitId.equals(toUnitId) || Float.isNaN(value)) return value;
		if ("temperature".equals(kind)) {
			return "f".equals(toUnitId) ? value * 9 / 5f + 32 : (value - 32) * 5 / 9f;
		}
		// Every unit that is not a temperature needs a factor, or unboxing null here throws
		// NullPointerException. The sum is done in double, then narrowed to float.
		return (float)(value * myFactors.get(fromUnitId) / myFactors.get(toUnitId));
	}
}
