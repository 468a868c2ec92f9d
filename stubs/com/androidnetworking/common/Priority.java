// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a
// file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking.common;

public enum Priority {
	MEDIUM
}
