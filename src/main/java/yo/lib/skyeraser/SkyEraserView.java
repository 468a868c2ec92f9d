/*
 * Hosts an OpenGL ES 2 Stage that renders continuously and relays its readiness: any event the
 * Stage dispatches sets created and is re-sent as a "created" event on the view's own dispatcher.
 * destroy() detaches that listener, disposes the Stage and the thread controller and nulls both,
 * so the view can't be used afterwards.
 */
package yo.lib.skyeraser;

import android.content.Context;
import android.opengl.GLSurfaceView;

import rs.lib.graphics.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.thread.GlThreadController;
import rs.lib.thread.ThreadController2;

public class SkyEraserView extends GLSurfaceView {
    public Stage renderer;
    public EventDispatcher events = new EventDispatcher();
    public boolean created = false;
    private EventListener onCreatedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            SkyEraserView.this.created = true;
            SkyEraserView.this.events.dispatchEvent(new Event("created"));
        }
    };
    private boolean paused = false;
    /**
     * Field initializers run before the constructor body, so this controller already exists when
     * the Stage is built with it.
     */
    private ThreadController2 threadController = new GlThreadController(this);

    public SkyEraserView(Context params) {
        super(params);
        setEGLContextClientVersion(2);
        this.renderer = new Stage(this.threadController, "skyeraser");
        this.renderer.events.addListener(this.onCreatedListener);
        setRenderer(this.renderer);
        setRenderMode(1);
    }

    public void destroy() {
        // Removing the listener first keeps events from the disposing Stage from reaching it.
        this.renderer.events.removeListener(this.onCreatedListener);
        this.renderer.dispose();
        this.renderer = null;
        this.threadController.dispose();
        this.threadController = null;
    }

    @Override
    public void onPause() {
        this.paused = true;
        super.onPause();
    }

    @Override
    public void onResume() {
        if (this.paused) this.paused = false;
        super.onResume();
    }

    public ThreadController2 getThreadController() {
        return this.threadController;
    }
}
