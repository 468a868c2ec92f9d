/*
 * Turns raw touch events from the GL surface into app gestures. A horizontal drag scrolls time
 * with one pointer or the landscape otherwise, and carries on with fling inertia. A downward
 * vertical drag fires drag signals, a lone tap runs the tap controller after the double-tap
 * timeout, and a double tap resets the time controller. Touch input is handled on the main thread.
 * Hit testing, signal dispatch and scrolling are posted to the GL thread, which alone owns
 * touchState. attach posts listener registration, and detach sets disposed first so a pending
 * attach does nothing.
 */
package yo.app.view;

import androidx.annotation.MainThread;
import androidx.core.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.AppUtils;
import rs.lib.cache.ImageCache;
import rs.lib.ui2.DisplayUtil;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.Point2;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.TouchEvent;
import rs.lib.locale.RsLocale;
import rs.lib.ui.FlingTracker;
import rs.lib.util.ObjectUtils;
import rs.lib.util.Timer;

import yo.app.App;
import yo.app.model.LocationHolder;
import yo.app.view.controls.MainScreen;
import yo.host.model.provider.ConnectionSettings;
import yo.lib.stage.YoStage;

public class ViewGestureHandler {
	private App app;
    /**
     * Queried on the GL thread to find the display object under a touch down.
     */
    private RootDisplayObject hitTester;
	/**
	 * Created in attachListeners and nulled on detach. It collects horizontal drag samples and
	 * emits fling distances to inertiaListener.
	 */
	private FlingTracker touchController;
	private boolean attached;
    private boolean disposed;
    /**
     * Started on each down and run for the system double-tap timeout; still running on the next
     * down means a double tap.
     */
    private Timer doubleTapTimer;
    /**
     * Chooses time scrolling (true) or landscape scrolling (false) for the current drag.
     */
    private boolean singlePointerDrag;
    /**
     * Set when the down lands on a display object outside the stage; every later event of that
     * gesture is then dropped until the next down clears it.
     */
    private boolean blocked;

    public EventDispatcher horizontalDragSignal = new EventDispatcher();
    public EventDispatcher horizontalDragEndSignal = new EventDispatcher();
    public EventDispatcher verticalDragSignal = new EventDispatcher();
    public EventDispatcher dragMoveSignal = new EventDispatcher();
    public EventDispatcher verticalDragEndSignal = new EventDispatcher();
    /**
     * Gates only tap and double-tap handling; drags ignore it.
     */
    public boolean enabled = true;

    /**
     * Written and read only on the GL thread; see getDownPoint and isDragVertical.
     */
    private TouchState touchState = new TouchState();

    private boolean touchDown;

    /**
     * Written by the GL-thread hit test; a non-null value suppresses all drag signals and
     * double-tap resets for the gesture.
     */
    private DisplayObject hitObject;
    private boolean horizontalDragging;
    private boolean verticalDragging;
    private boolean doubleTapPending;

    /**
     * Reference point for the slop test, then moved to each horizontal position so scrolling uses
     * deltas.
     */
    private Point2 startPoint;
    /**
     * Id of the pointer being followed, which can move to another finger in onPointerUp.
     */
    private int pointerId;
    /**
     * Makes the timer listener swallow one tick after a down that interrupts a pending double tap
     * or a drag.
     */
    private boolean ignoreTimer;

    private static class TouchState {
		public Point2 downPoint;
        public boolean vertical;
    }


	public ViewGestureHandler(App app, RootDisplayObject hitTester) {
		this.app = app;
        this.hitTester = hitTester;
	}
	
	/**
	 * Always posted, so listeners are attached on the main thread even when called from another
	 * thread.
	 */
	public void attach() {
		AndroidHost.getInstance().mainThreadController.post(new Runnable() {
			public void run() {
				attachListeners();
			}
		});
	}
	
    @MainThread
	private void attachListeners()
	{
        // A detach that ran before this post executed leaves the handler unattached.
        if(disposed) return;
		attached = true;
		
		app.getView().glSurface.onMotion.add(touchListener);
		
		touchController = new FlingTracker();
		touchController.inertiaEvents.add(inertiaListener);
		
		doubleTapTimer = new Timer(ViewConfiguration.getDoubleTapTimeout(), 1);
		doubleTapTimer.onTick.add(timerListener);
	}
	
	public void detach() {
        disposed = true;
        // Checked before scheduling because detachListeners needs the view to remove the motion
        // listener.
        if(app == null) throw  new RuntimeException("myApp is null");
        if(app.getView() == null) throw new RuntimeException("myApp.getView() is null");
		AndroidHost.getInstance().mainThreadController.runOrPost(new Runnable() {
			public void run() {
				detachListeners();
			}
		});
	}

