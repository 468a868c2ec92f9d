/*
 * Turns a weather request into the server URL at construction and passes it to the JSON loader.
 * getRequest() returns that request, and debugGetData() returns the downloaded bytes as text, or
 * null while there is no data.
 */
package yo.lib.model.weather;

import java.util.Map;

import rs.lib.ServerParams;
import rs.lib.json.JsonLoadTask;

import yo.lib.model.server.YoServer;

/**
 * Downloads the weather that a request asks for from the server:
 * request=current|forecast&amp;location=id[&amp;provider=][&amp;station=][&amp;name=value of params].
 */
public class WeatherLoadTask extends JsonLoadTask {
	private WeatherRequest myRequest;

	public WeatherLoadTask(WeatherRequest request) {
		super(formatUrl(request));
		myRequest = request;
	}

	private static String formatUrl(WeatherRequest request) {
		StringBuilder url = YoServer.geti().formatBaseUrl(request.requestId);
		url.append("&location=").append(ServerParams.encode(request.locationId));
		// A null provider or station id leaves its parameter out of the URL.
		if (request.providerId != null) url.append("&provider=").append(ServerParams.encode(request.providerId));
		if (request.stationId != null) url.append("&station=").append(ServerParams.encode(request.stationId));
		if (request.ignoreServerCache) url.append("&ignoreCache=true");
		// Parameter names go in unencoded and only their values are encoded; their order is the
		// map's iteration order.
		for (Map.Entry<String, String> param : request.params.entrySet()) {
			url.append('&').append(param.getKey()).append('=').append(ServerParams.encode(param.getValue()));
		}
		return url.toString();
	}

	public WeatherRequest getRequest() {
		return myRequest;
	}

	public String debugGetData() {
		return myData == null ? null : new String(myData);
	}
}
