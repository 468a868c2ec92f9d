// Stand-in for Fast Android Networking (com.androidnetworking), called by its shipped short
// names: a file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking;

import com.androidnetworking.common.a;

/**
 * The library's entry point (AndroidNetworking).
 */
public class a_2 {
	/**
	 * Starts building a download of url into the file fileName in the folder dirPath (download).
	 */
	public static a.DownloadBuilder a(String url, String dirPath, String fileName) {
		return new a.DownloadBuilder(url, dirPath, fileName);
	}
}
