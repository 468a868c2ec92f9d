package yo.lib.skyeraser.util;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import yo.lib.radar.utils.Logger;
import yo.lib.utils.IoUtils;

/**
 * Writes streams to files, and makes the files that are handed to other apps.
 */
public class StreamFileWriter {
    private static final String LOG_TAG = "StreamFileWriter";

    /**
     * Folder of the files shared with other apps (the camera), in the app's own files; the file
     * provider serves it.
     */
    private static final String SHARED_DIR_NAME = "shared";

    /**
     * Copies the stream into dir/fileName and closes the stream; false when anything fails, and a
     * partly written file is then removed.
     */
    public static boolean write(InputStream in, File dir, String fileName) {
        // A null stream gives false, with no file made and nothing closed.
        if (in == null) return false;
        File file = new File(dir, fileName);
        OutputStream out = null;
        try {
            // A folder that can't be made gives false; the finally block still closes the input
            // stream.
            if (!dir.exists() && !dir.mkdirs()) {
                Logger.error(LOG_TAG, "write: can't make folder %s", dir);
                return false;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            // read gives -1 only at the end of the stream; a short read writes only its n bytes.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } catch (IOException e) {
            Logger.error(LOG_TAG, "write: %s", e);
            // The output is closed before the delete, then nulled so that the finally block does
            // not close it again.
            IoUtils.closeSilently(out);
            out = null;
            file.delete();
            return false;
        } finally {
            // Closing errors are not reported, so true may still be returned after one.
            IoUtils.closeSilently(out);
            IoUtils.closeSilently(in);
        }
        return true;
    }

    /**
     * A new empty file named name + suffix in the shared folder, or null when it can't be made.
     */
    public static File createFile(Context context, String name, String suffix) {
        File dir = new File(context.getFilesDir(), SHARED_DIR_NAME);
        if (!dir.exists() && !dir.mkdirs()) return null;
        File file = new File(dir, name + suffix);
        try {
            // A file of the same name is replaced by an empty one.
            if (file.exists()) file.delete();
            // False means the file is still there, so null is returned.
            if (!file.createNewFile()) return null;
        } catch (IOException e) {
            Logger.error(LOG_TAG, "createFile: %s", e);
            return null;
        }
        return file;
    }
}
