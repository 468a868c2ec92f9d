package yo.host.model.provider;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.effects.eggHunt.EggHuntModel;

/**
 * The Easter egg hunt's state, kept in the host preferences under "eggHunt": whether its welcome
 * has been seen.
 */
public class EggHuntSettings {

    public static void load(EggHuntModel model) {
        // Loading never creates the preferences; welcomeSeen is false when nothing is kept.
        JSONObject json = JsonUtil.getJSONObject(HostModel2.getPrefs(false).getJson(), "eggHunt");
        model.welcomeSeen = JsonUtil.getBoolean(json, "welcomeSeen", false);
    }

    public static void save(EggHuntModel model) {
        // A fresh object replaces the whole "eggHunt" entry, so any other keys under it are
        // dropped on save.
        JSONObject json = new JSONObject();
        JsonUtil.putBoolean(json, "welcomeSeen", model.welcomeSeen);
        JsonUtil.putObject(HostModel2.getPrefs(true).getJson(), "eggHunt", json);
        HostModel2.getStore().invalidate();
    }
}
