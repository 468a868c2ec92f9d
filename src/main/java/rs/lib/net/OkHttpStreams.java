/*
 * Opens a URI as a raw response stream on the shared HttpDownloader client. The result is null
 * when access is locked, the URL is malformed, the request fails or the status is not 2xx.
 */
package rs.lib.net;

import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import rs.lib.Log2;

public class OkHttpStreams {

    public static InputStream openStream(Uri uri) {
        logOkHttp("fromOKHttp: uri=%s", uri);

        try {
            OkHttpClient client = HttpDownloader.getSharedClient();

            URL url = new URL(uri.toString());

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            // The lock is checked after the request is built but before any network call.
            if (InternetAccess.isLocked()) {
                return null;
            }

            Response response = client.newCall(request).execute();
            if (response == null) {
                logOkHttp("fromOKHttp: response null");
                return null;
            }

            if (!response.isSuccessful()) {
                logOkHttp("fromOKHttp: response code=%d, success=%b", response.code(), response.isSuccessful());
                // The unused response is closed before returning null.
                response.close();
                return null;
            }

            // The response stays open; the caller must close the returned stream.
            return response.body().byteStream();
        }
        catch (MalformedURLException e) {
            Log2.error(e);
        }
        catch (IOException e) {
            Log2.error(e);
        }

        return null;
    }

    private static void logOkHttp(String format, Object... args) {
        Log2.log(String.format("OkHttpUtil: " + format, args));
    }

}
