package yo.lib.stage.landscape;

import android.net.Uri;

import org.json.JSONException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.RsError;
import rs.lib.task.Task;

/**
 * Reads the manifest of a landscape on disk: url is a file:// url of the landscape's folder, or of
 * its .yla archive, that holds landscape.ywlj.
 */
public class LandscapeManifestDiskLoadTask extends Task {
	private final Uri myUrl;
	private LandscapeManifest myResult;

	public LandscapeManifestDiskLoadTask(Uri url) {
		myUrl = url;
		setName("LandscapeManifestDiskLoadTask, url=" + url);
	}

	@Override
	protected void doStart() {
		File file = new File(myUrl.getPath());
		try {
			// A plain file is opened as the .yla zip archive; anything else is taken as the
			// folder.
			if (file.isFile()) {
				ZipFile zip = new ZipFile(file);
				try {
					ZipEntry entry = zip.getEntry(LandscapeInfo.MANIFEST_FILE_NAME);
					// An archive without a manifest fails like an unreadable one.
					if (entry == null) throw new IOException("no " + LandscapeInfo.MANIFEST_FILE_NAME + " in " + file);
					myResult = read(zip.getInputStream(entry));
				} finally {
					// The archive is closed only after read has parsed the entry and closed its
					// stream.
					zip.close();
				}
			} else {
				// A folder without the manifest fails with the IOException from opening the
				// missing file.
				myResult = read(new FileInputStream(new File(file, LandscapeInfo.MANIFEST_FILE_NAME)));
			}
		} catch (IOException e) {
			errorFinish(new RsError(e));
			return;
		} catch (JSONException e) {
			errorFinish(new RsError(e));
			return;
		}
		// done runs only after the result is set, so a successful task always has a manifest.
		done();
	}

	private LandscapeManifest read(InputStream in) throws IOException, JSONException {
		try {
			return LandscapeManifest.loadJson(myUrl.toString(), in);
		} finally {
			// The stream is closed whether parsing worked or not.
			in.close();
		}
	}

	/**
	 * The manifest once the task has succeeded, else null.
	 */
	public LandscapeManifest getResult() {
		return myResult;
	}

	/**
	 * The landscape's folder or archive.
	 */
	public Uri getUrl() {
		return myUrl;
	}
}
