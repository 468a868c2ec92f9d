package yo.lib.skyeraser.core.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Where the bytes of a photo are; each openStream gives a new stream from the start, which the
 * caller closes.
 */
public interface PhotoBlobProvider {
    /**
     * Each call must open a fresh stream, so the photo can be read more than once.
     */
    InputStream openStream() throws IOException;
}
