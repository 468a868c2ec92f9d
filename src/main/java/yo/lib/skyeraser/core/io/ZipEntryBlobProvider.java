package yo.lib.skyeraser.core.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The photo in an entry of a landscape archive; the archive stays open while the provider is used.
 */
public class ZipEntryBlobProvider implements PhotoBlobProvider {
    private final ZipEntry myEntry;
    private final ZipFile myZipFile;

    public ZipEntryBlobProvider(ZipEntry entry, ZipFile zipFile) {
        myEntry = entry;
        myZipFile = zipFile;
    }

    @Override
    public InputStream openStream() throws IOException {
        // ZipFile.getInputStream fails once the archive is closed, so the archive's owner closes
        // it only after the last read.
        return myZipFile.getInputStream(myEntry);
    }

    @Override
    public String toString() {
        return "zip=" + myZipFile.getName() + ", entry=" + myEntry.getName();
    }
}
