/*
 * Tracks manifest-load tasks by landscape id and file-download tasks by url string while they run,
 * so that callers can look up a task that is already running for the same key. Tasks report
 * through the start and finish callbacks, which add and remove map entries. init must run before
 * geti returns an instance. The manifest map is guarded by main-thread checks, and the download
 * map by synchronized methods.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;

import java.util.HashMap;
import java.util.Map;

import rs.lib.AndroidHost;
import rs.lib.task.Task;

public class LandscapeManager {
        public static final String LOG_TAG = "LandscapeManager";
        private static LandscapeManager ourInstance;

        private final Context myContext;

        private Map<String, LandscapeManifestLoadTask> myPendingManifestLoadTasks = new HashMap<>();
        private Map<String, LandscapeFileDownloadTask> myPendingDownloadTasks = new HashMap<>();
        private Thread myDownloadTaskStartThread;


        private LandscapeManager(Context context) {
                myContext = context;
        }


        /**
         * Each call replaces the instance, and the replaced instance's pending maps go with it.
         */
        public static void init(Context context) {
                ourInstance = new LandscapeManager(context);
        }

        /**
         * Returns null until init has run.
         */
        public static LandscapeManager geti() {
                return ourInstance;
        }

        @Nullable
        @UiThread
        public Task findPendingManifestLoadTask(String landscapeId) {
                if (AndroidHost.geti().mainThreadController.getThread() != Thread.currentThread()) {
                        throw new RuntimeException("Not main thread");
                }

                LandscapeManifestLoadTask task = myPendingManifestLoadTasks.get(landscapeId);
                // log has an empty body, but its arguments, including the boxed boolean, are still
                // evaluated.
                log("findPendingManifestLoadTask: %s, pending=%b", landscapeId, task != null);
                return task;
        }

        @UiThread
        public void onManifestTaskStarted(LandscapeManifestLoadTask task) {
                String landscapeId = task.getLandscapeId();
                log("onManifestTaskStarted: %s", landscapeId);
                if (AndroidHost.geti().mainThreadController.getThread() != Thread.currentThread()) {
                        throw new RuntimeException("Not main thread");
                }

                // A second start for the same id overwrites the earlier entry.
                myPendingManifestLoadTasks.put(landscapeId, task);
        }

        @UiThread
        public void onManifestTaskFinish(LandscapeManifestLoadTask task) {
                String landscapeId = task.getLandscapeId();
                log("onManifestTaskFinish: %s, success=%b", landscapeId, task.isSuccess());
                if (AndroidHost.geti().mainThreadController.getThread() != Thread.currentThread()) {
                        throw new RuntimeException("Not main thread");
                }
                // The entry is removed whether the task succeeded or failed; success is only
                // logged.
                myPendingManifestLoadTasks.remove(landscapeId);
        }

        @Nullable
        @UiThread
        public synchronized LandscapeFileDownloadTask findPendingDownloadTask(String url) {
                LandscapeFileDownloadTask task = myPendingDownloadTasks.get(url);
                log("findPendingDownloadTask: %s, pending=%b", url, task != null);
                return task;
        }

        @UiThread
        public synchronized void onDownloadTaskStarted(LandscapeFileDownloadTask task) {
                // The key is the Uri's string form, which is the same string
                // findPendingDownloadTask must be given.
                String url = task.getUrl().toString();
                log("onDownloadTaskStarted: %s", url);
                myPendingDownloadTasks.put(url, task);
        }

        @UiThread
        public synchronized void onDownloadTaskFinish(LandscapeFileDownloadTask task) {
                String url = task.getUrl().toString();
                log("onDownloadTaskFinish: %s, success=%b", url, task.isSuccess());
                myPendingDownloadTasks.remove(url);
        }

        /**
         * Has an empty body, so no call to it produces output.
         */
        private void log(String format, Object... args) {
        }
}
