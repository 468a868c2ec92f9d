// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a
// file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

/**
 * The end of a download.
 */
public interface DownloadListener {
	void onDownloadComplete();

	void onError(ANError error);
}
