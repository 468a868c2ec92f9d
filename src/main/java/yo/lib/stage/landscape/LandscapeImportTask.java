/*
 * Copies a picked image from a content URI into a new unique landscape file in app storage and
 * exposes its file URI. The copy runs on a new thread, and its outcome is posted back to the
 * task's thread controller. There success goes through onLoadFinish and failure ends the task with
 * an error. Global thread counters in Log2 are raised when the thread starts.
 */
package yo.lib.stage.landscape;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.task.Task;
import rs.lib.util.ObjectUtils;

import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.skyeraser.util.StreamFileWriter;

public class LandscapeImportTask extends Task {
    private final Uri mySourceUri;
    private Uri myResultUri;

    public LandscapeImportTask(Uri sourceUri) {
        mySourceUri = sourceUri;
    }

    @Override
    protected void doStart() {
        ImportRunnable r = new ImportRunnable();

        // Counted before the thread starts so the counts appear in the error message if thread
        // creation runs out of memory.
        Log2.totalThreadCount += 1L;
        Log2.runningThreadCount += 1L;

        try {
            Thread t = new Thread(r);
            t.start();
        }
        catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + Log2.runningThreadCount + ", total=" + Log2.totalThreadCount + "\ncaused by " + ObjectUtils.stackTraceToString(e));
        }
    }

    private void performImport() {
        String scheme = mySourceUri.getScheme();
        // Only content URIs are handled; any other scheme, including file, ends the task with an
        // error.
        if ("content".equals(scheme)) {
            Context context = AndroidHost.geti().getContext();
            try {
                InputStream stream = context.getContentResolver().openInputStream(mySourceUri);
                File skyFile = new PhotoLandscapeHelper(context).createUniqueFile("landscape", 4);
                // This creates the file's parent folders; the writer then uses its parent
                // folder and name.
                skyFile.getParentFile().mkdirs();
                boolean result = StreamFileWriter.write(stream, skyFile.getParentFile(), skyFile.getName());
                if (!result) {
                    // A failed write ends the task and leaves myResultUri null.
                    loadFinished(new RsError("error", "Problem saving file path=" + mySourceUri.getPath()));
                    return;
                }

                myResultUri = Uri.parse("file://" + skyFile.getAbsolutePath());
            }
            catch (SecurityException e) {
                loadFinished(new RsError("error", "Permission denied" + "\n" + "url=" + mySourceUri));
                return;
            }
            catch (FileNotFoundException e) {
                loadFinished(new RsError(e));
                return;
            }
            loadFinished(null);
        }
        else {
            loadFinished(new RsError("error", "Unknown uri scheme " + scheme));
        }
    }
    
    /**
     * Called on the worker thread; posting lets the task finish on its own thread.
     */
    private void loadFinished(final RsError error) {
        Runnable r2;
        if (error == null) {
            r2 = new Runnable() {
                @Override
                public void run() {
                    onLoadFinish(null);
                }
            };
        }
        else {
            r2 = new Runnable() {
                @Override
                public void run() {
                    errorFinish(error);
                }
            };
        }
        myThreadController.post(r2);
    }
    
    private void onLoadFinish(RsError e) {
        // Marks the worker thread as ended; a cancelled task is left as it is without calling
        // done.
        --Log2.runningThreadCount;
        if (myIsCancelled) {
            return;
        }
        if (e != null) {
            errorFinish(e);
            return;
        }
        done();
    }

    /**
     * Null until a successful import.
     */
    public Uri getResultUri() {
        return myResultUri;
    }

    /**
     * Runs the import off the task's thread so reading and writing the stream does not block it.
     */
    private class ImportRunnable implements Runnable {
        @Override
        public void run() {
            performImport();
        }
    }
}
