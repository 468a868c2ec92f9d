package rs.lib.net;

import rs.lib.Log2;

/**
 * Writes each network request the app makes, with the name of the task that makes it, to the log.
 */
public class RequestLog {
    private static final RequestLog ourInstance = new RequestLog();

    public static RequestLog geti() {
        return ourInstance;
    }

    public void add(String url, String name) {
        // Only writes the log line; the request is neither kept nor checked.
        Log2.log("request: " + url + ", by " + name);
    }
}
