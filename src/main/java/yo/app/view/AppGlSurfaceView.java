package yo.app.view;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

import rs.lib.event.EventDispatcher;
import rs.lib.graphics.KeyEvent;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.Stage;
import rs.lib.graphics.TouchEvent;
import rs.lib.thread.GlThreadController;
import rs.lib.thread.ThreadController2;

/**
 * The GL view of the main screen and of the wallpaper: its renderer draws the display tree of the
 * scene and the controls, which lives on the view's GL thread. A touch is told by onMotion on the
 * main thread, then goes to the display tree's touch manager on the GL thread, a key to the tree's
 * keySignal; the tree takes the view's size.
 */
public class AppGlSurfaceView extends GLSurfaceView {
	public final Stage renderer;
	public EventDispatcher onMotion = new EventDispatcher();
	private final ThreadController2 myThreadController = new GlThreadController(this);
	private RootDisplayObject myRoot;

	public AppGlSurfaceView(Context context) {
		super(context);
		// Asks for an OpenGL ES 2 context.
		setEGLContextClientVersion(2);
		renderer = new Stage(myThreadController, "app");
		setRenderer(renderer);
		setRenderMode(RENDERMODE_CONTINUOUSLY);
	}

	public ThreadController2 getThreadController() {
		return myThreadController;
	}

	/**
	 * The display tree drawn, made on the GL thread.
	 */
	public void setRoot(final RootDisplayObject root) {
		myRoot = root;
		// Sized at once to the view; later sizes come from onSizeChanged.
		root.setSize(getWidth(), getHeight());
	}

	public RootDisplayObject getRoot() {
		return myRoot;
	}

	@Override
	protected void onSizeChanged(final int w, final int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The root lives on the GL thread, so its size is set there.
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (myRoot != null) myRoot.setSize(w, h);
			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		final long time = System.currentTimeMillis();
		onMotion.dispatch(new TouchEvent(event, time));
		// The platform may reuse the event once this returns, so the GL thread gets its own copy,
		// recycled after dispatch.
		final MotionEvent copy = MotionEvent.obtain(event);
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (myRoot != null) myRoot.getTouchManager().dispatch(copy, time);
				copy.recycle();
			}
		});
		// Every touch is consumed.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		final KeyEvent key = new KeyEvent(event);
		myThreadController.post(new Runnable() {
			@Override
			public void run() {
				if (myRoot != null) myRoot.keySignal.dispatch(key);
			}
		});
		// The key also goes on to the view's default handling.
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * No frame or touch follows.
	 */
	public void dispose() {
		renderer.dispose();
		myThreadController.dispose();
	}
}
