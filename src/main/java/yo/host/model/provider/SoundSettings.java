/*
 * Keeps the sound volume in a "sound" object of the host preferences. On read, an older record
 * that holds only an on/off flag is turned into a volume.
 */
package yo.host.model.provider;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Sound settings (volume) kept in the host preferences.
 */
public class SoundSettings {

    public static float defaultVolume = 0.5f;

    public static float getVolume() {
        JSONObject json = getSoundJson(false);
        // For example, {"enabled": true} gives 0.1 and {"enabled": false} gives 0. Once setVolume
        // writes "volume", that key takes precedence and the flag is ignored.
        if (json != null && json.has("enabled") && !json.has("volume")) {
            // legacy preferences have only the on/off flag
            boolean enabled = JsonUtil.getBoolean(json, "enabled", false);
            return enabled  ? 0.1f : 0f;
        }
        return JsonUtil.getFloat(json, "volume", defaultVolume);
    }

    public static void setVolume(float value) {
        // The float is widened to double for storage, and getFloat reads it back.
        JsonUtil.putDouble(getSoundJson(true), "volume", value);
        HostModel2.getStore().invalidate();
    }

    private static JSONObject getSoundJson(boolean create) {
        JSONObject pref = HostModel2.getPrefs(create).getJson();
        JSONObject result = JsonUtil.getJSONObject(pref, "sound", create);
        if (create) {
            HostModel2.getStore().invalidate();
        }
        return result;
    }

}
