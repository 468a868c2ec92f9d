/*
 * Loader that scans one photo-landscape directory in the background and returns its .yla archives
 * as gallery items, newest first by modification time. Each archive is opened as a zip and its
 * landscape.ywlj manifest entry is parsed into a LandscapeManifest. The manifest is wrapped in a
 * LandscapeInfo whose URI is the archive's file URI. Files without the .yla suffix are ignored. An
 * archive with no manifest, an I/O error or invalid JSON is logged and skipped, so one bad file
 * does not stop the scan.
 */
package yo.lib.system.gallery;

import android.content.Context;
import android.net.Uri;
import androidx.loader.content.AsyncTaskLoader;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;

import rs.lib.Log2;

import yo.lib.skyeraser.core.PhotoLandscapeHelper;
import yo.lib.radar.utils.Logger;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeManifest;
import yo.lib.utils.IoUtils;

public class LandscapeGalleryItemLoader extends AsyncTaskLoader<List<LandscapeGalleryItem>> {

    private static final String LOG_TAG = "LandscapeGalleryItemLoader";


    public LandscapeGalleryItemLoader(Context context) {
        super(context);
    }


    @Override
    protected void onStartLoading() {
        // Forces a fresh scan every time the loader starts instead of reusing an earlier result.
        forceLoad();
    }

    @Override
    public List<LandscapeGalleryItem> loadInBackground() {
        Logger.debug(LOG_TAG, "loadInBackground");

        PhotoLandscapeHelper photoLandscapeHelper = new PhotoLandscapeHelper(getContext());

        // Directory 1 of the helper is scanned and its items are marked as not samples.
        File customGalleryDir = new File(photoLandscapeHelper.getDirectoryPath(1));
        List<LandscapeGalleryItem> items = loadItems(customGalleryDir, false);

        Logger.debug(LOG_TAG, "loadInBackground: finished %d items", items.size());

        return items;
    }

    private List<LandscapeGalleryItem> loadItems(File customGalleryDir, boolean isSample) {
        List<LandscapeGalleryItem> items = new LinkedList<>();
        List<File> filesToDelete = new LinkedList<>();
        // listFiles returns null when the path is not a readable directory; that case yields an
        // immutable empty list.
        File[] files = customGalleryDir.listFiles();

        if (files == null) {
            return Collections.emptyList();
        }

        Logger.debug(LOG_TAG, "loadItems: files %d", files.length);

        // Each lastModified is read once, so the comparator sorts on values that cannot change
        // mid-sort.
        List<FileWrapper> fileWrappers = new ArrayList<FileWrapper>(files.length);

        for (int i = 0; i < files.length; i++) {
            FileWrapper wrapper = new FileWrapper();
            wrapper.file = files[i];
            wrapper.lastModifiedDate = files[i].lastModified();
            fileWrappers.add(wrapper);
        }

        // newest first
        Collections.sort(fileWrappers, new Comparator<FileWrapper>() {
            public int compare(FileWrapper o1,FileWrapper o2) {
                long k1 = o1.lastModifiedDate;
                long k2 = o2.lastModifiedDate;
                // Descending order: for timestamps 200 and 100 the comparator returns -1, so the
                // file at 200 comes first.
                return k1<k2 ? 1 : (k1==k2 ? 0 : -1);
            }
        });


        for (FileWrapper w: fileWrappers) {
            File file = w.file;
            Logger.debug(LOG_TAG, "loadItems: reading %s", file.getAbsolutePath());
            InputStream manifestIs = null;
            ZipFile zipFile = null;
            try {
                // Non-.yla files skip the body but still pass through finally, which then has
                // nothing to close.
                if (file.getName().endsWith(".yla")) {
                    zipFile = new ZipFile(file);
                    ZipEntry entry = zipFile.getEntry("landscape.ywlj");

                    if (entry == null) {
                        Log2.log("manifest missing, name=" + file.getName() + ", skipped");
                        // continue still runs finally, so the opened zip is closed.
                        continue;
                    }

                    manifestIs = zipFile.getInputStream(entry);
                    if (manifestIs == null) {
                        Logger.debug(LOG_TAG, "loadItems: problem reading %s", "landscape.ywlj");
                        continue;
                    }

                    // The same file URI is given to the manifest parser and used as the
                    // landscape's URI.
                    String baseUri = "file://" + file.getAbsolutePath();
                    LandscapeManifest manifest = LandscapeManifest.loadJson(baseUri, manifestIs);
                    LandscapeInfo landscapeInfo = new LandscapeInfo(Uri.parse(baseUri));
                    landscapeInfo.setManifest(manifest);

                    LandscapeGalleryItem galleryItem = new LandscapeGalleryItem(landscapeInfo, isSample);
                    items.add(galleryItem);
                }
            } catch (IOException e) {
                Logger.debug(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } catch (JSONException e) {
                Logger.debug(LOG_TAG, "loadItems: error %s", e);
                e.printStackTrace();
            } finally {
                // Runs for every iteration, including skipped ones; the stream is closed before
                // the zip that owns it.
                IoUtils.closeSilently(manifestIs);
                if (zipFile != null) {
                    try {
                        zipFile.close();
                    } catch (IOException e) {
                        Logger.debug(LOG_TAG, "loadItems: error %s", e);
                    }
                }
            }
        }

        for (File file : filesToDelete) {
            if (!file.delete()) {
                Log.wtf(getClass().getCanonicalName(), "Can't delete file: " + file);
            } else {
                Log.d(getClass().getCanonicalName(), "Deleted malformed file: " + file);
            }
        }

        return items;
    }

    /**
     * Pairs a file with its timestamp captured once before sorting.
     */
    private class FileWrapper {
        public File file;
        public long lastModifiedDate;
    }
}
