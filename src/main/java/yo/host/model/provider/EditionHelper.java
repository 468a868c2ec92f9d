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
        // 0 when never set, meaning the clock is not moved.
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

    public static void setLaunchCount(long value) {
        JsonUtil.putLong(getPrefsJson(true), "launchCount", value);
        HostModel2.getStore().invalidate();
    }

    /**
     * The main screen's guides that run once: the introduction, the inspector opened for the user,
     * and the hint after it, which is skipped when the inspector is closed before it shows.
     */
    public static boolean isIntroGuideSeen() {
        return JsonUtil.getBoolean(getPrefsJson(false), "introGuideSeen", false);
    }

    public static void setIntroGuideSeen(boolean value) {
        putBoolean("introGuideSeen", value);
    }

    public static boolean isInspectorGuideSeen() {
        return JsonUtil.getBoolean(getPrefsJson(false), "inspectorGuideSeen", false);
    }

    public static void setInspectorGuideSeen(boolean value) {
        putBoolean("inspectorGuideSeen", value);
    }

    public static boolean isPostInspectorGuideSeen() {
        return JsonUtil.getBoolean(getPrefsJson(false), "postInspectorGuideSeen", false);
    }

    public static void setPostInspectorGuideSeen(boolean value) {
        putBoolean("postInspectorGuideSeen", value);
    }

    public static boolean isPostInspectorGuideSkipped() {
        return JsonUtil.getBoolean(getPrefsJson(false), "postInspectorGuideSkipped", false);
    }

    public static void setPostInspectorGuideSkipped(boolean value) {
        putBoolean("postInspectorGuideSkipped", value);
    }

    /**
     * The warning that the app is installed on external storage shows again; on until the user
     * unchecks "Show again".
     */
    public static boolean isExternalStorageWarningEnabled() {
        // Defaults to true, so a fresh install shows the warning.
        return JsonUtil.getBoolean(getPrefsJson(false), "externalStorageWarningEnabled", true);
    }

    public static void setExternalStorageWarningEnabled(boolean value) {
        putBoolean("externalStorageWarningEnabled", value);
    }

    /**
     * The app's setup has been run (MainFragment.scheduleStartup), and confirmed.
     */
    public static boolean isSetupDone() {
        return JsonUtil.getBoolean(getPrefsJson(false), "setupDone", false);
    }

    public static boolean isSetupConfirmed() {
        return JsonUtil.getBoolean(getPrefsJson(false), "setupConfirmed", false);
    }

    public static void setSetupDone(boolean value) {
        putBoolean("setupDone", value);
    }

    public static void setSetupConfirmed(boolean value) {
        putBoolean("setupConfirmed", value);
    }

    /**
     * The user agreed to rate the app (onRateAccepted), so the rating prompt is not shown again.
     */
    public static boolean isRatingSuppressed() {
        // Reads "rateAccepted", the key that onRateAccepted writes; the method names differ, but
        // the key is shared.
        return JsonUtil.getBoolean(getPrefsJson(false), "rateAccepted", false);
    }

    /**
     * The landscape has been shown on the main screen.
     */
    public static boolean isLandscapeVisited(String landscapeId) {
        // One key per landscape, for example "landscapeVisited_com.yowindow.village".
        return JsonUtil.getBoolean(getPrefsJson(false), "landscapeVisited_" + landscapeId, false);
    }

    public static void onLandscapeVisit(String landscapeId) {
        // If the landscape is already visited, this returns before writing, so nothing is
        // invalidated and the file is not rewritten.
        if (isLandscapeVisited(landscapeId)) return;
        putBoolean("landscapeVisited_" + landscapeId, true);
    }

    /**
     * How many times a new landscape has been offered.
     */
    public static int getNewLandscapeOfferCount() {
        return JsonUtil.getInt(getPrefsJson(false), "newLandscapeOfferCount", 0);
    }

    public static void setNewLandscapeOfferCount(int value) {
        JsonUtil.putInt(getPrefsJson(true), "newLandscapeOfferCount", value);
        HostModel2.getStore().invalidate();
    }

    /**
     * The user has the full version; no store is asked here (HostModel.fullVersion).
     */
    public static boolean isFullVersion() {
        // Reads the static field, not the options; no key is kept for it.
        return HostModel.fullVersion;
    }

    /**
     * The user has tapped the landscape button of the main screen.
     */
    public static void onLandscapeButtonClick() {
        putBoolean("landscapeButtonClicked", true);
    }

    /**
     * Every write goes through the prefs node with create=true and then invalidates. Without the
     * invalidate, the change would stay in memory and never reach the file.
     */
    private static void putBoolean(String key, boolean value) {
        JsonUtil.putBoolean(getPrefsJson(true), key, value);
        HostModel2.getStore().invalidate();
    }

    /**
     * Getters pass false, so reading never adds an empty prefs node.
     */
    private static JSONObject getPrefsJson(boolean create) {
        return HostModel2.getPrefs(create).getJson();
    }

    /**
     * The user agreed to rate the app.
     */
    public static void onRateAccepted() {
        // The same write as putBoolean; the flag is only ever set true here.
        JsonUtil.putBoolean(getPrefsJson(true), "rateAccepted", true);
        HostModel2.getStore().invalidate();
    }

    /**
     * This is the full edition and the free one ("yo.app.free") is installed too.
     */
    public static boolean hasBothEditionsInstalled() {
        // The free edition never reports both, even when the full one is installed.
        if (!HostModel.isUnlimited()) return false;
        try {
            // Only whether the package is found matters; flags 0 asks for no extra package info.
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
        // Defaults to true until the user turns it off.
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
        // Follows the edition alone; no purchase is taken into account.
        return !HostModel.isUnlimited();
    }

    /**
     * The full version can be bought in the app, as the Play Store sells it.
     */
    public static boolean isPurchaseAvailable() {
        // Follows the store alone, not the edition.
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
        // Only records that the panel was opened; nothing here clears the flag.
        putBoolean("slidePanelOpened", true);
    }

    /**
     * The user has closed the main screen's slide panel.
     */
    public static void onSlidePanelClose() {
        putBoolean("slidePanelClosed", true);
    }

    /**
     * The user has made a landscape from a photo.
     */
    public static void notifyPhotoLandscapeMade() {
        // Written with create=true and then invalidated, like putBoolean, so it reaches the file.
        JsonUtil.putBoolean(getPrefsJson(true), "photoLandscapeMade", true);
        HostModel2.getStore().invalidate();
    }
}
