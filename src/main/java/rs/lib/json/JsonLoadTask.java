/*
 * Downloads the URL with an HttpDownloader and passes its progress on. When it completes, it
 * parses the bytes as UTF-8 into a JSON array or a JSON object, read back by getJsonArray or
 * getJson. The listener removes itself on completion, on an I/O error or on cancel.
 */
package rs.lib.json;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.HttpDownloader;
import rs.lib.net.LoaderEvent;
import rs.lib.task.Task;

/**
 * Downloads a JSON object or array; finishes with an error when the download fails or the answer is not
 * JSON.
 */
public class JsonLoadTask extends Task {
	private String myUrl;
	private HttpDownloader myDownloader;
	private JSONObject myJson;
	private JSONArray myJsonArray;
	protected byte[] myData;

	private EventListener onLoaderEvent = new EventListener() {
		@Override
		public void onEvent(Event event) {
			LoaderEvent e = (LoaderEvent)event;
			if ("onLoaderProgress".equals(e.getType())) {
				progress(e.bytes, e.total);
			}
			else if ("onLoaderComplete".equals(e.getType())) {
				// The listener is removed before parsing, so a later event from this downloader
				// does not reach the task.
				myDownloader.onEvent.remove(this);
				myData = myDownloader.getData();
				try {
					// A top-level value that is neither array nor object, such as the answer 42,
					// fails the cast to JSONObject and also ends as a parseError.
					Object value = new JSONTokener(new String(myData, "UTF-8")).nextValue();
					if (value instanceof JSONArray) {
						myJsonArray = (JSONArray)value;
					} else {
						myJson = (JSONObject)value;
					}
				}
				catch (Exception ex) {
					errorFinish(new RsError("parseError", "Not JSON, url=" + myUrl + ", " + ex.getMessage()));
					return;
				}
				// Reached only after the parse succeeds, so done() always comes with one of the
				// two values set.
				done();
			}
			else if ("onLoaderIOError".equals(e.getType())) {
				myDownloader.onEvent.remove(this);
				errorFinish(e.error);
			}
		}
	};

	public JsonLoadTask(String url) {
		myUrl = url;
	}

	@Override
	protected void doStart() {
		// Each start makes a new downloader, and doRetry goes through here as well.
		myDownloader = new HttpDownloader();
		myDownloader.onEvent.add(onLoaderEvent);
		myDownloader.start2(myUrl);
	}

	/**
	 * The user asked to try again after an error: the download starts over.
	 */
	@Override
	protected void doRetry() {
		doStart();
	}

	@Override
	protected void doCancel() {
		// Null when the task is cancelled before doStart has made a downloader.
		if (myDownloader != null) {
			myDownloader.onEvent.remove(onLoaderEvent);
		}
	}

	public JSONObject getJson() {
		return myJson;
	}

	public JSONArray getJsonArray() {
		return myJsonArray;
	}

	public String getUrl() {
		return myUrl;
	}
}
