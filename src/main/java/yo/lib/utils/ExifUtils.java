package yo.lib.utils;

import android.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ExifUtils {
    /**
     * The clockwise turn, 0, 90, 180 or 270 degrees, that the EXIF orientation of the JPEG in the
     * stream asks for; 0 without one. The stream is read, not closed.
     */
    public static int getRotation(InputStream is) throws IOException {
        ExifInterface exif = new ExifInterface(is);
        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        // Mirrored and transposed orientations count as 0, as only the three plain turns are
        // mapped.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
