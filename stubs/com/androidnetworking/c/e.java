// Stand-in for Fast Android Networking (com.androidnetworking), called by its shipped short
// names: a file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking.c;

/**
 * Download progress (DownloadProgressListener).
 */
public interface e {
	void onProgress(long bytesDownloaded, long totalBytes);
}
