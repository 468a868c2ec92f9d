/*
 * Keeps a process-wide map from landscape id to LandscapeInfo, reached through geti, and persists
 * the local-info part of its entries as JSON. readJson builds a LandscapeInfo for each stored
 * entry from its id parsed as a Uri, registers it through put, and then attaches its local info.
 * writeJson writes back only the entries that have local info. put and remove accept only the main
 * thread and throw otherwise, while get is synchronized and has no thread check. onLocalChange is
 * a separate dispatcher that dispatchLocalChange fires with a null event.
 */
package yo.lib.stage.landscape;

import android.net.Uri;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;

/**
 * Landscape info collection provides access to local landscape info
 */
public class LandscapeInfoCollection {

        /**
         * An event of type "change" that carries a list of landscape infos in its public field.
         */
        public static class NewLandscapes extends Event {
                public List<LandscapeInfo> landscapes;

                public NewLandscapes() {
                        super("change");
                }
        }

        public EventDispatcher onLocalChange = new EventDispatcher();

        private HashMap<String, LandscapeInfo> myInfoMap = new HashMap<>();

        private static LandscapeInfoCollection ourInstance;

        /**
         * A second construction is only logged, not blocked. Instances built directly are never
         * stored as ourInstance.
         */
        public LandscapeInfoCollection() {
                if (ourInstance != null) Log2.error("LandscapeInfoCollection() called for the second time");
        }

        /**
         * Throws on an id that is already in the map, whether it came from this array or from an
         * earlier put, and on an id that doesn't start with "http". Because it calls put, it must
         * run on the main thread.
         */
        public void readJson(JSONArray array) throws JSONException {
                for (int i = 0; i < array.length(); i++) {
                        JSONObject o = array.getJSONObject(i);
                        LocalLandscapeInfo localInfo = LocalLandscapeInfo.fromJson(o);
                        String id = localInfo.getId();

                        LandscapeInfo info = myInfoMap.get(id);
                        if (info != null) {
                                throw new RuntimeException("landscape info already present for id " + id);
                        }

                        // The check is a plain prefix test, so ids starting with "https" also
                        // pass.
                        if (!id.startsWith("http")) {
                                throw new RuntimeException("unexpected landscapeId in url " + id);
                        }

                        // The local info is attached after put, so the info is already in the map
                        // when it gets it.
                        info = new LandscapeInfo(Uri.parse(id));
                        put(info);
                        info.setLocalInfo(localInfo);

                }
        }

        public void writeJson(JSONArray array) {
                // HashMap iteration order is unspecified, so the order of the written array can
                // differ between runs.
                Set<String> localIds = myInfoMap.keySet();
                for (String localId : localIds) {
                        LandscapeInfo info = myInfoMap.get(localId);
                        LocalLandscapeInfo localInfo = info.getLocalInfo();
                        if (localInfo == null) {
                                //no local info available yet
                                continue;
                        }

                        JSONObject json = localInfo.toJson();
                        array.put(json);
                }
        }

        /**
         * Thread safe method to update collection with an item
         */
        @MainThread
        public synchronized void put(LandscapeInfo info) {

                // Any caller off the main thread gets a RuntimeException before the map is
                // touched.
                if (AndroidHost.geti().mainThreadController.getThread() != Thread.currentThread()) {
                        throw new RuntimeException("Not main thread");
                }

                // A null info is logged and ignored, not thrown.
                if (info == null) {
                        Log2.error("LandscapeInfoCollection.put(), info missing");
                        return;
                }

                String id = info.getId();
                // isEmpty covers both a null id and an empty one.
                if (TextUtils.isEmpty(id)) {
                        throw new RuntimeException("landscapeId can't be null");
                }

                // The duplicate check throws only in debug builds. Elsewhere a second put with the
                // same id replaces the earlier info.
                if (Log2.debug && myInfoMap.containsKey(id)) {
                        throw new RuntimeException("Info collection already has item for " + id);
                }

                myInfoMap.put(id, info);
        }

        @Nullable
        public synchronized LandscapeInfo get(@NonNull String landscapeId) {
                // The @NonNull annotation isn't enforced at run time, so null is rejected here
                // explicitly.
                if (landscapeId == null) {
                        throw new RuntimeException("landscapeId can't be null!!!");
                }
                return myInfoMap.get(landscapeId);
        }

        /**
         * Complement method to {@link #put(LandscapeInfo)}
         */
        public void remove(@NonNull String landscapeId) {
                if (landscapeId == null) {
                        throw new RuntimeException("landscapeId can't be null!!!");
                }

                if (AndroidHost.geti().mainThreadController.getThread() != Thread.currentThread()) {
                        throw new RuntimeException("Not main thread");
                }
                // Removing an id that isn't present leaves the map unchanged.
                myInfoMap.remove(landscapeId);
        }

        /**
         * Static synchronization makes concurrent first calls create only one instance.
         */
        public static synchronized LandscapeInfoCollection geti() {
                if (ourInstance == null) {
                        ourInstance = new LandscapeInfoCollection();
                }
                return ourInstance;
        }

        /**
         * Returns null both for an unknown id and for a known entry that has no local info yet.
         */
        @Nullable
        public LocalLandscapeInfo getLocalInfo(String localId) {
                LandscapeInfo info = myInfoMap.get(localId);
                if (info == null) {
                        return null;
                }
                return info.getLocalInfo();
        }

        public void dispatchLocalChange() {
                onLocalChange.dispatch(null);
        }
}
