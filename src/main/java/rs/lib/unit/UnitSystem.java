package rs.lib.unit;

import java.util.HashMap;

/**
 * A named choice of one unit for each aspect in UnitAspects, and of the pressure level, "sea" or
 * "location". Changes made with setUnit and setPressureLevel are announced by apply.
 */
public class UnitSystem {
	private final String myId;
	private final String myName;
	/**
	 * "pressureLevel" is not kept here, so getUnit gives null for it.
	 */
	private final HashMap<String, String> myUnits = new HashMap<String, String>();
	private String myPressureLevel;
	/**
	 * Set only by a real change and cleared by apply.
	 */
	private boolean myIsChanged = false;

	UnitSystem(String id, String name, String temperature, String windSpeed, String distance,
			String pressure, String pressureLevel) {
		myId = id;
		myName = name;
		myUnits.put("temperature", temperature);
		myUnits.put("wind_speed", windSpeed);
		myUnits.put("distance", distance);
		myUnits.put("pressure", pressure);
		myPressureLevel = pressureLevel;
	}

	public String getId() {
		return myId;
	}

	/**
	 * English, to be translated by the caller.
	 */
	public String getName() {
		return myName;
	}

	/**
	 * The unit id for the aspect, e.g. "mph" for "wind_speed"; null for an unknown aspect.
	 */
	public synchronized String getUnit(String aspectId) {
		return myUnits.get(aspectId);
	}

	public String getUnitName(String aspectId) {
		return getUnit(aspectId);
	}

	/**
	 * Throws IllegalArgumentException for a unit the catalog does not list for the aspect.
	 */
	public synchronized void setUnit(String aspectId, String unitId) {
		// The catalog has no units for "pressureLevel", so that aspect always throws here; use
		// setPressureLevel for it.
		if (!UnitCatalog.getInstance().getUnits(aspectId).containsKey(unitId)) {
			throw new IllegalArgumentException("unit not in catalog, aspectId=" + aspectId + ", unitId=" + unitId);
		}
		// An unchanged unit leaves the flag alone, so apply dispatches nothing for it.
		if (unitId.equals(myUnits.get(aspectId))) return;
		myUnits.put(aspectId, unitId);
		myIsChanged = true;
	}

	public synchronized String getPressureLevel() {
		return myPressureLevel;
	}

	public synchronized void setPressureLevel(String level) {
		// Any level is taken, null too; only a different one marks a change.
		if (level == null ? myPressureLevel == null : level.equals(myPressureLevel)) return;
		myPressureLevel = level;
		myIsChanged = true;
	}

	/**
	 * True when the temperature unit's label has no degree sign, so callers leave it out after a
	 * temperature too.
	 */
	public boolean isDegreeSignOmitted() {
		return !UnitFormatter.formatUnit(getUnit("temperature")).startsWith("°");
	}

	/**
	 * Same as isDegreeSignOmitted: true when the caller must not add a degree sign itself.
	 */
	public boolean hasDegreeSign() {
		return isDegreeSignOmitted();
	}

	/**
	 * Dispatches ModelProvider.onChange when a unit or the pressure level changed since the last
	 * apply.
	 */
	public void apply() {
		synchronized (this) {
			if (!myIsChanged) return;
			myIsChanged = false;
		}
		// Dispatched after the lock is released, so listeners run without holding this system's
		// lock.
		ModelProvider.getInstance().dispatchChange();
	}
}
