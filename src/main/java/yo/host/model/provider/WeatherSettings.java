/*
 * Holds weather provider ids in a "weather" object of the host preferences. Outside developer mode
 * the getters ignore stored values: the current and forecast ids come back null and the USA
 * forecast id is "nws", while the setters still write. Setters create the object, write, then
 * invalidate the HostModel2 store.
 */
package yo.host.model.provider;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;

public class WeatherSettings {

    public static String getCurrentProviderId() {
        if (!Log2.developerMode) return null;
        return JsonUtil.getString(getWeatherJson(false), "currentProviderId", null);
    }

    public static void setCurrentProviderId(String id) {
        JsonUtil.putString(getWeatherJson(true), "currentProviderId", id);
        HostModel2.getStore().invalidate();
    }

    public static String getForecastProviderId() {
        if (!Log2.developerMode) return null;
        return JsonUtil.getString(getWeatherJson(false), "forecastProviderId", null);
    }

    public static void setForecastProviderId(String id) {
        JsonUtil.putString(getWeatherJson(true), "forecastProviderId", id);
        HostModel2.getStore().invalidate();
    }

    public static String getUsaForecastProviderId() {
        // "nws" is both the non-developer answer and the fallback when nothing is stored.
        if (!Log2.developerMode) return "nws";
        return JsonUtil.getString(getWeatherJson(false), "usaForecastProviderId", "nws");
    }

    /**
     * With create=true the store is invalidated here, before the caller's write; the setters
     * invalidate again afterwards.
     */
    private static JSONObject getWeatherJson(boolean create) {
        JSONObject prefsJson = HostModel2.getPrefs(create).getJson();
        JSONObject json = JsonUtil.getJSONObject(prefsJson, "weather", create);
        if (create) {
            HostModel2.getStore().invalidate();
        }
        return json;
    }
}
