package yo.lib.model.server;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.ServerParams;
import rs.lib.json.JsonUtil;

/**
 * The app's weather and location server. Every request goes to one script,
 * serverUrl + "/cgi-bin/index.pl", with request=&lt;world|current|forecast&gt;, the request's own
 * parameters and the common params; an answer may carry {"error": {"id", "message"}}.
 */
public class YoServer {
	/**
	 * There is one shared instance. geti() gives null before instantiate(), and calling
	 * instantiate() again replaces the instance.
	 */
	private static YoServer ourInstance;

	public int version = 1;
	public String locationServerUrl;
	private String myServerUrl;
	private ServerParams myParams = new ServerParams();

	public static YoServer instantiate(String serverUrl) {
		ourInstance = new YoServer(serverUrl);
		return ourInstance;
	}

	public static YoServer geti() {
		return ourInstance;
	}

	private YoServer(String serverUrl) {
		myServerUrl = serverUrl;
	}

	public void setServerUrl(String url) {
		// Only URLs formatted after this call use the new server. Tasks that already built their
		// URL keep the old one.
		myServerUrl = url;
	}

	public ServerParams getParams() {
		return myParams;
	}

	public String getServerScriptUrl() {
		// A serverUrl ending in '/' gives "//" before cgi-bin.
		return myServerUrl + "/cgi-bin/index.pl";
	}

	/**
	 * The script URL with the common params, ready for "&amp;name=value" to be appended.
	 */
	public StringBuilder formatBaseUrl(String request) {
		StringBuilder url = new StringBuilder(getServerScriptUrl());
		// version is sent as v on every request.
		url.append("?request=").append(request).append("&v=").append(version);
		String query = myParams.formatQuery();
		// Empty params add no stray '&'.
		if (query.length() != 0) url.append('&').append(query);
		return url;
	}

	public StringBuilder formatBaseUrlForWorldRequest() {
		return formatBaseUrl("world");
	}

	/**
	 * The error an answer reports, or null.
	 */
	public static RsError findServerSideError(JSONObject json) {
		JSONObject error = JsonUtil.getJSONObject(json, "error");
		if (error == null) return null;
		// A missing id or message stays null in the RsError.
		return new RsError(JsonUtil.getString(error, "id"), JsonUtil.getString(error, "message"));
	}
}
