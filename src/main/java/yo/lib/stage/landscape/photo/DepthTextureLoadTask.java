/*
 * Reads one grey map of a photo landscape into a GL texture. load runs away from the caller, reads
 * the named entry from the landscape's zip archive or its folder, and decodes it to a Bitmap. It
 * then posts the outcome to myThreadController, where the task ends with finish or errorFinish.
 * doFinish hands the bitmap to the texture on success and drops it otherwise. Builder keeps the
 * constructor's arguments so that create can make new tasks.
 */
package yo.lib.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Log2;
import rs.lib.RsError;
import rs.lib.graphics.GlTexture;
import rs.lib.graphics.TextureLoadTask;
import rs.lib.image.ImageData;

import yo.lib.stage.landscape.LandscapeInfo;

/**
 * Loads a grey map of a photo landscape, its depth map or its parallax map, from the landscape's
 * folder or archive into a texture, on a thread of its own.
 */
class DepthTextureLoadTask extends TextureLoadTask {
    private final LandscapeInfo myLandscapeInfo;
    private final String myFileName;
    private Bitmap myBitmap;

    DepthTextureLoadTask(GlTexture texture, LandscapeInfo landscapeInfo, String fileName) {
        super(texture);
        myLandscapeInfo = landscapeInfo;
        myFileName = fileName;
    }

    @Override
    protected void doStart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                load();
            }
        }).start();
    }

    /**
     * A null bitmap from BitmapFactory means the data could not be decoded, so it counts as an
     * error just as an IOException does. Only the final error crosses to the posted Runnable,
     * which is why it is copied into a final local first.
     */
    private void load() {
        RsError error = null;
        try {
            myBitmap = decode();
            if (myBitmap == null) error = new RsError("error", "Can't decode " + myFileName);
        } catch (IOException e) {
            error = new RsError(e);
        }
        final RsError finalError = error;
        myThreadController.post(new Runnable() {
            @Override
            public void run() {
                Log2.loadingTaskCount--;
                if (finalError != null) {
                    errorFinish(finalError);
                    return;
                }
                finish();
            }
        });
    }

    /**
     * When the local path is a file, it is read as a zip archive and the entry is looked up by
     * name; a missing entry throws. Otherwise the path is taken as a folder. The zip is closed
     * only after the entry's stream has been fully decoded and closed.
     */
    private Bitmap decode() throws IOException {
        File file = new File(myLandscapeInfo.getLocalPath());
        if (file.isFile()) {
            ZipFile zip = new ZipFile(file);
            try {
                ZipEntry entry = zip.getEntry(myFileName);
                if (entry == null) throw new IOException(myFileName + " missing in " + file);
                return decode(zip.getInputStream(entry));
            } finally {
                zip.close();
            }
        }
        return decode(new FileInputStream(new File(file, myFileName)));
    }

    private static Bitmap decode(InputStream in) throws IOException {
        try {
            return BitmapFactory.decodeStream(in);
        } finally {
            in.close();
        }
    }

    /**
     * On cancel or error the bitmap, which may be null, is recycled instead of reaching the
     * texture. myBitmap is cleared in both cases, so the task keeps no reference to it.
     */
    @Override
    protected void doFinish(rs.lib.task.TaskEvent event) {
        super.doFinish(event);
        if (isCancelled() || myError != null) {
            if (myBitmap != null) myBitmap.recycle();
        } else {
            myBaseTexture.replaceSource(new ImageData(myBitmap));
        }
        myBitmap = null;
    }

    public static class Builder extends TextureLoadTask.Builder {
        private final GlTexture myTexture;
        private final LandscapeInfo myLandscapeInfo;
        private final String myFileName;

        public Builder(GlTexture texture, LandscapeInfo landscapeInfo, String fileName) {
            myTexture = texture;
            myLandscapeInfo = landscapeInfo;
            myFileName = fileName;
        }

        @Override
        public TextureLoadTask create() {
            return new DepthTextureLoadTask(myTexture, myLandscapeInfo, myFileName);
        }
    }
}
