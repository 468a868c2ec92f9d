package rs.lib.unit;

/**
 * The aspects a unit system chooses a unit for, in the order the settings list them. Names are
 * English and translated by the caller. "pressureLevel" is not a unit but the pressure level
 * ("sea" or "location") of the unit system.
 */
public class UnitAspects {
	/**
	 * names[i] names ids[i], so keep the two arrays the same length and order.
	 */
	public static final String[] ids = {
			"temperature",
			"wind_speed",
			"distance",
			"pressure",
			"pressureLevel"
	};

	public static final String[] names = {
			"Temperature",
			"Wind speed",
			"Distance",
			"Pressure",
			"Display pressure for"
	};
}
