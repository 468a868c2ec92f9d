package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Locale;

import org.json.JSONObject;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;

/**
 * Holds the unit systems and the current one, and formats weather values in it. Values come in
 * the units of the "cwf" system, the weather model's own: °C, m/s, metres and millibars.
 */
public class ModelProvider {
	/**
	 * Built when the class loads, so the systems exist before any caller asks for one.
	 */
	private static final ModelProvider ourInstance = new ModelProvider();
	private static final String BASE_SYSTEM_ID = "cwf";

	/**
	 * Dispatched after the current system changes or a system's units are applied.
	 */
	public final EventDispatcher onChange = new EventDispatcher();
	/**
	 * The same dispatcher as onChange under another name. A listener added to either one hears
	 * every change.
	 */
	public final EventDispatcher unitSystemChange = onChange;

	private final Event myChangeEvent = new Event("change");
	/**
	 * Keeps the systems in the order they are added.
	 */
	private final LinkedHashMap<String, UnitSystem> mySystems = new LinkedHashMap<String, UnitSystem>();
	/**
	 * Volatile, so a read on another thread sees the id that was set last.
	 */
	private volatile String myCurrentSystemId = "metric";

	public static ModelProvider getInstance() {
		return ourInstance;
	}

	public static ModelProvider geti() {
		return getInstance();
	}

	private ModelProvider() {
		// formatValue converts from this system's units, so changing them changes every figure
		// shown. Its "m" is not in UnitCatalog, so setUnit could not set that unit back.
		add(new UnitSystem(BASE_SYSTEM_ID, "Weather data", "c", "mps", "m", "mbar", "location"));
		add(new UnitSystem("us", "US", "f", "mph", "mi", "inhg", "sea"));
		add(new UnitSystem("metric", "Metric", "c", "kph", "km", "mbar", "sea"));
		add(new UnitSystem("uk", "UK", "c", "mph", "mi", "mbar", "sea"));
		add(new UnitSystem("finland", "Finland", "c", "mps", "km", "hpa", "sea"));
		add(new UnitSystem("russia", "Russia", "c", "mps", "km", "mmhg", "location"));
		add(new UnitSystem("custom", "Custom", "c", "kph", "km", "mbar", "sea"));
	}

	private void add(UnitSystem system) {
		mySystems.put(system.getId(), system);
	}

	/**
	 * Null for an unknown id.
	 */
	public UnitSystem getSystem(String id) {
		return mySystems.get(id);
	}

	public UnitSystem getUnitSystem(String id) {
		return getSystem(id);
	}

	public UnitSystem getCurrentSystem() {
		return mySystems.get(myCurrentSystemId);
	}

	public UnitSystem getUnitSystem() {
		return getCurrentSystem();
	}

	public UnitSystem getCurrentUnitSystem() {
		return getCurrentSystem();
	}

	/**
	 * Throws IllegalArgumentException for an unknown id; dispatches onChange when the id differs
	 * from the current one.
	 */
	public void setCurrentSystemId(String id) {
		if (!mySystems.containsKey(id)) {
			throw new IllegalArgumentException("unknown unit system, id=" + id);
		}
		if (id.equals(myCurrentSystemId)) return;
		myCurrentSystemId = id;
		dispatchChange();
	}

	/**
	 * The id of the unit system that suits the default locale: "us" for en-US, "uk" for
	 * en-GB, "russia" for Russian and Ukrainian, "finland" for Finnish, otherwise "metric".
	 */
	public String getManifestName() {
		if (RsLocale.isEnUs()) return "us";
		if (RsLocale.isEnGb()) return "uk";
		if (RsLocale.isRuOrUk()) return "russia";
		if (RsLocale.isFinnish()) return "finland";
		return "metric";
	}

	/**
	 * Makes the named unit system the current one.
	 */
	public void loadManifest(String name) {
		setCurrentSystemId(name);
	}

	/**
	 * Reads what writeJson keeps: the current system's id and the units the user chose in the
	 * "custom" system, {id, temperature, wind_speed, distance, pressure, pressureLevel}. Null
	 * reads nothing.
	 */
	public void readJson(JSONObject json) {
		if (json == null) return;
		UnitSystem custom = getSystem("custom");
		for (String aspectId : UnitAspects.ids) {
			String value = JsonUtil.getString(json, aspectId);
			// An absent key leaves the custom unit as it is.
			if (value == null) continue;
			// The level is not a unit. setUnit would throw for it, because the catalog lists no
			// units for it.
			if ("pressureLevel".equals(aspectId)) custom.setPressureLevel(value);
			else custom.setUnit(aspectId, value);
		}
		// Read last, after the custom units. An absent id keeps the current one, and an unknown
		// one throws. If the id is unchanged, nothing is dispatched here for the new custom units;
		// they are announced only when custom.apply() is called.
		setCurrentSystemId(JsonUtil.getString(json, "id", myCurrentSystemId));
	}

	public void writeJson(JSONObject json) {
		JsonUtil.putString(json, "id", myCurrentSystemId);
		UnitSystem custom = getSystem("custom");
		for (String aspectId : UnitAspects.ids) {
			// getUnit has no "pressureLevel", so the level comes from getPressureLevel.
			JsonUtil.putString(json, aspectId, "pressureLevel".equals(aspectId) ? custom.getPressureLevel() : custom.getUnit(aspectId));
		}
	}

	/**
	 * Converts value from the weather model's unit for the aspect into the current system's unit
	 * and formats it, e.g. ("pressure", 1013.25f, true) gives "1013 mb" in "metric" and
	 * "29.92 inHg" in "us". Temperatures and speeds are whole numbers, inHg has two decimals, and
	 * km or mi below 10 one decimal when it is not zero. NaN gives "?".
	 */
	public String formatValue(String aspectId, float value, boolean withUnit) {
		String fromUnitId = getSystem(BASE_SYSTEM_ID).getUnit(aspectId);
		String toUnitId = getCurrentSystem().getUnit(aspectId);
		// "pressureLevel" has no unit in any system, so it throws here too.
		if (fromUnitId == null || toUnitId == null) {
			throw new IllegalArgumentException("unknown aspect, aspectId=" + aspectId);
		}
		float v = UnitConverter.getInstance().convert(fromUnitId, toUnitId, value);
		String text = formatNumber(toUnitId, v);
		if (!withUnit) return text;
		String label = UnitFormatter.formatUnit(toUnitId);
		// A degree label is joined to the number, e.g. "20°C"; others follow a space.
		return label.startsWith("°") ? text + label : text + " " + label;
	}

	private static String formatNumber(String unitId, float value) {
		if (Float.isNaN(value)) return "?";
		// Locale.US keeps a decimal point whatever the default locale is. For example, 1013.25 mb
		// gives 29.92 inHg.
		if ("inhg".equals(unitId)) return String.format(Locale.US, "%.2f", value);
		if ("km".equals(unitId) || "mi".equals(unitId)) {
			int tenths = Math.round(value * 10);
			// Applies below 10 only, and only when a tenth remains. For example, 5.04 rounds to 50
			// tenths and shows "5", 9.96 rounds to 100 and shows "10", and 3.46 shows "3.5".
			if (Math.abs(tenths) < 100 && tenths % 10 != 0) {
				return String.format(Locale.US, "%.1f", tenths / 10f);
			}
		}
		return Integer.toString(Math.round(value));
	}

	void dispatchChange() {
		onChange.dispatch(myChangeEvent);
	}
}
