/*
 * Builds a world-request URL from a ServerLocationInfoRequest at construction, then on start runs
 * a JsonLoadTask for it. When the load ends, a transport error, a server-reported error or an
 * answer without an "l" record finishes the task with an error. Otherwise the record is read into
 * LocationInfoCollection, kept for getInfo(), and the manager is invalidated and applied before
 * done(). Cancelling detaches the listener and cancels the load, so a cancelled load never reaches
 * the collection or the manager.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.RsError;
import rs.lib.ServerParams;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonLoadTask;
import rs.lib.json.JsonUtil;
import rs.lib.task.Task;

import yo.lib.model.server.YoServer;

/**
 * Loads the location record a ServerLocationInfoRequest asks for (the server's world request,
 * answering {"l": record} or {"error": {id, message}}), puts it in LocationInfoCollection and tells
 * the LocationManager, so every location that follows the manager sees it.
 */
public class ServerLocationInfoLoadTask extends Task {
	private ServerLocationInfoRequest myRequest;
	private LocationManager myManager;
	private String myUrl;
	private JsonLoadTask myLoadTask;
	private LocationInfo myInfo;

	private EventListener onLoadFinish = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The listener removes itself first, so each load is handled once.
			myLoadTask.onFinishSignal.remove(this);
			if (myLoadTask.isCancelled()) return;

			RsError error = myLoadTask.getError();
			JSONObject json = myLoadTask.getJson();
			if (error == null) {
				error = YoServer.findServerSideError(json);
			}
			JSONObject node = JsonUtil.getJSONObject(json, "l");
			// An answer with neither an error nor an "l" node still fails, as "noLocation".
			if (error == null && node == null) {
				error = new RsError("noLocation", "No location record, url=" + myUrl);
			}
			if (error != null) {
				errorFinish(error);
				return;
			}

			myInfo = LocationInfoCollection.geti().readServerInfoFromJson(node);
			myManager.invalidate();
			myManager.apply();
			done();
		}
	};

	public ServerLocationInfoLoadTask(ServerLocationInfoRequest request, LocationManager manager) {
		myRequest = request;
		myManager = manager;
		myName = "ServerLocationInfoLoadTask, " + request;
		myUrl = formatUrl(request);
	}

	private static String formatUrl(ServerLocationInfoRequest request) {
		StringBuilder url = YoServer.geti().formatBaseUrlForWorldRequest();
		String id = request.getLocationId();
		// A non-null id wins and the coordinates are not sent, e.g. id "auto" gives "&id=auto".
		if (id != null) {
			url.append("&id=").append(ServerParams.encode(id));
		}
		else {
			url.append("&lat=").append(LocationManager.formatEarthCoordinate(request.getLatitude()));
			url.append("&lon=").append(LocationManager.formatEarthCoordinate(request.getLongitude()));
		}
		if (request.isForceUpdate()) url.append("&ignoreCache=true");
		return url.toString();
	}

	@Override
	protected void doStart() {
		myLoadTask = new JsonLoadTask(myUrl);
		myLoadTask.onFinishSignal.add(onLoadFinish);
		myLoadTask.start();
	}

	@Override
	protected void doCancel() {
		// The load is made only in doStart(), so a cancel before start finds it null.
		if (myLoadTask != null) {
			myLoadTask.onFinishSignal.remove(onLoadFinish);
			myLoadTask.cancel();
		}
	}

	public ServerLocationInfoRequest getRequest() {
		return myRequest;
	}

	/**
	 * The loaded location, null until the task succeeds.
	 */
	public LocationInfo getInfo() {
		return myInfo;
	}

	public String getUrl() {
		return myUrl;
	}
}
