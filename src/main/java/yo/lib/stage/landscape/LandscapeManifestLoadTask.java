/*
 * Works in two child steps. First the manifest is downloaded; then, only if that succeeds, the
 * download's finish listener adds a disk read of the downloaded folder. The manager is told at
 * start and at finish, so it can find this task while it runs. Once the read succeeds, the
 * collection's info for the id, made if absent, gets the manifest and the folder path.
 */
package yo.lib.stage.landscape;

import android.net.Uri;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.CompositeTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;

import yo.lib.stage.landscape.photo.PhotoLandscape;

/**
 * Brings the manifest of a landscape of the landscape server into the LandscapeInfoCollection:
 * landscape.ywlj is downloaded (sharing a download under way) and read, and the landscape's info
 * gets the manifest and its local folder. LandscapeManager knows of the task while it runs.
 */
public class LandscapeManifestLoadTask extends CompositeTask {
	private final String myLandscapeId;

	public LandscapeManifestLoadTask(String landscapeId) {
		myLandscapeId = landscapeId;
		setName("LandscapeManifestLoadTask, id=" + landscapeId);
	}

	public String getLandscapeId() {
		return myLandscapeId;
	}

	@Override
	protected void doStart() {
		LandscapeManager.geti().onManifestTaskStarted(this);
		super.doStart();
	}

	@Override
	protected void doInit() {
		Uri uri = PhotoLandscape.composeRemoteServerFileUrl(myLandscapeId, LandscapeInfo.MANIFEST_FILE_NAME);
		// A pending download of the same url is reused and added as this task's child, so the file
		// is not fetched twice at once.
		LandscapeFileDownloadTask download = LandscapeManager.geti().findPendingDownloadTask(uri.toString());
		if (download == null) {
			download = new LandscapeFileDownloadTask(uri, PhotoLandscape.parseShortId(myLandscapeId));
		}
		final LandscapeFileDownloadTask downloadTask = download;
		downloadTask.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event event) {
				// The listener removes itself before anything else, so it runs at most once for
				// this task.
				downloadTask.onFinishSignal.remove(this);
				if (!downloadTask.isSuccess()) return;
				String folder = downloadTask.getLocalUri().toString().replace("/" + LandscapeInfo.MANIFEST_FILE_NAME, "");
				addDiskLoadTask(Uri.parse(folder));
			}
		});
		add(downloadTask);
	}

	private void addDiskLoadTask(Uri folder) {
		final LandscapeManifestDiskLoadTask task = new LandscapeManifestDiskLoadTask(folder);
		task.onFinishCallback = new Task.FinishCallback() {
			@Override
			public void onFinish(TaskEvent event) {
				if (!task.isSuccess()) return;
				LandscapeInfoCollection collection = LandscapeInfoCollection.geti();
				LandscapeInfo info = collection.get(myLandscapeId);
				// An id that the collection does not yet know gets a new info, built from the id
				// read as a uri.
				if (info == null) {
					info = new LandscapeInfo(Uri.parse(myLandscapeId));
					collection.put(info);
				}
				info.setManifest(task.getResult());
				info.setLocalPath(task.getUrl().getPath());
			}
		};
		add(task);
	}

	@Override
	protected void doFinish(TaskEvent event) {
		super.doFinish(event);
		// The manager is told after the base finish, whether the task succeeded or not.
		LandscapeManager.geti().onManifestTaskFinish(this);
	}
}
