/*
 * Drives SequenceScript with RunnableScript steps and DelayScript waits on Robolectric's paused
 * main looper. Each test moves that looper's clock forward by hand through idle, so timings can be
 * checked to the millisecond. Every step and the sequence's finish signal append to one shared
 * log, and the tests compare that log after each advance, which shows both order and timing.
 */
package rs.lib.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.TimeTicker;

/**
 * TimeTicker measures its ticks with System.currentTimeMillis(); instrumenting rs.lib.time makes
 * that the clock of the paused main looper.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"rs.lib.time"})
public class SequenceScriptTest {
	// Filled by the step scripts and by the finish listener that sequence() adds, so the order of
	// entries is the order in which things ran. The last test also writes tick entries into it.
	private final List<String> myLog = new ArrayList<String>();

	// Runs whatever is due within ms on the paused main looper, moving its clock forward by
	// exactly that much.
	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	private Script step(final String name) {
		return new RunnableScript(new Runnable() {
			@Override
			public void run() {
				myLog.add(name);
			}
		});
	}

	private SequenceScript sequence(Script... scripts) {
		SequenceScript sequence = new SequenceScript();
		for (Script script : scripts) {
			sequence.add(script);
		}
		sequence.onFinishSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				myLog.add("finish");
			}
		});
		return sequence;
	}

	@Test
	public void scriptsRunInOrderAndTheSequenceFinishesOnce() {
		SequenceScript sequence = sequence(step("a"));
		// Added with a 500 ms delay before it. The step after it has none, so b, c and the finish
		// all come together at 500 ms, which the 499 then 1 ms split below pins down.
		sequence.add(step("b"), 500);
		sequence.add(step("c"));
		sequence.start();
		assertEquals(Arrays.asList("a"), myLog);
		idle(499);
		assertEquals(Arrays.asList("a"), myLog);
		idle(1);
		assertEquals(Arrays.asList("a", "b", "c", "finish"), myLog);
		assertFalse(sequence.isRunning());
		assertFalse(sequence.isCancelled());
		// More time adds nothing, so the finish signal fires once and no step runs a second time.
		idle(2000);
		assertEquals(4, myLog.size());
	}

	@Test
	public void cancellingAChildOrTheSequenceStopsBoth() {
		DelayScript waiting = new DelayScript(100);
		SequenceScript sequence = sequence(step("a"), waiting, step("c"));
		sequence.start();
		// Cancelling the running child ends the whole sequence as cancelled before step c runs,
		// and the finish signal still fires.
		waiting.cancel();
		assertEquals(Arrays.asList("a", "finish"), myLog);
		assertTrue(sequence.isCancelled());
		assertFalse(sequence.isRunning());

		myLog.clear();
		waiting = new DelayScript(100);
		sequence = sequence(waiting, step("c"));
		sequence.start();
		// Cancelling the sequence passes down to the delay it is waiting on.
		sequence.cancel();
		assertTrue(waiting.isCancelled());
		assertFalse(waiting.isRunning());
		assertEquals(Arrays.asList("finish"), myLog);
	}

	@Test
	public void delayScriptWaitsForTickerTimeAndHoldsWhilePaused() {
		TimeTicker ticker = new TimeTicker();
		ticker.setPlay(true);
		DelayScript delay = new DelayScript(100);
		delay.setTicker(ticker);
		SequenceScript sequence = sequence(delay, step("after"));
		sequence.start();
		// Ticks come every 33 ms.
		idle(99);
		// Three ticks of 33 ms give 99 ms of ticker time, still one short of the 100 ms delay.
		assertEquals(0, myLog.size());

		// Pausing the sequence pauses the delay it is running, so the 1000 ms idle below adds no
		// ticker time. The one tick after play resumes is what takes the delay past 100 ms.
		sequence.setPlay(false);
		assertFalse(delay.isPlay());
		idle(1000);
		assertEquals(0, myLog.size());
		sequence.setPlay(true);
		idle(33);
		assertEquals(Arrays.asList("after", "finish"), myLog);
		ticker.dispose();
	}

	@Test
	public void aSequenceWithNothingToRunFinishesAtItsStartAndTicksNoMore() {
		TimeTicker ticker = new TimeTicker();
		ticker.setPlay(true);
		// doTick only logs, so any tick delivered after the start would show up in myLog.
		SequenceScript empty = new SequenceScript() {
			@Override
			protected void doTick(float t) {
				myLog.add("tick");
			}
		};
		empty.setTicker(ticker);
		empty.start();
		// With no children it finishes inside start(), and the empty log after idle(100) shows it
		// no longer gets ticks from the ticker.
		assertFalse(empty.isRunning());
		idle(100);
		assertEquals(0, myLog.size());
		ticker.dispose();
	}
}