    @MainThread
	private void detachListeners()
	{
        // Nothing to remove if the posted attach never ran.
        if(!attached) return;
		
		doubleTapTimer.stop();
		doubleTapTimer = null;
		
		app.getView().glSurface.onMotion.remove(touchListener);

		touchController.inertiaEvents.remove(inertiaListener);
		touchController.release();
		touchController = null;	
	}

	/**
	 * Resetting the tracker on the main thread stops any running fling inertia.
	 */
	public void cancel() {
		AndroidHost.getInstance().mainThreadController.post(new Runnable() {
			public void run() {
				cancelGesture();
			}
		});		
	}

    @MainThread
	private void cancelGesture()
	{
		if(touchController == null) return;
		touchController.reset();
	}
	
	private EventListener touchListener = new EventListener() {
		public void onEvent(Event evt) {
			TouchEvent eve = (TouchEvent)evt;
			MotionEvent event = eve.getMotion();
			// Masking separates secondary pointer down and up events from the primary ACTION_DOWN
			// and ACTION_UP.
			final int action = MotionEventCompat.getActionMasked(event);
            switch (action) {
	        case MotionEventCompat.ACTION_POINTER_DOWN: {
	            onPointerDown(event);
	            break;
	        }
	        case MotionEvent.ACTION_MOVE: {
                onTouchMove(event);
	            break;
	        }
	        case MotionEventCompat.ACTION_POINTER_UP: {
	            onPointerUp(event);
	            break;
	        }
	        case MotionEvent.ACTION_DOWN: {
                onTouchDown(event);
	            break;
	        }
	        case MotionEvent.ACTION_UP: {
                onTouchUp(event);
	            break;    
	        }
	        case MotionEvent.ACTION_CANCEL: {
                onTouchCancel(event);
	            break;
	        }
	    }
		}		
	};
	
	private EventListener inertiaListener = new EventListener() {
		public void onEvent(Event e) {
			FlingTracker.InertiaEvent event = (FlingTracker.InertiaEvent)e;
			scheduleScroll(event.distance);
		}		
	};
	
	private EventListener timerListener = new EventListener() {
		public void onEvent(Event event) {
            if (ignoreTimer) {
                ignoreTimer = false;
                return;
            }
			// A press still held when the timeout elapses is not a tap, and drags stop the timer,
			// so only a completed short touch with no second down reaches onTap.
			if (!touchDown) onTimerExpired();
		}
	};

    @MainThread
    private void onTouchDown(MotionEvent event) {
        touchDown = true;
        blocked = false;
        final int actionIndex = MotionEventCompat.getActionIndex(event);
        final float downX = event.getX(actionIndex);
        final float downY = event.getY(actionIndex);

        pointerId = event.getPointerId(0);
        startPoint = new Point2(downX, downY);
        // Clears samples and inertia from the previous gesture before tracking starts again.
        touchController.reset();
        // A down during a pending double tap or a drag resets the double-tap state, so a third
        // quick tap starts over instead of counting as another double tap.
        if (doubleTapPending || horizontalDragging || verticalDragging) {
            ignoreTimer = true;
            doubleTapPending = false;
        } else {
            // A second down while the timer from the first down is still running marks a double
            // tap, which completes on touch up.
            doubleTapPending = doubleTapTimer.isRunning();
        }
        touchController.startTracking(event);

        // Both cases restart the timer; a double tap also cancels any fling left from the first
        // tap.
        if (doubleTapPending) {
            cancelGesture();
            doubleTapTimer.reset();
            doubleTapTimer.start();
        } else {
            doubleTapTimer.reset();
            doubleTapTimer.start();
        }

        // Hit testing runs on the GL thread where the display tree lives. A hit outside the stage
        // clears downPoint and sets blocked back on the main thread, so moves arriving before that
        // post still run.
        app.glThreadController.post(new Runnable() {
            public void run() {
                hitObject = hitTester.getTouchManager().hitTest(downX, downY);
                YoStage stage = app.getView().mainScreen.yoStage;
                if(hitObject != null && !DisplayUtil.contains(stage, hitObject)) {
                    touchState.downPoint = null;
                    AndroidHost.getInstance().mainThreadController.post(new Runnable() {
                        public void run() {
                            if (app.isDisposed())
                                return;
                            blocked = true;
                        }
                    });
                    return;
                }
                touchState.downPoint = new Point2(downX, downY);
            }
        });
    }

