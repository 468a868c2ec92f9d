package yo.host.model.provider;

import android.os.Bundle;

import org.json.JSONObject;

import java.util.Iterator;

import rs.lib.json.JsonUtil;

/**
 * The photo-landscape settings kept in the host preferences under "photoLandscapeParams"; they go
 * with a photo to the sky eraser as a Bundle, and what comes back is written again.
 */
public class PhotoLandscapeParams {
    private static final String KEY = "photoLandscapeParams";

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        JSONObject json = JsonUtil.getJSONObject(HostModel2.getPrefs(false).getJson(), KEY);
        if (json == null) return bundle;
        Iterator<String> it = json.keys();
        while (it.hasNext()) {
            String key = it.next();
            // Every value goes as a string; optString turns numbers and booleans into their text.
            bundle.putString(key, json.optString(key));
        }
        return bundle;
    }

    public void apply(Bundle bundle) {
        // Created when missing, so this works before any params were ever kept.
        JSONObject json = JsonUtil.getJSONObject(HostModel2.getPrefs(true).getJson(), KEY, true);
        // Bundle keys overwrite kept ones; keys only in the options stay.
        for (String key : bundle.keySet()) {
            JsonUtil.putString(json, key, bundle.getString(key));
        }
        HostModel2.getStore().invalidate();
    }
}
