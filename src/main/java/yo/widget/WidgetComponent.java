package yo.widget;

import android.widget.RemoteViews;

/**
 * A part of a widget, such as its clock, that the widget's controller starts, updates with its
 * RemoteViews and stops.
 */
public abstract class WidgetComponent {
	protected WidgetController controller;
	protected boolean disposed = false;

	public WidgetComponent(WidgetController controller) {
		this.controller = controller;
	}

	public void start() {
		doStart();
	}

	public void stop() {
		doStop();
	}

	/**
	 * update() calls doUpdate() even after dispose(). Checking the disposed flag is up to the
	 * subclass.
	 */
	public void update(RemoteViews rv) {
		doUpdate(rv);
	}

	/**
	 * Stops the part; it updates nothing afterwards.
	 */
	public void dispose() {
		stop();
		// The flag is set after stop(), so doStop() still runs on a part that is not marked
		// disposed.
		disposed = true;
	}

	protected void updateText(RemoteViews rv, int viewId, String text) {
		controller.updateText(rv, viewId, text);
	}

	protected abstract void doStart();

	protected abstract void doStop();

	protected abstract void doUpdate(RemoteViews rv);
}
