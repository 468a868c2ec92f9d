/*
 * Tests box layout, TapDetector, Button2, CellScroller and FlingTracker under Robolectric. Boxes
 * and the button are handled on a separate stage HandlerThread: onStage posts a job there, waits
 * up to 5 s on a latch and rethrows any failure on the test thread, and drainStage waits until
 * every message posted before it has run. TapDetector is fed events directly on the test thread.
 * CellScroller and FlingTracker move forward as the paused main looper is idled. myCount counts
 * the handler calls each test expects.
 */
package rs.lib.ui2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.HandlerThread;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.MotionEvent;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.TouchEvent;
import rs.lib.gui.Button2;
import rs.lib.thread.ThreadController2;
import rs.lib.ui.CellScroller;
import rs.lib.ui.FlingTracker;

/**
 * The display engine's core. Boxes and controls live on a stage thread of their own, as the box
 * manager refuses to lay out on the main thread; CellScroller measures its fling with
 * System.currentTimeMillis(), which instrumenting rs.lib.ui ties to the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"rs.lib.ui"})
public class BoxTest {
	// Started in setUp and stopped in tearDown; its looper runs the stage's work.
	private HandlerThread myThread;
	// Created on the stage thread and given a controller for that thread's looper.
	private RootDisplayObject myStage;
	private int myCount;

	@Before
	public void setUp() throws Exception {
		AndroidHost.init(RuntimeEnvironment.getApplication());
		myThread = new HandlerThread("stage");
		myThread.start();
		// The root is built inside a stage job so that it is made on the thread it is bound to.
		myStage = onStage(new Callable<RootDisplayObject>() {
			public RootDisplayObject call() {
				return new RootDisplayObject(new ThreadController2(myThread.getLooper()));
			}
		});
	}

	@After
	public void tearDown() {
		// quitSafely lets messages that are already due run before the looper stops.
		myThread.quitSafely();
	}

	/**
	 * Runs the job on the stage thread after everything posted there before it.
	 */
	private <T> T onStage(final Callable<T> job) throws Exception {
		// Slot 0 holds the job's result and slot 1 anything it threw; the array lets the posted
		// Runnable pass both back.
		final Object[] result = new Object[2];
		final CountDownLatch done = new CountDownLatch(1);
		new Handler(myThread.getLooper()).post(new Runnable() {
			public void run() {
				try {
					// Throwable is caught so that even an Error is reported on the test thread and
					// the latch still counts down.
					result[0] = job.call();
				} catch (Throwable e) {
					result[1] = e;
				}
				done.countDown();
			}
		});
		// A stage that is stuck fails the test after 5 s instead of hanging it.
		if (!done.await(5, TimeUnit.SECONDS)) throw new AssertionError("the stage thread did not run the job");
		if (result[1] != null) throw new AssertionError(result[1]);
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	// Posts an empty job; since the looper runs messages in order, returning means that work
	// posted before it, such as layouts scheduled by invalidate, has run.
	private void drainStage() throws Exception {
		onStage(new Callable<Object>() {
			public Object call() {
				return null;
			}
		});
	}

	private static TouchEvent touch(int action, float x, float y) {
		// Obtains a platform MotionEvent at (x, y) with zero down and event times and wraps it for
		// the display code.
		return new TouchEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0), 0);
	}

	private static MotionEvent motion(int action, float x, float y) {
		return new MotionEvent(android.view.MotionEvent.obtain(0, 0, action, x, y, 0), 0);
	}

	private final EventListener myCounter = new EventListener() {
		public void onEvent(Event e) {
			myCount++;
		}
	};

	/**
	 * Lays its Box children side by side, each half its width and its full height.
	 */
	private static class HalvingBox extends Box {
		int layouts = 0;

		@Override
		protected void doLayout() {
			layouts++;
			// Child i goes at x = i × width / 2: a 200-wide parent puts children at 0 and 100,
			// each 100 wide.
			for (int i = 0; i < children.size(); i++) {
				((Box) getChildAt(i)).setBounds(i * getWidth() / 2, 0, getWidth() / 2, getHeight());
			}
		}
	}

	@Test
	public void boxTreeIsLaidOutTopDownOncePerPass() throws Exception {
		final HalvingBox parent = new HalvingBox();
		final HalvingBox child = new HalvingBox();
		final HalvingBox grandChild = new HalvingBox();
		onStage(new Callable<Object>() {
			public Object call() {
				child.addChild(grandChild);
				parent.addChild(child);
				myStage.addChild(parent);
				parent.setSize(200, 100);
				// Three invalidations in one job still give exactly one layout per box.
				parent.invalidate();
				child.invalidate();
				grandChild.invalidate();
				return null;
			}
		});
		drainStage();
		assertEquals(1, parent.layouts);
		assertEquals(1, child.layouts);
		assertEquals(1, grandChild.layouts);
		// The width halves at each level, 200 to 100 to 50, and the full height of 100 passes
		// down.
		assertEquals(100, child.getWidth(), 0);
		assertEquals(50, grandChild.getWidth(), 0);
		assertEquals(100, grandChild.getHeight(), 0);

		// A new parent size goes down the tree in one pass; the boxes that the pass resized
		// schedule nothing more.
		onStage(new Callable<Object>() {
			public Object call() {
				parent.setSize(400, 100);
				return null;
			}
		});
		drainStage();
		// A second drain would run any layout that the first pass scheduled; the counts stay at 2.
		drainStage();
		assertEquals(2, parent.layouts);
		assertEquals(2, child.layouts);
		assertEquals(2, grandChild.layouts);
		// 400 becomes 200 and then 100.
		assertEquals(100, grandChild.getWidth(), 0);

		// A hidden box is not laid out until it is shown again.
		onStage(new Callable<Object>() {
			public Object call() {
				child.setVisible(false);
				child.invalidate();
				return null;
			}
		});
		drainStage();
		assertEquals(2, child.layouts);
		onStage(new Callable<Object>() {
			public Object call() {
				// Showing the box again runs the layout it missed without a new invalidate.
				child.setVisible(true);
				return null;
			}
		});
		drainStage();
		assertEquals(3, child.layouts);
	}

	@Test
	public void tapDetectorTellsATapFromADrag() {
		DisplayObjectContainer target = new DisplayObjectContainer();
		TapDetector detector = new TapDetector();
		detector.attach(target, new TapDetector.TapHandler() {
			public void handle(TouchEvent motion) {
				myCount++;
			}
		});
		int slop = AppUtils.touchSlop;
		target.onMotion.dispatch(touch(android.view.MotionEvent.ACTION_DOWN, 10, 10));
		// A move of exactly the slop in each axis still counts as a tap.
		target.onMotion.dispatch(touch(android.view.MotionEvent.ACTION_MOVE, 10 + slop, 10 - slop));
		TouchEvent up = touch(android.view.MotionEvent.ACTION_UP, 10 + slop, 10);
		target.onMotion.dispatch(up);
		assertEquals(1, myCount);
		// The tap handler leaves the up event unconsumed.
		assertFalse(up.consumed);

		target.onMotion.dispatch(touch(android.view.MotionEvent.ACTION_DOWN, 10, 10));
		// One pixel past the slop turns the gesture into a drag, and moving back does not make it
		// a tap again.
		target.onMotion.dispatch(touch(android.view.MotionEvent.ACTION_MOVE, 11 + slop, 10));
		target.onMotion.dispatch(touch(android.view.MotionEvent.ACTION_MOVE, 10, 10));
		target.onMotion.dispatch(touch(android.view.MotionEvent.ACTION_UP, 10, 10));
		assertEquals(1, myCount);
	}

	@Test
	public void buttonFiresOnPressForAPressReleasedOverIt() throws Exception {
		final Button2 button = new Button2();
		onStage(new Callable<Object>() {
			public Object call() {
				button.onPress.add(myCounter);
				myStage.addChild(button);
				// The button spans x 50..150, so an up at x 140 is inside and one at x 160 is
				// outside; the positions are therefore measured as on the stage.
				button.setX(50);
				button.setSize(100, 40);
				// Pressed and released inside.
				button.onMotion.dispatch(motion(android.view.MotionEvent.ACTION_DOWN, 60, 10));
				button.onMotion.dispatch(motion(android.view.MotionEvent.ACTION_UP, 140, 30));
				// Released outside.
				button.onMotion.dispatch(motion(android.view.MotionEvent.ACTION_DOWN, 60, 10));
				button.onMotion.dispatch(motion(android.view.MotionEvent.ACTION_UP, 160, 30));
				// Turned into a drag before the release.
				button.onMotion.dispatch(motion(android.view.MotionEvent.ACTION_DOWN, 60, 10));
				// Marking the press as a drag keeps the next release from firing onPress.
				button.dragged();
				button.onMotion.dispatch(motion(android.view.MotionEvent.ACTION_UP, 60, 10));
				return null;
			}
		});
		// Only the first of the three presses fires.
		assertEquals(1, myCount);
	}

	@Test
	public void cellScrollerFlingsToBringACellIntoView() {
		CellScroller scroller = new CellScroller();
		// Ten cells of 100 make 1000 px of content, of which the 300 px viewport shows three.
		scroller.setCellCount(10);
		scroller.setCellSize(100);
		scroller.setVisibleCount(3);
		scroller.setViewport(300);
		scroller.flingEnded.add(myCounter);

		// Cell 5 spans 500..600; with half a cell of padding it ends at 650, 350 past the viewport.
		scroller.scrollToIndex(5);
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		assertEquals(0, myCount);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals(1, myCount);
		// The offset moves content by 300 - 650 = -350.
		assertEquals(-350, scroller.getOffset(), 0.001f);
		assertEquals(0, scroller.cellVisibility(5), 0);
		// After the shift, cell 0 spans -350..-250, outside the viewport.
		assertEquals(-1, scroller.cellVisibility(0), 0);

		// The first cell has no padding and comes back to the very start.
		scroller.scrollToIndex(0);
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		assertEquals(2, myCount);
		assertEquals(0, scroller.getOffset(), 0.001f);
	}

	@Test
	public void aFlingIsAsFastLeftAsRight() {
		FlingTracker tracker = new FlingTracker();
		// A one-element array lets the anonymous listener add to the total.
		final float[] distance = new float[1];
		tracker.inertiaEvents.add(new EventListener() {
			public void onEvent(Event event) {
				distance[0] += ((FlingTracker.InertiaEvent) event).distance;
			}
		});
		float[] flung = new float[2];
		for (int i = 0; i < 2; i++) {
			distance[0] = 0;
			// Each run starts at x 500 and moves 400 px in 50 ms, right on the first pass and left
			// on the second; the summed inertia distances should mirror each other within 1 px.
			tracker.startTracking(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 500, 0, 0));
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			tracker.addSample(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_MOVE, i == 0 ? 900 : 100, 0, 0));
			tracker.startInertia();
			ShadowLooper.idleMainLooper(3000, TimeUnit.MILLISECONDS);
			flung[i] = distance[0];
		}
		assertEquals(-flung[0], flung[1], 1);
	}
}
