// Stand-in for Fast Android Networking (com.androidnetworking), which no registry here serves: a
// file download, handed on to OkHttp; callbacks come on the main thread.
package com.androidnetworking.error;

/**
 * A failed request: the server's answer when there was one, or the failure that stopped it.
 */
public class ANError extends Exception {
	/**
	 * Holds only the code; the library gives OkHttp's Response.
	 */
	private final Response myResponse;

	public ANError(int code, String message) {
		super("HTTP " + code + " " + message);
		myResponse = new Response(code);
	}

	public ANError(Throwable cause) {
		super(cause);
		myResponse = null;
	}

	/**
	 * The server's answer, null when none came.
	 */
	public Response getResponse() {
		return myResponse;
	}

	/**
	 * What the library keeps of an HTTP answer.
	 */
	public static class Response {
		private final int myCode;

		Response(int code) {
			myCode = code;
		}

		/**
		 * The HTTP status code.
		 */
		public int code() {
			return myCode;
		}
	}
}
