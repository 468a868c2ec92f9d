/*
 * Tests how CompositeTask starts its children, rolls up their progress, and finishes: on success,
 * on a child error, on a skippable error, and after a handled error is retried or given up.
 * Children are Job tasks that only log their start and retry, then wait for the test to call done
 * or errorFinish, so every step is driven by hand. A single log records starts, retries and the
 * composite's finish callback in order, and the assertions compare whole sequences. Where start
 * may defer children to the main looper, the tests idle it before checking which children began.
 */
package rs.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.RsError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class CompositeTaskTest {
	/**
	 * JUnit creates a fresh instance for each test; the tests with two scenarios clear the log by
	 * hand between them.
	 */
	private final List<String> myLog = new ArrayList<String>();

	/**
	 * A child that waits for the test to finish it.
	 */
	private class Job extends Task {
		private final String myId;

		Job(String id) {
			myId = id;
		}

		/**
		 * doStart only logs, so the job stays running until the test finishes it.
		 */
		@Override
		protected void doStart() {
			myLog.add("start " + myId);
		}

		@Override
		protected void doRetry() {
			myLog.add("retry " + myId);
		}
	}

	/**
	 * The finish callback logs the label, so the log shows when, and how often, the composite
	 * finished.
	 */
	private CompositeTask composite(String name) {
		final CompositeTask composite = new CompositeTask();
		final String label = name;
		Task.onTaskFinish(composite, new Runnable() {
			@Override
			public void run() {
				myLog.add("finish " + label);
			}
		});
		return composite;
	}

	/**
	 * Children after the first are started from the main controller's timer queue.
	 */
	private static void idle() {
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void compositeFinishesOnceAfterItsChildren() {
		CompositeTask composite = composite("all");
		Job a = new Job("a");
		Job b = new Job("b");
		composite.add(a);
		composite.add(b);
		composite.start();
		idle();
		// Plain add runs children in parallel, so both started before either finished.
		assertEquals(Arrays.asList("start a", "start b"), myLog);

		// With a reporting no progress, the composite's units equal b's: 3 of 10.
		b.progress(3, 10);
		assertEquals(3, composite.getUnits());
		assertEquals(10, composite.getTotalUnits());
		a.done();
		// One finished child of two leaves the composite unfinished.
		assertFalse(composite.isFinished());
		b.done();
		assertTrue(composite.isSuccess());
		assertEquals(Arrays.asList("start a", "start b", "finish all"), myLog);

		Task.onTaskFinish(composite, new Runnable() {
			@Override
			public void run() {
				myLog.add("already finished");
			}
		});
		// A callback added after the finish runs at once, as the fourth log entry.
		assertEquals("already finished", myLog.get(3));
	}

	@Test
	public void successiveChildrenWaitForThePoolToEmpty() {
		CompositeTask composite = composite("all");
		Job a = new Job("a");
		Job b = new Job("b");
		Job c = new Job("c");
		// SUCCESSIVE children start one at a time, each once the previous has finished: a, then b
		// on a's done, then c on b's.
		composite.add(a, false, Task.SUCCESSIVE);
		composite.add(b, false, Task.SUCCESSIVE);
		composite.add(c, false, Task.SUCCESSIVE);
		composite.start();
		idle();
		assertEquals(Arrays.asList("start a"), myLog);
		a.done();
		assertEquals(Arrays.asList("start a", "start b"), myLog);
		b.done();
		c.done();
		assertEquals(Arrays.asList("start a", "start b", "start c", "finish all"), myLog);
	}

	@Test
	public void failingChildFinishesTheCompositeWithItsErrorUnlessSkipped() {
		CompositeTask composite = composite("failed");
		Job a = new Job("a");
		Job b = new Job("b");
		composite.add(a);
		composite.add(b);
		composite.start();
		idle();
		RsError error = new RsError("e", "a failed");
		// With no error handler, the first error finishes the composite with that same error
		// object and cancels the still-running b.
		a.errorFinish(error);
		assertSame(error, composite.getError());
		assertFalse(composite.isSuccess());
		assertTrue(b.isCancelled());
		assertEquals(Arrays.asList("start a", "start b", "finish failed"), myLog);

		myLog.clear();
		composite = composite("skipped");
		Job c = new Job("c");
		Job d = new Job("d");
		// true makes c's failure skippable, so the composite waits for d and ends in success with
		// no error.
		composite.add(c, true);
		composite.add(d);
		composite.start();
		idle();
		c.errorFinish(new RsError("e", "c failed"));
		assertFalse(composite.isFinished());
		d.done();
		assertTrue(composite.isSuccess());
		assertNull(composite.getError());
		assertEquals(Arrays.asList("start c", "start d", "finish skipped"), myLog);
	}

	@Test
	public void handledChildErrorWaitsForRetryOrGivingUp() {
		final List<TaskEvent> errors = new ArrayList<TaskEvent>();
		EventListener handler = new EventListener() {
			@Override
			public void onEvent(Event event) {
				TaskEvent e = (TaskEvent) event;
				// Marking the event handled keeps the composite from finishing on the error and
				// leaves the outcome to the callback.
				e.markHandled();
				errors.add(e);
			}
		};
		CompositeTask composite = composite("retried");
		composite.onErrorSignal.add(handler);
		Job a = new Job("a");
		// Lets the failed job wait for the callback's answer instead of simply finishing.
		a.userCanRetryAfterError = true;
		composite.add(a);
		composite.start();
		RsError error = new RsError("e", "a failed");
		a.errorFinish(error);
		// The handled error leaves a running and the composite unfinished, holding a's error.
		assertTrue(a.isRunning());
		assertFalse(composite.isFinished());
		assertSame(error, composite.getError());

		// true asks for a retry, which clears both errors and runs doRetry, logging "retry a".
		errors.get(0).callback.onError(error, true);
		assertNull(composite.getError());
		assertNull(a.getError());
		a.done();
		assertTrue(composite.isSuccess());
		assertEquals(Arrays.asList("start a", "retry a", "finish retried"), myLog);

		myLog.clear();
		composite = composite("given up");
		composite.onErrorSignal.add(handler);
		Job b = new Job("b");
		b.userCanRetryAfterError = true;
		composite.add(b);
		composite.start();
		b.errorFinish(error);
		// false gives up, so the child finishes and the composite finishes with the same error.
		errors.get(1).callback.onError(error, false);
		assertTrue(b.isFinished());
		assertSame(error, composite.getError());
		assertEquals(Arrays.asList("start b", "finish given up"), myLog);
	}
}
