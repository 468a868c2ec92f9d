package rs.lib.graphics;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.task.TaskManager;
import rs.lib.thread.ThreadController2;

/**
 * The renderer, as a stand-in that draws nothing: it makes textures in its layer and keeps which
 * texture is bound to each texture unit.
 */
public class Stage implements GLSurfaceView.Renderer {
    private final StageLayer myLayer = new StageLayer();
    /**
     * Keyed by texture unit. Binding a unit again replaces its entry.
     */
    private final SparseArray<GlTexture> myBoundTextures = new SparseArray<GlTexture>();

    public GlTexture createTexture() {
        return new GlTexture(myLayer);
    }

    /**
     * Only a texture with an image, not disposed, can be bound.
     */
    public boolean bindTexture(GlTexture texture, int unit) {
        // A refused texture leaves the unit's previous binding in place.
        if (texture.isDisposed() || texture.getSource() == null) return false;
        myBoundTextures.put(unit, texture);
        return true;
    }

    /**
     * A disposed sprite leaves the renderer; the stand-in made no GL program or buffer for it, so
     * there is nothing to free.
     */
    public void removeSprite(RenderableSprite sprite) {
    }

    /**
     * Frames of the stand-in surface, about 60 a second.
     */
    private static final long FRAME_MS = 16;

    /**
     * Tells of "created" once the GL surface is made.
     */
    public EventDispatcher events = new EventDispatcher();
    /**
     * The display tree of the controls drawn over the scene, if any; its controls' styles are
     * refreshed at each frame.
     */
    public RootDisplayObject uiStage;
    private final TaskManager myTaskManager = new TaskManager();
    private String myName;
    private Handler myFrameHandler;
    /**
     * Written by dispose and read on the controller's thread, so the flag is volatile.
     */
    private volatile boolean myIsDisposed = false;

    public Stage() {
    }

    /**
     * The renderer of a GL view whose render thread the controller runs. Stand-in for the GL
     * surface too, as there is none here: the surface is made, and frames follow until dispose(),
     * on the controller's thread.
     */
    public Stage(final ThreadController2 threadController, String name) {
        myName = name;
        final Runnable makeSurface = new Runnable() {
            @Override
            public void run() {
                // A stage disposed before its surface came gets no handler, no "created" event and
                // no frames.
                if (myIsDisposed) return;
                // The handler uses the controller thread's looper, so frames run there. That
                // thread must have a Looper.
                myFrameHandler = new Handler(Looper.myLooper());
                onSurfaceCreated(null, null);
                // The first frame follows right after "created".
                myFrameHandler.post(myFrame);
            }
        };
        // As a view's surface, it comes once the main thread is through with making the view, so
        // listeners added after this constructor hear of it.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                threadController.post(makeSurface);
            }
        });
    }

    private final Runnable myFrame = new Runnable() {
        @Override
        public void run() {
            // A frame already queued when dispose runs stops here.
            if (myIsDisposed) return;
            onDrawFrame(null);
            // The next frame is scheduled after this one ends, so drawing time adds to the 16 ms
            // gap. That gives at most about 62 frames a second.
            myFrameHandler.postDelayed(this, FRAME_MS);
        }
    };

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // Runs on the controller's thread.
        events.dispatch(new Event("created"));
    }

    /**
     * The stand-in draws nothing, so nothing depends on the surface size.
     */
    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    }

    /**
     * The stand-in draws nothing; the frame is told to the controls' style context.
     */
    @Override
    public void onDrawFrame(GL10 gl) {
        if (uiStage != null) uiStage.getRenderer().frameEvent.dispatch(null);
    }

    /**
     * The tasks the surface's scene is busy with, such as a landscape's load.
     */
    public TaskManager getTaskManager() {
        return myTaskManager;
    }

    /**
     * No frame or event follows; the textures made here are the callers' to dispose.
     */
    public void dispose() {
        myIsDisposed = true;
        // Before the surface comes there is no handler. The flag then stops the first frame
        // instead.
        if (myFrameHandler != null) myFrameHandler.removeCallbacks(myFrame);
    }

    @Override
    public String toString() {
        return "Stage " + myName;
    }
}
