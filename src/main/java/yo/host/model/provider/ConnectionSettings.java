package yo.host.model.provider;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

/**
 * Static accessors over the "connection" object in the host preferences, the debug settings of
 * the app's connections: a server URL in place of the chosen one, ads off, network tracing.
 */
public class ConnectionSettings {

    /**
     * null when no server URL is set.
     */
    public static String getServerUrl() {
        return JsonUtil.getString(getConnectionJson(), "serverUrl");
    }

    public static boolean isAdsDisabled() {
        // false when the key is absent.
        return JsonUtil.getBoolean(getConnectionJson(), "adsDisabled", false);
    }

    /**
     * The app's debug tools are on.
     */
    public static boolean isDebug() {
        return JsonUtil.getBoolean(getConnectionJson(), "debug", false);
    }

    public static boolean isNetworkTraceEnabled() {
        return JsonUtil.getBoolean(getConnectionJson(), "networkTrace", false);
    }

    private static JSONObject getConnectionJson() {
        // Read without creating the prefs node; each call reads the current options afresh.
        return JsonUtil.getJSONObject(HostModel2.getPrefs(false).getJson(), "connection");
    }

    /**
     * The user's subscription: nothing in this app can subscribe, so the user is not subscribed,
     * whatever the options hold.
     */
    public static boolean isSubscribed() {
        return false;
    }
}
