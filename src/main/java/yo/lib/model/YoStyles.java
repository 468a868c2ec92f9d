package yo.lib.model;

import java.util.HashMap;

/**
 * How the scene draws the weather: the density of falling snow and rain at each precipitation
 * intensity, 0..1.
 */
public class YoStyles {
	/**
	 * The maps are keyed by intensity name; an unknown name gets null from get, which throws when
	 * unboxed to float.
	 */
	public static final HashMap<String, Float> SNOW_DENSITIES = new HashMap<String, Float>();
	public static final HashMap<String, Float> RAIN_DENSITIES = new HashMap<String, Float>();

	static {
		SNOW_DENSITIES.put("light", 0.3f);
		SNOW_DENSITIES.put("regular", 0.6f);
		SNOW_DENSITIES.put("heavy", 1f);
		RAIN_DENSITIES.put("light", 0.25f);
		RAIN_DENSITIES.put("regular", 0.5f);
		RAIN_DENSITIES.put("heavy", 1f);
	}
}
