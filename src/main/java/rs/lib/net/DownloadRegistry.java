package rs.lib.net;

import java.util.HashMap;

/**
 * The cache path that each started download of a URL was meant for.
 */
public class DownloadRegistry {
    private static final DownloadRegistry ourInstance = new DownloadRegistry();
    private final HashMap<String, String> myCachePaths = new HashMap<String, String>();

    public static DownloadRegistry get() {
        return ourInstance;
    }

    public synchronized void register(String url, String cachePath) {
        // A later download of the same URL replaces the path kept for it.
        myCachePaths.put(url, cachePath);
    }
}
