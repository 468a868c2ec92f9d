/*
 * Downloads one landscape file from a URL into a per-landscape cache folder and reports the local
 * file URI. It reuses a file already on disk; otherwise it streams the download into a temporary
 * ".download" file, reports percent progress, and renames the temp file to its final name on
 * success. Network callbacks hand their result back through the task's thread controller, and
 * doFinish tells the landscape manager the task ended and cancels any request still held. In beta
 * builds a static map by URL flags two tasks fetching the same file at once.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;
import androidx.annotation.NonNull;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.ANRequest;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.DownloadListener;
import com.androidnetworking.interfaces.DownloadProgressListener;
import com.google.android.gms.analytics.HitBuilders;

import java.io.File;
import java.util.HashMap;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.locale.RsLocale;
import rs.lib.net.InternetAccess;
import rs.lib.net.RequestLog;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.ObjectUtils;

import yo.lib.YoStageContext;

public class LandscapeFileDownloadTask extends Task {
    /**
     * Keyed by URL string; filled and emptied only in beta builds.
     */
    private static HashMap<String, LandscapeFileDownloadTask> ourPendingDownloadTasks; 

    private ANRequest myDownloadRequest;
    private Uri myUrl;
    private Uri myResult;
    private final String myShortId;
    /**
     * Captured at construction so beta diagnostics can show where the task was created.
     */
    private final Exception myCreateTrace;

    public LandscapeFileDownloadTask(@NonNull Uri url, String shortId) {
        myUrl = url;
        myShortId = shortId;
        myCreateTrace = new Exception();
    }

    @Override
    protected void doStart() {
        // The manager is told of the start before any early exit; doFinish reports the matching
        // finish.
        LandscapeManager.geti().onDownloadTaskStarted(this);
        final File landscapeDownloadDir = getLandscapeDownloadDir(AndroidHost.geti().getContext(), myShortId);
        landscapeDownloadDir.mkdirs();

        // The file name comes from the URL's last path segment; e.g. a URL ending in "/sky.jpg" is
        // saved as "sky.jpg" with "sky.jpg.download" as the temp file.
        final File targetFile = new File(landscapeDownloadDir, myUrl.getLastPathSegment());
        final File tempTargetFile = new File(landscapeDownloadDir, targetFile.getName() + ".download");
        final Uri resultUri = Uri.parse("file://" + targetFile.getAbsolutePath());

        if(targetFile.exists()) {
            myResult = resultUri;
            // Finishing is posted rather than done inline so done runs after doStart has returned,
            // on the task's thread.
            myThreadController.post(new Runnable() {
                @Override
                public void run() {
                    done();
                }
            });
            return;
        }

        if(Log2.isBeta) {
            String key = myUrl.toString();
            LandscapeFileDownloadTask pendingTask = ourPendingDownloadTasks.get(key);
            if (pendingTask != null) {
                Log2.error("BETA. LandscapeFileDownloadTask.doStart(), file is already being downloaded", "url=" + key + ", myCreateTrace...\n" + ObjectUtils.stackTraceToString(myCreateTrace) + ", pendingTask.myCreateTrace...\n" + ObjectUtils.stackTraceToString(pendingTask.myCreateTrace));
            }
            // Registered after the existence check, so a task that reuses a file on disk is not
            // tracked.
            ourPendingDownloadTasks.put(key, this);
        }

        if(tempTargetFile.exists()) {
            // A leftover partial file from an earlier attempt is removed so the new download
            // starts from empty.
            tempTargetFile.delete();
        }

            AndroidHost.geti().tracker.send(new HitBuilders.EventBuilder().setCategory("download").setAction("landscape file").setLabel(targetFile.getName()).build());
            RequestLog.geti().add(myUrl.toString(), myName);

            // When internet access is locked the task fails with an error instead of sending a
            // request.
            if(InternetAccess.isLocked()) {
                errorFinish(new RsError("internetAccessLocked", "Update error"));
                return;
            }
            myDownloadRequest = AndroidNetworking.download(myUrl.toString(), tempTargetFile.getParent(), tempTargetFile.getName())
                    .setTag(myUrl.toString())
                    .setPriority(Priority.MEDIUM)
                    .build();
            myDownloadRequest.setDownloadProgressListener(new DownloadProgressListener() {
                @Override
                public void onProgress(final long bytesDownloaded, final long totalBytes) {
                    // An unknown total size (zero or less) gives no progress event, which also
                    // avoids dividing by zero.
                    if(totalBytes <= 0) return;
                    if(LandscapeFileDownloadTask.this.myIsFinished) return;
                    if(getThreadController().isDisposed()) {
                        if (Log2.isBeta) {
                            String message = "[BETA] thread controller is disposing, myUrl=" + myUrl + ", landscapeId=" + myShortId + ", myCreateTrace...\n" + ObjectUtils.stackTraceToString(LandscapeFileDownloadTask.this.myCreateTrace);
                            throw new RuntimeException(message);
                        }
                        return;
                    }
                    // Percent is rounded; e.g. 512 of 2048 bytes gives 25, reported as 25 of 100.
                    int p = Math.round(bytesDownloaded * 100f / totalBytes);
                    LandscapeFileDownloadTask.this.progress(p, 100);
                }
            });

            Log2.log("LandscapeFileDownloadTask, startDownload(), url=" + myUrl);

            myDownloadRequest.startDownload(new DownloadListener() {
                @Override
                public void onDownloadComplete() {
                    // when network code finished
                    myDownloadRequest.setDownloadProgressListener(null);

                    log("downloadFile: %s onDownloadComplete", myUrl);

                    if(isCancelled()) return;
                    // The download only appears under its final name once complete, so an
                    // interrupted download is not taken for a finished file on the next start.
                    if (tempTargetFile.renameTo(targetFile)) {
                        myResult = resultUri;
                        myThreadController.post(new Runnable() {
                            @Override
                            public void run() {
                                done();
                            }
                        });
                    } else {
                        log("downloadFile: ERROR renaming %s to %s", tempTargetFile.getAbsolutePath(), targetFile.getAbsolutePath());
                        Runnable r = new Runnable() {
                            @Override
                            public void run() {
                                // A task that has already finished is not finished twice.
                                if(myIsFinished) {
                                    return;
                                }

                                myDownloadRequest = null;
                                errorFinish(new RsError(new RuntimeException("Error saving download file as landscape file")));
                            }

                            ;
                        };

                        myThreadController.post(r);
                    }
                }

                @Override
                public void onError(ANError error) {
                    myDownloadRequest.setDownloadProgressListener(null);

                    // The status code is 0 when the error carries no HTTP response.
                    int statusCode = error.getResponse() != null ? error.getResponse().code() : 0;
                    log("downloadFile: %s , code=%d ", myUrl, statusCode);

                    // The error shown wraps the library error with a translated "Network error"
                    // message.
                    String msg = RsLocale.translate("Network error");
                    final RsError rsError = new RsError(error, msg);

                    Runnable r = new Runnable() {
                        @Override
                        public void run() {
                            if (myIsFinished) {
                                boolean beta = Log2.isBeta;
                                return;
                            }

                            myDownloadRequest = null;
                            errorFinish(rsError);
                        }
                    };

                    myThreadController.post(r);
                }
            });
    }

    @Override
    protected void doFinish(TaskEvent event) {
        // Unregisters the task from the manager and the beta map, then cancels and destroys a
        // request that is still held.
        LandscapeManager.geti().onDownloadTaskFinish(this);
        if (Log2.isBeta) {
            String key = myUrl.toString();
            ourPendingDownloadTasks.remove(key);
        }
        if(myDownloadRequest != null) {
            myDownloadRequest.setDownloadProgressListener(null);
            myDownloadRequest.cancel(true);
            myDownloadRequest.destroy();
        }
    }

    public static File getDownloadDir(Context context) {
        // External cache is preferred; the internal cache is used when getExternalCacheDir returns
        // null because shared storage is unavailable.
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return new File(dir, YoStageContext.DOWNLOAD_DIR_NAME);
    }

    /**
     * Each landscape gets its own subfolder, named by its short id, under the shared download
     * folder.
     */
    public static File getLandscapeDownloadDir(Context context, String id) {
        File result = getDownloadDir(context);
        result = new File(result, id);
        return result;
    }

    public Uri getUrl() {
        return myUrl;
    }

    public Uri getLocalUri() {
        return myResult;
    }

    public String toString() {
        String s = myUrl.toString();
        String resource = s;
        // Only .png and .jpg URLs are shortened to their file name; others appear whole.
        if(s.endsWith(".png") || s.endsWith(".jpg")) resource = resource.substring(resource.lastIndexOf("/") + 1);
        return super.toString() + ", resource=" + resource;
    }

    public String getShortId() {
        return this.myShortId;
    }

    protected void log(String format, Object... args) {
        // Writes to the global log with the task description prefixed, then to the task's own log.
        Log2.log("Task", super.toString() + "::" + format, args);
        super.log(format, args);
    }

    static {
        LandscapeFileDownloadTask.ourPendingDownloadTasks = new HashMap<String, LandscapeFileDownloadTask>();
    }

}
