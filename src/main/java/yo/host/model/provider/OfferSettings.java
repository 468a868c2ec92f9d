/*
 * Stores offer counters and flags at the top level of the host preferences JSON, not in a nested
 * object. Per-offer counters are keyed by the offer id plus a suffix, so the photoLandscape id
 * reads and writes "photoLandscapeOfferLaunchCount". Setters fetch the prefs with create=true,
 * write the value, then invalidate the HostModel2 store. Getters read with create=false and supply
 * a default.
 */
package yo.host.model.provider;

import java.util.Date;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.DateUtils;

public class OfferSettings {
    /**
     * These are the offer ids that getDefaultOfferLaunchCount tells apart.
     */
    public static String photoLandscapeKey = "photoLandscape";
    public static String saleKey = "sale";

    public static void setOfferLaunchCount(String id, long value) {
        JSONObject json = getOfferPrefs(true);
        JsonUtil.putLong(json, id + "OfferLaunchCount", value);
        HostModel2.getStore().invalidate();
    }

    public static long getOfferLaunchCount(String id) {
        // When nothing is stored, the per-id default from getDefaultOfferLaunchCount is used.
        return JsonUtil.getLong(getOfferPrefs(false), id + "OfferLaunchCount", getDefaultOfferLaunchCount(id));
    }

    public static void setOfferLaunchDelta(String id, long value) {
        JSONObject json = getOfferPrefs(true);
        JsonUtil.putLong(json, id + "OfferLaunchDelta", value);
        HostModel2.getStore().invalidate();
    }

    public static long getOfferLaunchDelta(String id) {
        // The delta falls back to the same per-id default as the launch count: 10 for
        // photoLandscape and 0 for sale.
        return JsonUtil.getLong(getOfferPrefs(false), id + "OfferLaunchDelta", getDefaultOfferLaunchCount(id));
    }

    /**
     * Returns 0 for the sale id and 10 for photoLandscape or any other id. equals is called on the
     * key, so a null id also gets 10.
     */
    private static int getDefaultOfferLaunchCount(String id) {
        if (photoLandscapeKey.equals(id)) {
            return 10;
        }
        else if (saleKey.equals(id)) {
            return 0;
        }
        return  10;
    }

    public static void setLastSaleDate(Date value) {
        // The date is stored as an ISO string, and getLastSaleDate parses it back with
        // DateUtils.parseIsoDateTime.
        String stringDate = DateUtils.toIsoString(value);
        JsonUtil.putString(getOfferPrefs(true), "lastSaleDate", stringDate);
        HostModel2.getStore().invalidate();
    }

    public static Date getLastSaleDate() {
        String stringDate = JsonUtil.getString(getOfferPrefs(false),"lastSaleDate");
        return DateUtils.parseIsoDateTime(stringDate);
    }

    public static boolean isRateOfferSeen() {
        JSONObject json = getOfferPrefs(false);
        return JsonUtil.getBoolean(json, "rateOfferSeen", false);
    }

    public static void setRateOfferSeen(boolean value) {
        JSONObject json = getOfferPrefs(true);
        JsonUtil.putBoolean(json, "rateOfferSeen", value);
        HostModel2.getStore().invalidate();
    }

    public static boolean isFeatureSeen(String key) {
        // A null key is rejected before the prefs are touched. Seen flags live under
        // "featureSeen_" + key and default to false.
        if (key == null) throw new RuntimeException("featureId is null");
        JSONObject json = getOfferPrefs(false);
        return JsonUtil.getBoolean(json, "featureSeen_" + key, false);
    }

    public static void setFeatureSeen(String key) {
        if (key == null) throw new RuntimeException("featureId is null");
        JSONObject json = getOfferPrefs(true);
        // The stored value is always true; this setter takes no argument to clear it.
        JsonUtil.putBoolean(json, "featureSeen_" + key, true);
        HostModel2.getStore().invalidate();
    }

    public static int getNextRateOfferLaunchCount() {
        // Returns 30 while the key is unset.
        return JsonUtil.getInt(getOfferPrefs(false), "nextRateOfferLaunchCount", 30);
    }

    /**
     * Offers share the preferences root itself; create is passed straight to HostModel2.getPrefs.
     */
    private static JSONObject getOfferPrefs(boolean create) {
        return HostModel2.getPrefs(create).getJson();
    }
}
