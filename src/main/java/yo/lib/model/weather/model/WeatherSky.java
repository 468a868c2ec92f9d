package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Clouds, precipitation, thunderstorm and the description. While the clouds change, cloudsNext
 * holds the coming cover and the transition phase runs from 0 (clouds) to 1 (cloudsNext).
 */
public class WeatherSky {
	public Clouds clouds = new Clouds();
	public Clouds cloudsNext = new Clouds();
	public Precipitation precipitation = new Precipitation();
	public Thunderstorm thunderstorm = new Thunderstorm();
	public SkyDescription description = new SkyDescription();
	private float myCloudsTransitionPhase = 0;

	public float getCloudsTransitionPhase() {
		return myCloudsTransitionPhase;
	}

	public void setCloudsTransitionPhase(float value) {
		myCloudsTransitionPhase = value;
	}

	/**
	 * How overcast the sky is, from 0 to 1: 1 for overcast, 0 for any other cover, and the blend
	 * of both ends during a cloud transition, e.g. overcast to fair at phase 0.25 gives 0.75.
	 */
	public float getOvercastTransitionPhase() {
		float from = isOvercast(clouds) ? 1 : 0;
		// Phase 0 means no transition, and cloudsNext is not read then, whatever it holds.
		if (myCloudsTransitionPhase == 0) return from;
		float to = isOvercast(cloudsNext) ? 1 : 0;
		// For example, fair to overcast at phase 0.4 gives 0 + (1 - 0) * 0.4 = 0.4.
		return from + (to - from) * myCloudsTransitionPhase;
	}

	public boolean isOvercast() {
		return isOvercast(clouds);
	}

	private static boolean isOvercast(Clouds c) {
		// The text is compared, so a missing or invalid cover counts as not overcast.
		return Clouds.OVERCAST.equals(c.getValue());
	}

	public void setContent(WeatherSky sky) {
		clouds.setString(sky.clouds);
		cloudsNext.setString(sky.cloudsNext);
		myCloudsTransitionPhase = sky.myCloudsTransitionPhase;
		precipitation.setContent(sky.precipitation);
		thunderstorm.setContent(sky.thunderstorm);
		description.setString(sky.description);
	}

	public void clear() {
		clouds.clear();
		cloudsNext.clear();
		myCloudsTransitionPhase = 0;
		precipitation.clear();
		thunderstorm.clear();
		description.clear();
	}

	/**
	 * Starts with no cloud transition.
	 */
	public void readJson(JSONObject node) {
		// cloudsNext and the phase are reset here, and nothing below reads them from JSON.
		clear();
		clouds.readJson(JsonUtil.getJSONObject(node, "clouds"));
		precipitation.readJson(JsonUtil.getJSONObject(node, "precipitation"));
		thunderstorm.readJson(JsonUtil.getJSONObject(node, "thunderstorm"));
		description.readJson(JsonUtil.getJSONObject(node, "description"));
	}

	@Override
	public String toString() {
		String s = "clouds=" + clouds;
		// cloudsNext is printed only during a transition.
		if (myCloudsTransitionPhase != 0) s += " -> " + cloudsNext + " at " + myCloudsTransitionPhase;
		s += ", precipitation=" + precipitation;
		if (thunderstorm.isProvided()) s += ", thunderstorm=" + thunderstorm.have();
		s += ", description=" + description;
		return s;
	}
}
