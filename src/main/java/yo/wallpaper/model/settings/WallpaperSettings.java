package yo.wallpaper.model.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.model.provider.HostModel2;

/**
 * Static accessors over the "wallpaper" object in the host preferences; getters read without
 * creating it and fall back to defaults, setters create it and invalidate the store.
 */
public class WallpaperSettings {

    public static boolean isParallaxEnabled() {
        // When nothing is stored, parallax is on and the offer is visible.
        return JsonUtil.getBoolean(getWallpaperJson(false), "parallax", true);
    }

    /**
     * The widgets offer shows over the wallpaper until it is closed or has faded out.
     */
    public static boolean isWidgetsOfferVisible() {
        return JsonUtil.getBoolean(getWallpaperJson(false), "widgetsOfferVisible", true);
    }

    public static void setWidgetsOfferVisible(boolean value) {
        JsonUtil.putBoolean(getWallpaperJson(true), "widgetsOfferVisible", value);
        // Every setter invalidates the store after it writes, as the class rule asks.
        HostModel2.getStore().invalidate();
    }

    public static void setWidgetsOfferOpened(boolean value) {
        JsonUtil.putBoolean(getWallpaperJson(true), "widgetsOfferOpened", value);
        HostModel2.getStore().invalidate();
    }

    /**
     * The offer gets its close button once the user has opened it.
     */
    public static boolean isCloseButtonEnabled() {
        // This reads the key that setWidgetsOfferOpened() writes, and it stays false until that
        // has been called.
        return JsonUtil.getBoolean(getWallpaperJson(false), "widgetsOfferOpened", false);
    }

    /**
     * Getters pass false and setters pass true, so only a write creates the prefs and the
     * "wallpaper" object.
     */
    private static JSONObject getWallpaperJson(boolean create) {
        JSONObject prefsJson = HostModel2.getPrefs(create).getJson();
        return JsonUtil.getJSONObject(prefsJson, "wallpaper", create);
    }
}
