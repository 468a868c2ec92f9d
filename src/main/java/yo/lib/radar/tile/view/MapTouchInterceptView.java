/*
 * Lets a listener claim touches on the map before child views see them. On each ACTION_DOWN,
 * onInterceptTouchEvent asks the listener whether a tile is under the touch. If one is, the view
 * intercepts, and the rest of the gesture reaches onTouch, which keeps consuming it and hands
 * ACTION_UP to the listener as a tile click.
 */
package yo.lib.radar.tile.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import rs.lib.graphics.Point2;

import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class MapTouchInterceptView extends FrameLayout implements View.OnTouchListener {
	public static final String LOG_TAG = Constants.LOG_TAG + "::MapTouchInterceptView";

	private int myScaledTouchSlop;
	private MapTouchInterceptionListener myTouchInterceptionListener;
	private boolean myIsIntercepting;
	private Point2 myPreviousPoint;

	public MapTouchInterceptView(Context context) {
		super(context);

		init();
	}

	public MapTouchInterceptView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	public MapTouchInterceptView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	private void init() {
		setOnTouchListener(this);

		myScaledTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	}

	@Override
	public boolean onInterceptTouchEvent (MotionEvent ev) {
		Logger.v(LOG_TAG, "onInterceptTouchEvent: ev=%s", ev);

		// Clearing first means each new gesture starts unclaimed; after a true return the
		// framework stops calling this method until the gesture ends, so the flag survives into
		// onTouch.
		resetInterceptionStatus();

		if (myTouchInterceptionListener == null) {
			return false;
		}

		if (ev.getAction() != MotionEvent.ACTION_DOWN) {
			return false;
		}

		myIsIntercepting = myTouchInterceptionListener.hasInterceptingTile(ev);

		if (myIsIntercepting ) {
			Logger.v(LOG_TAG, "onInterceptTouchEvent: myIsIntercepting=%b", myIsIntercepting);
			return true;
		}

		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		Logger.v(LOG_TAG, "onTouch: ev=%s, myIsIntercepting=%b", event, myIsIntercepting);

		// Without a claimed gesture or a listener, the touch is left unconsumed.
		if (!myIsIntercepting || myTouchInterceptionListener == null) {
			return false;
		}

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				myPreviousPoint = new Point2(event.getX(), event.getY());
				return true;
			case MotionEvent.ACTION_MOVE:
				return true;
			case MotionEvent.ACTION_UP:
				Logger.v(LOG_TAG, "onTouch: tile click performed");
				return myTouchInterceptionListener.onTouch(event);
			// getAction keeps pointer index bits, so a cancel, a second finger or any other action
			// lands here and ends the claim.
			default:
				resetInterceptionStatus();
				return false;
		}
	}

	private void resetInterceptionStatus() {
		Logger.v(LOG_TAG, "resetInterceptionStatus");
		myIsIntercepting = false;
		myPreviousPoint = null;
	}

	public MapTouchInterceptionListener getTouchTileProvider() {
		return myTouchInterceptionListener;
	}

	/**
	 * A null listener turns interception off entirely.
	 */
	public void setMapTouchInterceptionListener(MapTouchInterceptionListener l) {
		this.myTouchInterceptionListener = l;
	}
}
