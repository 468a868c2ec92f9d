/*
 * Keeps a widget's clock text and AM/PM label in step with the widget's moment model. doStart
 * creates the timer and listens for system time changes, but does not start the timer. Ticking
 * begins when doUpdate runs and calls scheduleNextTick. Each tick asks the widget controller for
 * an update and re-arms the timer for just after the next minute. doStop detaches the listeners
 * and nulls the timer, and later ticks and updates check for that null.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.view.View;
import android.widget.RemoteViews;

import java.util.Date;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.util.Timer;

import yo.app.R;

public class ClockController extends WidgetComponent {
	private Timer timer;

	public ClockController(WidgetController controller) {
		super(controller);
	}
	
	@Override
	protected void doStart() {
		timer = new Timer(1000);
		timer.onTick.add(timerListener);
		AndroidHost.getInstance().onTimeChange.add(timeChangeListener);
	}
	
	@Override
	protected void doStop() {
		if (timer == null) return;
		timer.onTick.remove(timerListener);
		AndroidHost.getInstance().onTimeChange.remove(timeChangeListener);
		timer.stop();
		timer = null;
	}
	
	@Override
	protected void doUpdate(RemoteViews rv) {
		if (disposed) {
			return;
		}
		updateClock(rv);
		if (timer != null) {
			scheduleNextTick();
		}
		
	}
	
	private void updateClock(RemoteViews rv) {
		WidgetController controller = this.controller;
		Moment moment = controller.getHolder().getMomentModel().moment;
		TimeFormat timeFormat = AndroidHost.getInstance().getTimeFormat();
		Date now = moment.getLocalNow();
		String timeString = timeFormat.formatTimeWithAmPm(now, false, false);
		rv.setTextViewText(R.id.clock, timeString);
		updateText(rv, R.id.clock, timeString);

		String ampmString = timeFormat.formatAmPm(now);
		// An empty AM/PM string hides the label with GONE, so it takes no layout space.
		boolean ampmEnabled = !"".equals(ampmString);
		rv.setViewVisibility(R.id.ampm, ampmEnabled ? View.VISIBLE : View.GONE);
		if (ampmEnabled) {
			updateText(rv, R.id.ampm, ampmString);
		}
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(controller.getContext());
		// Pushes the views straight to AppWidgetManager for this widget's id, separately from the
		// controller's own redraw path.
		widgetManager.updateAppWidget(controller.getHolder().getWidgetInfo().id, rv);
		if (Log2.verbose) Log2.log("ClockController, updated with text: " + timeString);
	}
	
	private EventListener timerListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			
			if (timer == null) {
				//it happens when widget is disposed
				return;
			}
			ClockController.this.controller.requestUpdate();
			scheduleNextTick();
		}
	};

	// restarts the timer to fire shortly after the next minute begins
	private void scheduleNextTick() {
		WidgetController controller = this.controller;
		Moment moment = controller.getHolder().getMomentModel().moment;

		timer.stop();
		// When the moment is not live, the timer stays stopped until a later doUpdate calls this
		// method again.
		if (!moment.isLive()) return;
		Date now = moment.getLocalNow();
		long ms = now.getTime();
		int sec = now.getSeconds();
		int secondsToNextMinute = 60 - sec - 1;
		// Example: at 12:41:42.300 this gives 17 whole seconds plus 1000 - 300 + 100 = 800 ms, so
		// 17800 ms in all, firing at 12:42:00.100. The extra 100 ms keeps the tick past the minute
		// boundary.
		long msToNextMinute = secondsToNextMinute * 1000 + (1000 - ms % 1000 + 100);
		timer.setDelay(msToNextMinute);
		timer.start();

	}
	
	private EventListener timeChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ClockController.this.controller.requestUpdate();
		}
	};
}
