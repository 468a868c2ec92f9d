/*
 * Reads and writes notification preferences kept in a "notification" JSON object inside the host
 * preferences returned by HostModel2.getPrefs. Getters ask for that object with create=false and
 * pass JsonUtil a default: true for each flag and "default" for the theme. Setters ask with
 * create=true so the object exists before the write, then call invalidate() on the HostModel2
 * store. isForecastEnabled also honours the widget manager's forecast restriction, and getTheme
 * can swap the default theme for "day" depending on the device.
 */
package yo.host.model.provider;

import android.os.Build;

import org.json.JSONObject;

import rs.lib.AppUtils;
import rs.lib.Log2;
import rs.lib.json.JsonUtil;

import yo.host.Host;

public class NotificationSettings {

    public static boolean isEnabled() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enable", true);
    }

    public static void setEnabled(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enable", value);
        // getNotificationJson(true) has already invalidated once before the write; this call runs
        // after the new value is in place.
        HostModel2.getStore().invalidate();
    }

    public static boolean isTemperatureEnabled() {
        // "temperature" is a nested object, and the read path does not create it.
        JSONObject tempJson = JsonUtil.getJSONObject(getNotificationJson(false), "temperature");
        return JsonUtil.getBoolean(tempJson, "enabled", true);
    }

    public static void setTemperatureEnabled(boolean value) {
        // The trailing true creates the nested "temperature" object when it is absent, so the
        // write below has a target.
        JSONObject tempJson = JsonUtil.getJSONObject(getNotificationJson(true), "temperature", true);
        JsonUtil.putBoolean(tempJson, "enabled", value);
        HostModel2.getStore().invalidate();
    }

    public static boolean isEnabledOnLockScreen() {
        return JsonUtil.getBoolean(getNotificationJson(false), "enableOnLockScreen", true);
    }

    public static void setEnabledOnLockScreen(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableOnLockScreen", value);
        HostModel2.getStore().invalidate();
    }

    /**
     * With create=true the prefs and the "notification" object are requested with creation, and
     * the store is invalidated at once, even before the caller writes anything.
     */
    private static JSONObject getNotificationJson(boolean create) {
        JSONObject prefsJson = HostModel2.getPrefs(create).getJson();
        JSONObject json =  JsonUtil.getJSONObject(prefsJson, "notification", create);
        if (create) {
            HostModel2.getStore().invalidate();
        }
        return json;
    }

    public static boolean isForecastEnabled() {
        // While the widget manager restricts the forecast, this returns false whatever is stored,
        // except in developer mode; setForecastEnabled still stores the user's choice.
        if (Host.getInstance().getWidgetManager().isForecastRestricted() && !Log2.developerMode) {
            return false;
        }
        return JsonUtil.getBoolean(getNotificationJson(false), "enableForecast", true);
    }

    public static void setForecastEnabled(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableForecast", value);
        HostModel2.getStore().invalidate();
    }

    public static String getTheme() {
        JSONObject json = getNotificationJson(false);
        // True when the manufacturer contains this token, ignoring case, and the model contains
        // neither "Nexus" nor "Y", which are matched case-sensitively.
        boolean isNonHuaweiHuawei = Build.MANUFACTURER.toLowerCase().indexOf("Huawei".toLowerCase()) != -1 && Build.MODEL.indexOf("Nexus") == -1 && Build.MODEL.indexOf("Y") == -1;
        // these devices get the day theme in place of the default one
        boolean useDayTheme = AppUtils.isMiui;
        useDayTheme = useDayTheme || isNonHuaweiHuawei;
        // Each further manufacturer is matched as a case-insensitive substring of
        // Build.MANUFACTURER.
        useDayTheme = useDayTheme || Build.MANUFACTURER.toLowerCase().indexOf("Letv".toLowerCase()) != -1;
        useDayTheme = useDayTheme || Build.MANUFACTURER.toLowerCase().indexOf("Coolpad".toLowerCase()) != -1;
        useDayTheme = useDayTheme || Build.MANUFACTURER.toLowerCase().indexOf("asus".toLowerCase()) != -1;
        useDayTheme = useDayTheme || Build.MANUFACTURER.toLowerCase().indexOf("LeMobile".toLowerCase()) != -1;
        useDayTheme = useDayTheme || Build.MANUFACTURER.toLowerCase().indexOf("nubia".toLowerCase()) != -1;
        String theme = JsonUtil.getString(json, "theme", "default");
        // Only a theme equal to "default", ignoring case, is replaced. For example, an unset theme
        // on a matched device returns "day", and any other stored name is returned unchanged.
        if(useDayTheme && "default".equalsIgnoreCase(theme)) theme = "day";
        return theme;
    }

    public static void setTheme(String value) {
        JsonUtil.putString(getNotificationJson(true), "theme", value);
        HostModel2.getStore().invalidate();
    }

    public static boolean isLandscapeNotificationsEnabled() {
        // LandscapeNotificationController checks this flag before it loads any landscape
        // thumbnail.
        return JsonUtil.getBoolean(getNotificationJson(false), "enableLandscapeNotifications", true);
    }

    public static void setLandscapeNotificationsEnabled(boolean value) {
        JsonUtil.putBoolean(getNotificationJson(true), "enableLandscapeNotifications", value);
        HostModel2.getStore().invalidate();
    }
}
