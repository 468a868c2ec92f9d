/*
 * Downloads one URL into memory on a new thread and reports the run as LoaderEvents dispatched
 * through the ImageCache controller. start2 registers the download and starts the worker, which
 * checks InternetAccess before doing a blocking request on the shared OkHttp client.
 * handleResponse copies the body into data while sending progress events, then sends
 * onLoaderComplete. Failures become onLoaderIOError events that carry an RsError.
 */
package rs.lib.net;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.event.EventTarget;
import rs.lib.util.ObjectUtils;
import rs.lib.thread.ImageCache;
import rs.lib.thread.ThreadController2;

public class HttpDownloader extends EventTarget {
    private final ThreadController2 eventController;
    public String cachePath;
    private String url;
    /**
     * Built once in the static block with 10-second connect, read and write timeouts;
     * OkHttpStreams reuses it.
     */
    private static OkHttpClient sharedClient;
    /**
     * Running count added to in copyStream and sent with each progress event.
     */
    private int bytesRead;
    /**
     * Taken from the response body as an int; OkHttp reports -1 when the length is unknown.
     */
    private int contentLength;
    private byte[] data;

    public static OkHttpClient getSharedClient() {
        return sharedClient;
    }

    /**
     * Each call starts a new thread for the worker; the counters are read back in the
     * out-of-memory message.
     */
    public void start2(String url) {
        this.url = url;

        DownloadRegistry.get().register(url, cachePath);
        Log2.totalDownloads++;
        Log2.activeDownloads++;
        try {
            new Thread(worker).start();
        }
        catch (OutOfMemoryError e) {
            throw new RuntimeException("Looks like too many download threads, running=" + Log2.activeDownloads + ", total=" + Log2.totalDownloads + "\n" + Log2.dump() + "\ncaused by " + ObjectUtils.describe(e));
        }
    }

    public byte[] getData() {
        return data;
    }

    public void cancel() {
    }

    /**
     * Copies in chunks of up to 4096 bytes and sends one progress event per chunk read.
     */
    private void copyStream(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[4096];

        while (true) {
            int n = input.read(buffer);
            if (n == -1) {
                break;
            }
            bytesRead += n;
            output.write(buffer, 0, n);
            dispatchEvent(new LoaderEvent("onLoaderProgress", bytesRead, contentLength), eventController);
        }
    }

    public HttpDownloader() {
        this.eventController = ImageCache.getController();
    }

    private Runnable worker = new Runnable() {
        public void run() {

            // onLoaderStart is sent before the lock check, so listeners see a start even for a
            // refused download.
            dispatchEvent(new LoaderEvent("onLoaderStart"), eventController);

            if (InternetAccess.isLocked()) {
                reportError(new RsError("internetAccessLocked", "Update error"));
                return;
            }

            Request.Builder builder = new Request.Builder();
            builder.url(url);

            Request request = builder.build();

            try {
                // Blocks the worker thread until headers arrive or the 10-second timeouts fire.
                Response response = sharedClient.newCall(request).execute();
                if (response == null) {
                    log("response null");
                    RsError error = new RsError("error", "response null");

                    dispatchEvent(new LoaderEvent("onLoaderIOError", error), eventController);
                    return;
                }

                handleResponse(response);
            }
            catch (SocketTimeoutException e) {
                Log2.log("timeout error...\n" + e);
                dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), eventController);
            }
            catch (IOException e) {
                log("error=%s", e);
                dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), eventController);
            }
            catch (Exception e) {
                log("error=%s", e);
                dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), eventController);
            }
            Log2.activeDownloads--;
        }

        private void handleResponse(Response response) {
            InputStream responseStream = null;
            ByteArrayOutputStream bos = null;

            try {
                int code = response.code();
                boolean isSuccessful = response.isSuccessful();
                log("response code=%d, successful=%b", code, isSuccessful);
                // isSuccessful covers codes 200 to 299; others close the response and send an
                // IOError event.
                if (!isSuccessful) {
                    response.close();
                    reportError(new Exception("Http error: code=" + code));
                    return;
                }

                {
                    long contentLength = response.body().contentLength();
                    log("response contentLength=%d", contentLength);
                    HttpDownloader.this.contentLength = (int) contentLength;
                }

                responseStream = new BufferedInputStream(response.body().byteStream());

                bos = new ByteArrayOutputStream();

                copyStream(responseStream, bos);

                // data is set before onLoaderComplete, so listeners can read it with getData.
                data = bos.toByteArray();
                log("reading response data finished");

                dispatchEvent(new LoaderEvent("onLoaderComplete"), eventController);

            }
            catch (IOException e) {
                log("handle response error=%s", e);
                dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(e)), eventController);
            }
            finally {

                // Both streams are closed even on failure, and errors from closing are ignored.
                if (responseStream != null) {
                    try {
                        responseStream.close();
                    }
                    catch (IOException e) {
                    }
                }
                if (bos != null) {
                    try {
                        bos.close();
                    }
                    catch (IOException e) {
                    }
                }
            }

        }

        private void reportError(Exception exception) {
            dispatchEvent(new LoaderEvent("onLoaderIOError", new RsError(exception)), eventController);
        }

        private void log(String format, Object... args) {
        }

    };

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(10, TimeUnit.SECONDS);
        builder.readTimeout(10, TimeUnit.SECONDS);
        builder.writeTimeout(10, TimeUnit.SECONDS);
        sharedClient = builder.build();
    }
}
