/*
 * Wraps a GL texture whose pixel data comes either from TextureCache by path or from an ImageData
 * handed in directly. bindSource records the size, registers the texture with its owning
 * StageLayer on first binding, and fires changeDispatcher. releaseSource and dispose give the data
 * back the same way it was obtained. readPixel reads one pixel through the owner's framebuffer.
 */
package rs.lib.graphics;

import android.opengl.GLES20;

import java.nio.ByteBuffer;

import rs.lib.Log2;
import rs.lib.image.ImageData;
import rs.lib.image.TextureCache;
import rs.lib.event.EventDispatcher;

public class GlTexture {
    protected boolean ready;
    public EventDispatcher changeDispatcher;
    public TextureLoader.Callback loadCallback = null;
    public int textureId = -1;
    public int handle = -1;
    public int wrapMode = GLES20.GL_NONE;
    public int filter = GLES20.GL_NONE;
    public float scale = 1f;
    public int sampleCount = 1;
    private String path;
    private boolean reloadable = false;
    private int width = -1;
    private int height = -1;
    private boolean disposed = false;
    private int format = GLES20.GL_RGBA;
    private boolean opaque = false;
    private ImageData source = null;
    private StageLayer owner;

    private boolean uploaded;
    public String label;

    /**
     * Only sets up the dispatcher and owner; nothing is registered with the owner until bindSource
     * runs.
     */
    protected GlTexture(StageLayer owner) {
        changeDispatcher = new EventDispatcher();
        this.owner = owner;
    }

    protected GlTexture(StageLayer owner, String path, boolean reloadable) {
        this(owner);
        this.path = path;
        this.reloadable = reloadable;
        // When the cache returns data, a reference is acquired for this path, and releaseSource
        // later balances it with TextureCache release.
        ImageData imageData = TextureCache.get().load(path, reloadable);
        if (imageData != null) {
            TextureCache.get().acquire(path, reloadable);
            bindSource(imageData);
        }
        loadCallback = new SourceLoader.Callback(this);
    }

    public void dispose() {
        // Guards against a second dispose, which would otherwise release the cache entry twice and
        // remove the texture from the owner again.
        if (disposed) {
            Log2.warn("texture is already disposed, skipped, path=" + path);
            return;
        }
        disposed = true;
        releaseSource();
        owner.removeTexture(this);
    }

    public void replaceSource(ImageData source) {
        if (path != null) {
            releaseSource();
        }
        // With path null, releaseSource treats the source as owned here and calls source.release()
        // directly instead of going through the cache.
        path = null;
        bindSource(source);
    }

    public void setFormat(int value) {
        if (format == value) {
            return;
        }
        format = value;
    }

    public int getFormat() {
        return format;
    }

    public void setOpaque(boolean value) {
        if (opaque == value) {
            return;
        }
        opaque = value;
    }

    public boolean isOpaque() {
        return opaque;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getPath() {
        return path;
    }

    public boolean isReloadable() {
        return reloadable;
    }

    public boolean isDisposed() {
        return disposed;
    }

    public ImageData getSource() {
        return source;
    }

    /**
     * imageData must be non-null, since its size is read at once; the uploaded flag keeps
     * owner.addTexture to one call however often the source is rebound.
     */
    public void bindSource(ImageData imageData) {
        source = imageData;
        width = source.getWidth();
        height = source.getHeight();
        if (!uploaded) {
            owner.addTexture(this);
            uploaded = true;
        }
        changeDispatcher.dispatchEvent(null);
    }

    protected void releaseSource() {
        if (path == null && source != null) {
            source.release();
            source = null;
        } else if (source != null) {
            source = null;
            TextureCache.get().release(path, reloadable);
        }
    }

    public long readPixel(int x, int y) {
        // Returns 0xffffff until a GL texture id is assigned.
        if (textureId == -1) return 0xffffff;
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, owner.getFramebuffer());
        Log2.checkGl("glBindFramebuffer");
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, textureId, 0);
        Log2.checkGl("glFramebufferTexture2D");
        ByteBuffer buffer = ByteBuffer.allocate(4);
        GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buffer);
        Log2.checkGl("glReadPixels");
        // Rebinds framebuffer 0 so later drawing does not go into the texture.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        Log2.checkGl("glBindFramebuffer");

        // Repacks RGBA bytes as ARGB; for example R=0x10, G=0x20, B=0x30, A=0xff gives 0xff102030.
        return ((long) (buffer.get(3) & 0xff) << 24) + ((long) (buffer.get(0) & 0xff) << 16) + ((long) (buffer.get(1) & 0xff) << 8) + (buffer.get(2) & 0xff);
    }

    public StageLayer getOwner() {
        return owner;
    }
}