    @MainThread
    private void onTouchMove(MotionEvent event) {
        if (blocked)
            return;

        // The second down of a double tap never starts a drag.
        if (doubleTapPending)
            return;

        boolean verticalDragged = false;
        boolean horizontalDragged = false;
        // Direction is decided once per gesture, after the pointer leaves touchSlop. For example,
        // dx=10 and dy=-30 give a distance of about 31.6; |dx|<|dy|, but dy<0, so it is
        // horizontal. Only mostly downward movement becomes a vertical drag.
        if (startPoint != null && !horizontalDragging && !verticalDragging) {
            // findPointerIndex returns -1 when the followed pointer is no longer in the event.
            int index = event.findPointerIndex(pointerId);
            if (index < 0 || index >= event.getPointerCount()) {
                Log2.error("unexpected pointer index, index=" + index + ", pointerCount=" + event.getPointerCount());
                return;
            }
            float x = -1;
            float y = -1;
            try {
                x = event.getX(index);
                y = event.getY(index);
            } catch (Exception e) {
                if (Log2.debug)
                    throw new RuntimeException("2, unexpected pointer index, index=" + index + ", pointerCount=" + event.getPointerCount() + ", e2...\n" + ObjectUtils.getStackTrace(e));
                return;
            }
            float x_diff = x - startPoint.x;
            float y_diff = y - startPoint.y;

            if (Math.sqrt(x_diff * x_diff + y_diff * y_diff) > AppUtils.touchSlop) {
                if (Math.abs(x_diff) > Math.abs(y_diff) || y_diff < 0) horizontalDragging = true;
                else verticalDragging = true;
            }
            if (horizontalDragging || verticalDragging) {
                verticalDragged = verticalDragging;
                horizontalDragged = horizontalDragging;
                // Once dragging, the timer is stopped so lifting the finger does not also produce
                // a tap.
                doubleTapTimer.stop();
                singlePointerDrag = event.getPointerCount() == 1 && event.getPointerId(0) == 0;
            }
        }
        if (horizontalDragging) {
            int index = event.findPointerIndex(pointerId);
            if (index < 0 || index >= event.getPointerCount()) {
                Log2.error("unexpected pointer index, index=" + index + ", pointerCount=" + event.getPointerCount());
                return;
            }
            float x = -1;
            try {
                x = event.getX(index);
            } catch (Exception e) {
                if (Log2.debug)
                    throw new RuntimeException("2, unexpected pointer index, index=" + index + ", pointerCount=" + event.getPointerCount() + ", e2...\n" + ObjectUtils.getStackTrace(e));
                return;
            }
            float x_diff;
            // Incremental: with startPoint.x at 100 and a move to 130, 30 is scrolled and the
            // reference becomes 130.
            x_diff = x - startPoint.x;
            startPoint.x = x;
            scheduleScroll(x_diff);
            // Samples feed the fling velocity used by startInertia on touch up.
            touchController.addSample(event);
        }

        // Captured into finals because the fields can change before the GL runnable executes.
        final boolean f_vertical = verticalDragging;
        final boolean _horizontal = horizontalDragged;
        final boolean _vertical = verticalDragged;
        final TouchEvent evt = new TouchEvent(event, System.currentTimeMillis());

        app.glThreadController.post(new Runnable() {
            public void run() {
                if (hitObject != null) return;
                if (touchState.downPoint == null) return;
                // The horizontal and vertical flags are true only on the move that decided the
                // direction, so start signals fire once; dragMoveSignal fires on every move of a
                // vertical drag.
                if (_horizontal)
                    horizontalDragSignal.dispatch(null);
                if (_vertical)
                    verticalDragSignal.dispatch(null);
                touchState.vertical = f_vertical;
                if (f_vertical)
                    dragMoveSignal.dispatch(evt);
            }
        });
    }

    @MainThread
    private void onTouchUp(MotionEvent event) {
        if (blocked)
            return;
        touchController.onTouchUp(event);
        touchDown = false;

        startPoint = null;
        final boolean horizontal = horizontalDragging;
        if (horizontalDragging) {
            // Fling inertia then keeps scrolling through inertiaListener until the tracker stops or
            // is reset.
            touchController.startInertia();
            horizontalDragging = false;
        }
        final boolean vertical = verticalDragging;
        if (verticalDragging) {
            verticalDragging = false;
        }
        // The second lift completes a double tap only while the timer still runs; otherwise a long
        // second press yields neither tap nor double tap.
        if (doubleTapPending) {
            if (doubleTapTimer.isRunning()) {
                doubleTapTimer.stop();
                handleDoubleTap();
            }
            doubleTapPending = false;
        }

        // Clears the down point and ends the drag on the GL thread, after any moves already
        // posted.
        app.glThreadController.post(new Runnable() {
            public void run() {
                if (hitObject != null) return;
                touchState.downPoint = null;
                if (horizontal)
                    horizontalDragEndSignal.dispatch(null);
                if (vertical) {
                    touchState.vertical = false;
                    verticalDragEndSignal.dispatch(null);
                }
            }
        });
    }

