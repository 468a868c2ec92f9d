package yo.host.model.provider;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.json.JsonUtil;

/**
 * The landscapes shown from the internet: each url with the time it was last shown, in the
 * options' "urlHistory".
 */
public class UrlHistory {
    public static void add(String url, long time) {
        JSONObject history = JsonUtil.getJSONObject(HostModel2.getPrefs(true).getJson(), "urlHistory", true);
        try {
            // Showing a url again replaces its time, so each url is kept once.
            history.put(url, time);
        } catch (JSONException e) {
            // A failed put is only logged, and the store is still invalidated.
            Log2.logException(e);
        }
        HostModel2.getStore().invalidate();
    }
}
