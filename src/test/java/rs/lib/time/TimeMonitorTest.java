/*
 * Drives LocalTimeMonitor, DayChangeMonitor, TimerQueue and TimeTicker with the paused main looper
 * as their clock, so each idle call moves time forward by an exact amount and runs whatever is
 * then due. Each test runs in the Tokyo zone, and DateUtils.setNow fixes the time that live
 * moments read; tearDown clears both. Timer events and monitor listeners append strings to one
 * shared log, and each test checks the order of that log.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

/**
 * The time classes read System.currentTimeMillis(); instrumenting their package makes that the
 * clock of the paused main looper, so idling the looper moves both.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"rs.lib.time"})
public class TimeMonitorTest {
	// The default zone from before the test, put back by tearDown.
	private TimeZone myZone;
	// A record of what ran: a timer event adds its name, with "!" added when it ran cancelled, and
	// a part-of-day change adds the entry's name.
	private final List<String> myLog = new ArrayList<String>();

	@Before
	public void setUp() {
		myZone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
	}

	@After
	public void tearDown() {
		// Undoes the setNow calls made by the live-monitor test before the zone is put back.
		DateUtils.setNow(null);
		TimeZone.setDefault(myZone);
	}

	private static Date date(int year, int month, int day, int hours, int minutes, int seconds) {
		return new Date(year - 1900, month - 1, day, hours, minutes, seconds);
	}

	// Moves the paused main looper, and with it the clock the time classes read, forward by ms and
	// runs each task that falls due.
	private static void idle(long ms) {
		ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
	}

	// Builds a timer event that logs its name when it runs, marked with "!" if it ran cancelled.
	private TimerEvent event(final String name, long delay) {
		return new TimerEvent(delay) {
			@Override
			public void run(boolean cancelled) {
				myLog.add(cancelled ? name + "!" : name);
			}
		};
	}

	// Night starts at hour 20 and day at hour 6, given here out of hour order; each change signal
	// logs the name of the entry that became current.
	private LocalTimeMonitor dayAndNight(Moment moment) {
		LocalTimeMonitor monitor = new LocalTimeMonitor(moment);
		monitor.changeSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				myLog.add(((LocalTimeEntry) e).name);
			}
		});
		monitor.setEntries(new ArrayList<LocalTimeEntry>(Arrays.asList(new LocalTimeEntry(20, "night"), new LocalTimeEntry(6, "day"))));
		return monitor;
	}

	@Test
	public void localTimeMonitorNamesThePartOfDayOfTheMoment() {
		Moment moment = new Moment();
		moment.setTimeZone(3);
		moment.setLocalTime(date(2021, 5, 10, 21, 0, 0));
		// At offset +3, a local time of 21:00 is 18:00 GMT.
		assertEquals(date(2021, 5, 10, 18, 0, 0), moment.getGmtCopy());

		LocalTimeMonitor monitor = dayAndNight(moment);
		assertEquals("night", monitor.getCurrentName());

		moment.setLocalTime(date(2021, 5, 11, 10, 0, 0));
		assertEquals("day", monitor.getCurrentName());
		// 19:59 is still before hour 20, so this step logs nothing; the three logged names
		// therefore come from the first night, the switch to day and the switch to night.
		moment.setLocalTime(date(2021, 5, 11, 19, 59, 0));
		moment.setLocalTime(date(2021, 5, 12, 3, 0, 0));
		assertEquals("night", monitor.getCurrentName());
		assertEquals(Arrays.asList("night", "day", "night"), myLog);

		// A stopped monitor ignores later moments: the noon step adds no entry.
		monitor.stop();
		moment.setLocalTime(date(2021, 5, 12, 12, 0, 0));
		assertEquals(3, myLog.size());
	}

	@Test
	public void liveMonitorsFireWhenTheClockPassesTheirBoundary() {
		// Live moments read DateUtils.getNow(), which gives GMT in the device zone's fields.
		DateUtils.setNow(date(2021, 5, 10, 20, 59, 30));
		Moment moment = new Moment();
		moment.setTimeZone(3);
		DayChangeMonitor days = new DayChangeMonitor(moment);
		days.dayChangeSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				myLog.add("newDay");
			}
		});
		// 21:00:01 GMT is already past midnight at +3, yet nothing fires until the looper reaches
		// the monitor's own timer: 30 s of idling is not enough and 31 s is.
		DateUtils.setNow(date(2021, 5, 10, 21, 0, 1));
		idle(30000);
		assertEquals(0, myLog.size());
		idle(1000);
		assertEquals(Arrays.asList("newDay"), myLog);
		days.stop();

		myLog.clear();
		// 18:00 GMT is 21:00 at +3, which is night.
		DateUtils.setNow(date(2021, 5, 11, 18, 0, 0));
		LocalTimeMonitor monitor = dayAndNight(moment);
		assertEquals("night", monitor.getCurrentName());
		// 03:00:01 GMT is 06:00:01 local; the nine hours of idling cover the time from 21:00 to
		// the 06:00 boundary.
		DateUtils.setNow(date(2021, 5, 12, 3, 0, 1));
		idle(9 * 3600000L);
		assertEquals("day", monitor.getCurrentName());
		assertEquals(Arrays.asList("night", "day"), myLog);
		// 17:00:01 GMT is 20:00:01 local; 14 hours after 06:00 the monitor switches back to night.
		DateUtils.setNow(date(2021, 5, 12, 17, 0, 1));
		idle(14 * 3600000L);
		assertEquals(Arrays.asList("night", "day", "night"), myLog);
		monitor.stop();
	}

	@Test
	public void timerQueueRunsEventsInDueOrder() {
		TimerQueue queue = new TimerQueue();
		queue.setRunning(true);
		queue.addEvent(event("c", 300));
		queue.addEvent(event("a", 100));
		queue.addEvent(event("b", 200));
		// b and b2 share a due time and run in the order they were added.
		queue.addEvent(event("b2", 200));
		// 99 ms is one short of the earliest due time.
		idle(99);
		assertEquals(0, myLog.size());
		idle(1000);
		assertEquals(Arrays.asList("a", "b", "b2", "c"), myLog);
	}

	@Test
	public void removedAndFlushedEventsRunCancelled() {
		TimerQueue queue = new TimerQueue();
		queue.setRunning(true);
		queue.addEvent(event("x", 100));
		TimerEvent y = queue.addEvent(event("y", 200));
		queue.addEvent(event("z", 300));
		// A removed event runs at once, marked as cancelled, so "y!" comes first in the log.
		queue.removeEvent(y);
		idle(150);
		// At 150 ms, x has already run; runAll runs the waiting z as cancelled, and nothing is
		// left for the later idle.
		queue.runAll();
		idle(1000);
		assertEquals(Arrays.asList("y!", "x", "z!"), myLog);
	}

	@Test
	public void pausedQueueDoesNotCountPausedTime() {
		TimerQueue queue = new TimerQueue();
		queue.setRunning(true);
		queue.addEvent(event("p", 1000));
		queue.addEvent(event("q", 1500));
		// 400 ms count before the pause, which leaves 600 ms for p and 1100 ms for q.
		idle(400);
		queue.setRunning(false);
		idle(5000);
		assertEquals(0, myLog.size());
		queue.setRunning(true);
		idle(599);
		assertEquals(0, myLog.size());
		idle(1);
		assertEquals(Arrays.asList("p"), myLog);
		idle(499);
		assertEquals(Arrays.asList("p"), myLog);
		// q falls due at 600 + 500 = 1100 ms of running time after the resume.
		idle(1);
		assertEquals(Arrays.asList("p", "q"), myLog);
	}

	@Test
	public void tickerTicksWithElapsedTimeAndHoldsItsClockWhilePaused() {
		final TimeTicker ticker = new TimeTicker();
		ticker.tickSignal.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				myLog.add("tick" + ticker.elapsed);
			}
		});
		ticker.setPlay(true);
		idle(100);
		// 100 ms of idling gives three ticks of 33 ms each, since 3 × 33 = 99.
		assertEquals(Arrays.asList("tick33", "tick33", "tick33"), myLog);

		ticker.setPlay(false);
		myLog.clear();
		// While the ticker is paused, its clock does not advance, so a 50 ms event waits through 2
		// s of idling.
		ticker.getClock().addEvent(event("e", 50));
		idle(2000);
		assertEquals(0, myLog.size());
		ticker.setPlay(true);
		idle(1000);
		assertTrue(myLog.contains("e"));
		// The first tick after the resume still reports 33 and not the 2 s gap, so paused time is
		// not counted as elapsed.
		assertEquals("tick33", myLog.get(0));
		ticker.dispose();
	}
}
