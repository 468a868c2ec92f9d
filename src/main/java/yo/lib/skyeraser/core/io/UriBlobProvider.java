/*
 * Serves the photo's bytes from a uri: each openStream call hands the saved context and uri to
 * UriStreams, which opens a file path directly and anything else through the content resolver.
 */
package yo.lib.skyeraser.core.io;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

/**
 * The photo at a uri.
 */
public class UriBlobProvider implements PhotoBlobProvider {
    private final Context myContext;
    private final Uri myUri;

    public UriBlobProvider(Context context, Uri uri) {
        myContext = context;
        myUri = uri;
    }

    @Override
    public InputStream openStream() throws IOException {
        return UriStreams.open(myContext, myUri);
    }

    @Override
    public String toString() {
        return "uri=" + myUri;
    }
}
