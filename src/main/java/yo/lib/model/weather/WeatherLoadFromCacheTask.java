package yo.lib.model.weather;

import rs.lib.AndroidHost;
import rs.lib.task.DatabaseTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/**
 * Takes the weather a request asks for from the cache, never from the server: from memory, or
 * else from the database, whose row then goes into the memory cache so its listeners get the
 * weather. getEntity() is null when neither has it.
 */
public class WeatherLoadFromCacheTask extends Task {
	private WeatherRequest myRequest;
	private WeatherCacheEntity myEntity;

	public WeatherLoadFromCacheTask(WeatherRequest request) {
		// The task runs on the main thread, and the memory cache is read and changed only here, in
		// doStart() and onRowLoaded().
		setThread(AndroidHost.geti().mainThreadController.getThread());
		myName = "WeatherLoadFromCacheTask, request=" + request;
		myRequest = request;
	}

	@Override
	protected void doStart() {
		// The memory cache takes the request's ids as they are, null included; only the database
		// key needs "" for an absent id.
		myEntity = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
		if (myEntity != null) {
			done();
			return;
		}
		// The query runs in a DatabaseTask, and its row comes back through doFinish().
		new DatabaseTask() {
			private WeatherCacheEntity myRow;

			@Override
			protected void doRun() {
				// the database key has "" for a missing id
				String requestId = myRequest.requestId == null ? "" : myRequest.requestId;
				String providerId = myRequest.providerId == null ? "" : myRequest.providerId;
				myRow = WeatherDatabaseHolder.geti().getEntity(myRequest.locationId, requestId, providerId);
			}

			@Override
			protected void doFinish(TaskEvent e) {
				onRowLoaded(myRow);
			}
		}.start();
	}

	private void onRowLoaded(WeatherCacheEntity row) {
		// If the task was cancelled while the query ran, the row is dropped: it does not go into
		// the memory cache and done() is not called.
		if (myIsCancelled) return;
		if (row != null) {
			// a row that reached memory meanwhile (a download) is newer and stays
			myEntity = WeatherManager.geti().getCache().getEntity(myRequest.locationId, myRequest.requestId, myRequest.providerId, false);
			if (myEntity == null) {
				WeatherManager.geti().getCache().putEntity(row);
				myEntity = row;
			}
		}
		done();
	}

	public WeatherCacheEntity getEntity() {
		return myEntity;
	}
}
