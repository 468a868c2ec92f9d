// Stand-in for Fast Android Networking (com.androidnetworking), called by its shipped short
// names: a file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking.c;

import com.androidnetworking.error.ANError;

/**
 * The end of a download (DownloadListener).
 */
public interface d {
	void onDownloadComplete();

	void onError(ANError error);
}
