package yo.lib.model.weather.model;

import org.json.JSONObject;

/**
 * Visibility of a Weather: raw is the reading as the source gave it, for text; the resolved
 * distance is what the scene uses, with unlimited counted as UNLIMITED_DISTANCE metres, and it is
 * the only part that interpolation moves.
 */
public class WeatherVisibility {
	public static final float UNLIMITED_DISTANCE = 50000;

	public Visibility raw = new Visibility();
	private float myDistance = Float.NaN;

	/**
	 * Metres; NaN when unknown.
	 */
	public float resolveDistance() {
		return myDistance;
	}

	public boolean isProvided() {
		return raw.isProvided();
	}

	public void set(WeatherVisibility v) {
		raw.set(v.raw);
		myDistance = v.myDistance;
	}

	public void clear() {
		raw.clear();
		myDistance = Float.NaN;
	}

	public void readJson(JSONObject node) {
		raw.readJson(node);
		// Unlimited has no distance of its own, so it counts as UNLIMITED_DISTANCE metres, which
		// keeps interpolation toward it finite.
		myDistance = raw.isUnlimited() ? UNLIMITED_DISTANCE : raw.getDistance();
	}

	/**
	 * Either side unknown gives NaN, e.g. 1000 to unlimited with k 0.5 gives 25500.
	 */
	public void interpolate(WeatherVisibility other, float k) {
		// NaN on either side carries through the sum. raw keeps its reading, so the text does not
		// follow the interpolated distance.
		myDistance = myDistance + (other.myDistance - myDistance) * k;
	}

	@Override
	public String toString() {
		return raw.toString();
	}
}
