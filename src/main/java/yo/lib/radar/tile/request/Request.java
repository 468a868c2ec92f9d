package yo.lib.radar.tile.request;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import rs.lib.net.OkHttpStreams;

import yo.lib.radar.tile.TileParams;
import yo.lib.radar.tile.utils.WeatherServiceUtils;

/**
 * The download of one radar tile from the weather service of the location's category, for the
 * moment of the tile's frame.
 */
public class Request {

    private final TileParams myTileParams;

    private RequestListener myListener;

    private byte[] myResult;

    public interface RequestListener {
        void onRequestFinished(boolean success, Request request);
    }

    public Request(TileParams tileParams) {
        myTileParams = tileParams;
    }

    public void setListener(RequestListener listener) {
        myListener = listener;
    }

    public TileParams getTileParams() {
        return myTileParams;
    }

    /**
     * The image's bytes once loaded, else null.
     */
    public byte[] getResult() {
        return myResult;
    }

    /**
     * Downloads the tile on the calling thread; whether it came.
     */
    boolean load() {
        long time = myTileParams.getTimePeriod().getTime();
        // The frame's time is given for both time arguments of the url.
        String url = WeatherServiceUtils.buildUrlString(myTileParams.getX(), myTileParams.getY(), myTileParams.getZoom(), time, time);
        InputStream input = OkHttpStreams.openStream(Uri.parse(url));
        // No stream counts as a failed load, the same as an error while reading.
        if (input == null) {
            return false;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // Reads to the end, because the length is not known beforehand.
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, n);
            }
            // The result is set only when the whole body has come. A failed read leaves it as it
            // was.
            myResult = output.toByteArray();
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                // The stream is closed on every path, including after a read error.
                input.close();
            } catch (IOException e) {
                // the bytes are read
            }
        }
    }

    void finish(boolean success) {
        // Without a listener, the end goes unheard.
        if (myListener != null) {
            // Runs on whichever thread finishes the request: a loader thread, or the caller of
            // cancelAll.
            myListener.onRequestFinished(success, this);
        }
    }

    @Override
    public String toString() {
        return "Request: " + myTileParams;
    }
}