    @MainThread
    private void onTouchCancel(MotionEvent event) {
        if (blocked)
            return;
        // Like touch up but without inertia or double-tap handling.
        touchController.onTouchCancel(event);

        startPoint = null;
        final boolean horizontal = horizontalDragging;
        final boolean vertical = verticalDragging;
        horizontalDragging = false;
        verticalDragging = false;

        app.glThreadController.post(new Runnable() {
            public void run() {
                if (hitObject != null) return;
                touchState.downPoint = null;
                if (horizontal)
                    horizontalDragEndSignal.dispatch(null);
                if (vertical) {
                    touchState.vertical = false;
                    verticalDragEndSignal.dispatch(null);
                }
            }
        });
    }

    private void onPointerDown(MotionEvent event) {
        if (blocked)
            return;
    }

    private void onPointerUp(MotionEvent event) {
        if (blocked)
            return;
        final int actionIndex = MotionEventCompat.getActionIndex(event);
        // Outside a gesture there is no reference point to move.
        if (startPoint == null)
            return;
        int pointer_id = event.getPointerId(actionIndex);
        // When the followed pointer lifts, following switches to the other of the first two
        // pointers (index 1 if index 0 lifted, else 0). The reference is re-based so the next
        // delta does not jump by the gap between fingers.
        if (pointerId == pointer_id && event.getPointerCount() != 0) {
            int newPointerIndex = actionIndex == 0 ? 1 : 0;
            startPoint.x = event.getX(newPointerIndex);
            startPoint.y = event.getY(newPointerIndex);
            pointerId = event.getPointerId(newPointerIndex);
        }
    }

    @MainThread
    private void handleDoubleTap() {
        if (blocked)
            return;
        if (!enabled)
            return;
        app.glThreadController.post(new Runnable() {
            public void run() {
                if (hitObject != null) return;
                // Double tap returns the time controller to its reset state.
                app.getTimeController().reset();
            }
        });
    }


    /**
     * Both drag moves and fling inertia reach scroll through here; blocked is read again on the GL
     * thread so a late-blocked gesture stops scrolling.
     */
    private void scheduleScroll(final float distance) {
		app.glThreadController.post(new Runnable() {
			public void run() {
                if (blocked)
                    return;
				scroll(distance);
			}
		});
	}
	
	private void scroll(float distance) {
		// One pointer scrolls time, mirrored for right-to-left locales; more pointers pan the
		// landscape.
		if(singlePointerDrag) {
			if(RsLocale.rtl) distance = -distance;
			scrollTime(distance);
		}
		else
			scrollLandscape(distance);

        ImageCache.getInstance().getRenderer().requestRender();
	}
	
	/**
	 * A drag of scrollRange pixels moves k hours. With the default k=5 and a scrollRange of 1000,
	 * a 200 pixel drag gives 0.2*18,000,000 = 3,600,000 ms, one hour.
	 */
	private void scrollTime(float distance) {
		LocationHolder w = app.getLocationHolder();
		float k = 5;
		if(ConnectionSettings.isDebug() && !Float.isNaN(Log2.debugScrollHours)) {
			// debug override of the hours scrolled per unit
			k = Log2.debugScrollHours;
		}
		
		// k hours in milliseconds
		long dt = (long)(distance / AppUtils.scrollRange * (long)(k * 3.6E06F));
		// The offset is added to the moment's current GMT time, so successive deltas accumulate.
		long newTime = w.getMomentModel().moment.getGmtView().getTime() + dt;
		
		app.getTimeController().setTime(newTime);
	}
	
	private void scrollLandscape(float distance) {
        MainScreen screen = app.getView().mainScreen;
        // Distance is truncated to whole pixels, and the sun glow box is invalidated so it redraws
        // with the moved landscape.
        screen.yoStage.getLandscape().onScroll((int) distance, 0);
        screen.yoStage.getSunGlowBox().invalidate();
	}
	
	/**
	 * Single tap, reached only through the timer listener.
	 */
	private void onTimerExpired() {
        if (!enabled)
            return;
		app.getTapController().onTap.run();
	}


    /**
     * Null outside an active touch, or when the down hit a display object outside the stage.
     */
    public Point2 getDownPoint() {
        if(Thread.currentThread() != app.glThreadController.getThread()) {
            throw new RuntimeException("GL thread expected");
        }
        return touchState.downPoint;
    }

    public boolean isDragVertical() {
        if(Thread.currentThread() != app.glThreadController.getThread()) {
            throw new RuntimeException("GL thread expected");
        }
        return touchState.vertical;
    }

}
