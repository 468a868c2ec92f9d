package yo.host.model.provider;

import android.content.pm.PackageManager;

import org.json.JSONObject;

import rs.lib.AndroidHost;
import rs.lib.json.JsonUtil;

import yo.host.model.HostModel;

/**
 * Static accessors over the app's own values in the host preferences: the client id, the hour
 * offset, the version code at install and the launch count. Getters read without creating the
 * preferences, setters create them and invalidate the store.
 */
public class EditionHelper {

    public static String getClientId() {
        return JsonUtil.getString(getPrefsJson(false), "clientId");
    }

    public static void setClientId(String value) {
        JsonUtil.putString(getPrefsJson(true), "clientId", value);
        HostModel2.getStore().invalidate();
    }

    /**
     * Hours the user has moved the clock by.
     */
    public static int getHourOffset() {
        return JsonUtil.getInt(getPrefsJson(false), "hourOffset", 0);
    }

    public static void setHourOffset(int value) {
        JsonUtil.putInt(getPrefsJson(true), "hourOffset", value);
        HostModel2.getStore().invalidate();
    }

    public static void setInstallVersionCode(int value) {
        JsonUtil.putInt(getPrefsJson(true), "installVersionCode", value);
        HostModel2.getStore().invalidate();
    }

    public static long getLaunchCount() {
        return JsonUtil.getLong(getPrefsJson(false), "launchCount", 0);
    }

    private static JSONObject getPrefsJson(boolean create) {
        return HostModel2.getPrefs(create).getJson();
    }

    /**
     * The user agreed to rate the app.
     */
    public static void onRateAccepted() {
        JsonUtil.putBoolean(getPrefsJson(true), "rateAccepted", true);
        HostModel2.getStore().invalidate();
    }

    /**
     * This is the full edition and the free one ("yo.app.free") is installed too.
     */
    public static boolean hasBothEditionsInstalled() {
        if (!HostModel.isUnlimited()) return false;
        try {
            AndroidHost.geti().getContext().getPackageManager().getPackageInfo("yo.app.free", 0);
            return true;
        }
        catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * The scene's surprises (clouds of odd shapes, holiday decorations) are shown; on unless the
     * user turned them off.
     */
    public static boolean isFunEnabled() {
        return JsonUtil.getBoolean(getPrefsJson(false), "funEnabled", true);
    }

    /**
     * Photo landscapes may move as if seen from a turning head; on unless the user turned it off.
     */
    public static boolean isPhotoAnimationEnabled() {
        return JsonUtil.getBoolean(getPrefsJson(false), "photoAnimationEnabled", true);
    }

    /**
     * The free edition, where the full version can be bought.
     */
    public static boolean isFree() {
        return !HostModel.isUnlimited();
    }

    /**
     * The full version can be bought in the app, as the Play Store sells it.
     */
    public static boolean isPurchaseAvailable() {
        return !HostModel.alternativeStore;
    }

    /**
     * The info flow (precipitation chance, landscape and weather state) is shown over the scene; on
     * unless the user turned it off.
     */
    public static boolean isInfoFlowEnabled() {
        return JsonUtil.getBoolean(getPrefsJson(false), "infoFlowEnabled", true);
    }

    /**
     * The user has opened the main screen's slide panel.
     */
    public static void onSlidePanelOpen() {
        JsonUtil.putBoolean(getPrefsJson(true), "slidePanelOpened", true);
        HostModel2.getStore().invalidate();
    }

    /**
     * The user has closed the main screen's slide panel.
     */
    public static void onSlidePanelClose() {
        JsonUtil.putBoolean(getPrefsJson(true), "slidePanelClosed", true);
        HostModel2.getStore().invalidate();
    }

    /**
     * The user has made a landscape from a photo.
     */
    public static void notifyPhotoLandscapeMade() {
        JsonUtil.putBoolean(getPrefsJson(true), "photoLandscapeMade", true);
        HostModel2.getStore().invalidate();
    }
}
