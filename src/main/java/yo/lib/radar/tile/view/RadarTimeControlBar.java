/*
 * Shows a play/pause button beside a time seek bar and widens the seek bar's touch area. The
 * button's Integer tag holds the current state, 0 for play and 1 for pause; a click reports that
 * state to the listener and then flips it. Touches that start in the bands around the seek bar
 * track are intercepted in onInterceptTouchEvent. onTouch then forwards them to the
 * TimeLineSeekBar as a tracking start, progress changes and a stop.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.Logger;

public class RadarTimeControlBar extends LinearLayout implements View.OnClickListener, View.OnTouchListener {
	public static final String LOG_TAG = Constants.LOG_TAG + "::RadarTimeControlBar";

	private AppCompatImageButton myActionButton;
	private ViewGroup mySeekBarSection;
	private TimeLineSeekBar mySeekBar;
	private RadarControlActionListener myActionListener;
	private boolean myIsIntercepting = false;

	/**
	 * Creates the bar from code, inflating its layout like the other constructors.
	 */
	public RadarTimeControlBar(Context context) {
		super(context);

		init();
	}

	public RadarTimeControlBar(Context context, AttributeSet attrs) {
		super(context, attrs);

		init();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public RadarTimeControlBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		init();
	}

	public TimeLineSeekBar getSeekBar() {
		return mySeekBar;
	}

	/**
	 * Every constructor runs this, so the button, seek bar and section exist before any other
	 * method uses them; the layout's children are attached directly to this bar.
	 */
	private void init() {
		setOrientation(LinearLayout.HORIZONTAL);
		setGravity(Gravity.CENTER);
		LayoutInflater.from(getContext()).inflate(R.layout.view_radar_time_control_bar, this, true);

		myActionButton = (AppCompatImageButton) findViewById(R.id.btn_action);
		myActionButton.setOnClickListener(this);
		// action tag: 0 - play, 1 - pause
		myActionButton.setTag(0);
		switchActionButtonBackground(R.drawable.ic_play_circle_outline_white_v);

		mySeekBar = (TimeLineSeekBar) findViewById(R.id.sb_current_time);
		mySeekBarSection = (ViewGroup) findViewById(R.id.seek_bar_section);

		setOnTouchListener(this);
	}

	private void switchActionButtonBackground(@DrawableRes int drawableRes) {
		myActionButton.setImageResource(drawableRes);
	}

	public void setControlActionListener(RadarControlActionListener listener) {
		this.myActionListener = listener;
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.btn_action) {
			// The tag must already hold an Integer; init sets 0, so the first click reads play.
			int action = getControlActon(view);
			handleAction(action);
		}
	}

	/**
	 * The listener receives the state from before the toggle: a click while the tag is 0 reports
	 * 0, then shows the pause icon and sets the tag to 1.
	 */
	private void handleAction(int action) {
		if (myActionListener != null) {
			myActionListener.onControlAction(action);
		}

		switch (action) {
			case 0:
				setActionState(1);
				break;
			case 1:
				setActionState(0);
				break;
			default:
				break;
		}
	}

	/**
	 * Returns true when the touch lies in one of four bands around the seek bar track: above it,
	 * below it, or left or right of it inside the seek bar section. The first check that passes
	 * decides the result.
	 */
	private boolean isBelongsSeekBarAdditionalSection (MotionEvent ev) {
		boolean isBelongsSeekBarUpperAdditionalSection;
		boolean isBelongsSeekBarBottomAdditionalSection;
		boolean isBelongsSeekBarLeftAdditionalSection;
		boolean isBelongsSeekBarRightAdditionalSection;

		boolean isInAxisWidthX = false;
		boolean isInAxisHeightY = false;

		SeekBar seekBar = mySeekBar.getSeekBar().getSeekBar();
		int[] topPos = {0,0};
		getLocationOnScreen(topPos);

		int[] xyPos = {0,0};
		seekBar.getLocationOnScreen(xyPos);

		// Screen-space start of the track, past the seek bar's left and top padding.
		float absXAxis = xyPos[0] + seekBar.getPaddingLeft();
		float absYAxis = xyPos[1] + seekBar.getPaddingTop();

		isBelongsSeekBarUpperAdditionalSection = ev.getRawY() < absYAxis && ev.getRawY() > topPos[1];
		isInAxisWidthX = ev.getX() > absXAxis && ev.getX() < absXAxis + mySeekBar.getSeekBar().getAxisWidth();

		if (isBelongsSeekBarUpperAdditionalSection && isInAxisWidthX) {
			return true;
		}

		isBelongsSeekBarBottomAdditionalSection =  ev.getRawY() > absYAxis + seekBar.getHeight() && ev.getRawY() < absYAxis + getHeight();
		if (isBelongsSeekBarBottomAdditionalSection && isInAxisWidthX) {
			return true;
		}

		// The side bands use the section's on-screen rectangle and cover its full height.
		int[] mapPositions = {0, 0};
		mySeekBarSection.getLocationOnScreen(mapPositions);

		isBelongsSeekBarLeftAdditionalSection = ev.getRawX() <= absXAxis && ev.getRawX() >= mapPositions[0];
		isInAxisHeightY = ev.getRawY() >= mapPositions[1] && ev.getRawY() <= mapPositions[1] + mySeekBarSection.getHeight();

		if (isBelongsSeekBarLeftAdditionalSection && isInAxisHeightY) {
			return true;
		}

		isBelongsSeekBarRightAdditionalSection = ev.getRawX() >= absXAxis + mySeekBar.getSeekBar().getAxisWidth() && ev.getRawX() <= mapPositions[0] + mySeekBarSection.getWidth();
		if (isBelongsSeekBarRightAdditionalSection && isInAxisHeightY) {
			return true;
		}

		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Only an ACTION_DOWN inside a band starts interception. Once true is returned, the
		// framework sends the rest of the gesture to this bar's own touch handling instead of its
		// children, and any other event clears the flag.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isBelongsSeekBarAdditionalSection(ev)) {
					Logger.v(LOG_TAG, "onInterceptTouchEvent: intercepting action=%d", ev.getAction());
					myIsIntercepting = true;
					return true;
				}
				break;
			case MotionEvent.ACTION_UP:
				myIsIntercepting = false;
				return false;
			default:
				break;
		}

		myIsIntercepting = false;
		return false;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (!myIsIntercepting) {
			return false;
		}

        // While the finger stays in a band, DOWN starts tracking and passes the event to
        // changeProgress at once, MOVE passes it again, and UP stops tracking.
        if (isBelongsSeekBarAdditionalSection(event)) {
            Logger.v(LOG_TAG, "onTouch: action=%d", event.getAction());
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
					mySeekBar.changeProgress(event);
                    return true;
                case MotionEvent.ACTION_DOWN:
					mySeekBar.onStartTrackingTouch();
					mySeekBar.changeProgress(event);

                    return true;
                case MotionEvent.ACTION_UP:
                    myIsIntercepting = false;
					mySeekBar.onStopTrackingTouch();
                    return true;
            }
        }

		// An UP outside the bands still ends tracking, so a drag that wandered off is closed; MOVE
		// events outside the bands are not forwarded.
		if (event.getAction() == MotionEvent.ACTION_UP) {
			   myIsIntercepting = false;
			   mySeekBar.onStopTrackingTouch();
		   }
		return false;
	}

	private int getControlActon(View container) {
		return (Integer) container.getTag();
	}

	/**
	 * Values other than 0 and 1 are ignored, leaving the tag and icon as they were.
	 */
	public void setActionState(int controlActonType) {

		@DrawableRes
		int drawableRes;

		int actionType;

		switch (controlActonType) {
			case 0:
				actionType = 0;
				drawableRes = R.drawable.ic_play_circle_outline_white_v;
				break;
			case 1:
				actionType = 1;
				drawableRes = R.drawable.ic_pause_circle_outline_white_v;
				break;
			default:
				return;
		}

		myActionButton.setTag(actionType);
		switchActionButtonBackground(drawableRes);
	}
}
