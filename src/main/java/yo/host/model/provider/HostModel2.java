package yo.host.model.provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.thread.ImageCache;

/**
 * The app's options, kept in the JSON file at filePath: {"prefs": {…}}. A change is marked with
 * invalidate(); apply() then writes the file once and dispatches onChange, on the main thread.
 */
public class HostModel2 {
    private static HostModel2 ourInstance;

    public String filePath;
    public EventDispatcher onChange = new EventDispatcher();
    private JSONObject myJson = new JSONObject();
    private boolean myIsInvalid = false;

    private Runnable myApply = new Runnable() {
        @Override
        public void run() {
            apply();
        }
    };

    public static class Node {
        private JSONObject myJson;

        Node(JSONObject json) {
            myJson = json;
        }

        public JSONObject getJson() {
            return myJson;
        }
    }

    /**
     * Synchronized so that two threads asking first still share one instance.
     */
    public static synchronized HostModel2 geti() {
        if (ourInstance == null) ourInstance = new HostModel2();
        return ourInstance;
    }

    public static HostModel2 getInstance() {
        return geti();
    }

    public static HostModel2 getStore() {
        return geti();
    }

    /**
     * The preferences node; with create it is made when missing, otherwise its json may be null.
     */
    public static Node getPrefs(boolean create) {
        // Each call wraps the preferences in a new Node; only the JSON it holds matters.
        return new Node(JsonUtil.getJSONObject(geti().myJson, "prefs", create));
    }

    /**
     * Reads the file; without one the options are empty. Returns the error that stopped it.
     */
    public Error load() {
        File file = new File(filePath);
        // Reset first, so a missing file or a failed read leaves empty options rather than the
        // earlier ones.
        myJson = new JSONObject();
        if (!file.exists()) return null;
        InputStream stream = null;
        try {
            stream = new FileInputStream(file);
            JSONObject json = JsonUtil.readFromStream(stream);
            // A file that reads as null keeps the empty options.
            if (json != null) myJson = json;
            return null;
        }
        catch (Exception e) {
            // The error is returned, not thrown, and the options stay empty.
            return new Error("options read error, path=" + filePath, e);
        }
        finally {
            try {
                if (stream != null) stream.close();
            }
            catch (IOException e) {
                Log2.logException(e);
            }
        }
    }

    public synchronized void invalidate() {
        // Only the first invalidate before an apply posts; for example, three setters in a row
        // post one apply and write the file once.
        if (myIsInvalid) return;
        myIsInvalid = true;
        ImageCache.getMainController().post(myApply);
    }

    public void apply() {
        synchronized (this) {
            // The flag is cleared under the lock but written outside it; an invalidate during the
            // write posts another apply.
            if (!myIsInvalid) return;
            myIsInvalid = false;
        }
        // Without filePath, onChange is still dispatched but nothing is written.
        if (filePath != null) {
            try {
                JsonUtil.writeToFile(new File(filePath), myJson);
            }
            catch (IOException e) {
                Log2.error(e);
            }
        }
        // Dispatched even when the write failed.
        onChange.dispatch(null);
    }

    /**
     * Applies at once what was changed while the app started, instead of on the next turn of the
     * main loop.
     */
    public void start() {
        // Does nothing unless something has invalidated the options.
        apply();
    }
}
