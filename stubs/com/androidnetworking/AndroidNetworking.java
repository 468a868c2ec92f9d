// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a
// file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking;

import com.androidnetworking.common.ANRequest;

/**
 * The library's entry point.
 */
public class AndroidNetworking {
	/**
	 * Starts building a download of url into the file fileName in the folder dirPath.
	 */
	public static ANRequest.DownloadBuilder download(String url, String dirPath, String fileName) {
		return new ANRequest.DownloadBuilder(url, dirPath, fileName);
	}
}
