package yo.lib.skyeraser.core.io;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the stream of a uri: a file:// uri or a bare path is read as a file, anything else
 * through the content resolver.
 */
public class UriStreams {
    public static InputStream open(Context context, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        // A null scheme means a bare path, which is read as a file.
        if (scheme == null || "file".equalsIgnoreCase(scheme)) {
            return new FileInputStream(new File(uri.getPath()));
        }
        InputStream in = context.getContentResolver().openInputStream(uri);
        // The content resolver can return null instead of throwing; this turns that into an
        // IOException, so callers only handle one kind of failure.
        if (in == null) throw new IOException("No stream for " + uri);
        return in;
    }
}
