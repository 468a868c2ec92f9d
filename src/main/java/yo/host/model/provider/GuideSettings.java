package yo.host.model.provider;

import rs.lib.json.JsonUtil;

/**
 * The main screen's guides, kept in the host preferences: the guide that opens the inspector may
 * be turned off ("inspectorGuideDisabled"), which nothing here does; on at first.
 */
public class GuideSettings {

    public static boolean isInspectorGuideDisabled() {
        // Read without creating the preferences node; false when the key is absent.
        return JsonUtil.getBoolean(HostModel2.getPrefs(false).getJson(), "inspectorGuideDisabled", false);
    }
}
