/*
 * Draws a clock as separate hour, colon, minute and am/pm text fields, refreshed from a Moment
 * once a second while the moment is live. The one-second tick timer calls update and then
 * validateTickTimer, which also blinks the colon: shown on even seconds, hidden on odd ones, and
 * spun by a 16 ms animation timer during second 59. Moment changes, host time format changes,
 * scheme changes and, in debug builds, date-utility changes trigger the matching refresh. doLayout
 * centers the colon and places the other fields around it.
 */
package yo.lib.ui;

import java.util.Date;
import java.util.Locale;

import rs.lib.Log2;
import rs.lib.gui.Control;
import rs.lib.gui.Renderer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextField;
import rs.lib.AndroidHost;
import rs.lib.time.Moment;
import rs.lib.time.TimeFormat;
import rs.lib.time.DateUtils;
import rs.lib.ui2.TextShadow;
import rs.lib.util.Timer;

public class TimeLabel extends Control {

	private TextField myAmpmTxt;
	private TextField myLeftTxt;
	private TextField myColumnTxt;
	private TextField myRightTxt;
	private Moment myMoment;
	private Timer myTickTimer;
	public FontStyle fontStyle;
	public FontStyle ampmFontStyle;
	private Timer myTimer;
	private long myAnimateStartMs;
	private EventListener tick = new EventListener() {
		public void onEvent(Event e) {
			update();
			validateTickTimer();
		}
	};
	
	private EventListener tickAnimate = new EventListener() {
		public void onEvent(Event e) {
			// The angle grows by 2π per elapsed second since the start, so the colon makes one
			// full turn a second; after 250 ms it is at π/2.
			float a = (float) (2 * Math.PI * ((System.currentTimeMillis() - myAnimateStartMs) / 1000.0F));
			myColumnTxt.setRotation(a);
		}
	};
	
	private EventListener onTimeFormatChange = new EventListener() {
		public void onEvent(Event e) {
			update();
		}
	};
	
	private EventListener onDebugGmtChange = new EventListener() {
		public void onEvent(Event e) {
			// The refresh is deferred to the control's thread controller instead of running inside
			// the dispatch.
			getThreadController().invokeLater(new Runnable() {
				public void run() {
					update();
				}
			});
			
		}
	};

	public TimeLabel(Moment moment) {
		myMoment = moment;
		// Created up front but started only by validateTickTimer, once the moment is known to be
		// live.
		myTickTimer = new Timer(1000);
	}
	
	protected void doInit() {
		TextField leftTxt = new TextField(fontStyle);
		addChild(leftTxt);
		myLeftTxt = leftTxt;
		
		TextField columnTxt = new TextField(fontStyle);
		addChild(columnTxt);
		myColumnTxt = columnTxt;
		// The colon's text is set once; later only its visibility and rotation change.
		myColumnTxt.setText(":");
		
		TextField rightTxt = new TextField(fontStyle);
		addChild(rightTxt);
		myRightTxt = rightTxt;
		
		TextField ampmTxt = new TextField(ampmFontStyle);
		addChild(ampmTxt);
		myAmpmTxt = ampmTxt;
		
		// Stays stopped until updateColumn starts it at second 59.
		myTimer = new Timer(16);
		myTimer.onTick.add(tickAnimate);
	}
	
	protected void doStageAdded() {
		super.doStageAdded();
		stage.getRenderer().onChange.add(onSchemeChange);
		myTickTimer.onTick.add(tick);
		myMoment.changeSignal.add(onMomentChange);
		
		AndroidHost.getInstance().onTimeFormatChange.add(onTimeFormatChange);
		if (Log2.debug) {
			DateUtils.changeEvent.add(onDebugGmtChange);
		}
		
		// Sets the colon state and starts ticking before the first update draws the digits.
		validateTickTimer();
		
		update();
	}
	
	protected void doStageRemoved() {
		stage.getRenderer().onChange.remove(onSchemeChange);
		// The timer is stopped before its listener is removed, so it keeps no tick running after
		// detach.
		myTickTimer.stop();
		myTickTimer.onTick.remove(tick);
		myMoment.changeSignal.remove(onMomentChange);
		
		AndroidHost.getInstance().onTimeFormatChange.remove(onTimeFormatChange);
		if (Log2.debug) {
			DateUtils.changeEvent.remove(onDebugGmtChange);
		}
		
		super.doStageRemoved();
	}
	
	private void updateColumn(int sec, boolean forceOn) {
		// Even seconds show the colon; forceOn keeps it shown when the clock is not ticking.
		boolean isOn = sec % 2 == 0;
		if (forceOn || isOn) {
			isOn = true;
		} else {
			isOn = false;
		}
		
		myColumnTxt.setVisible(true);
		// Each call resets rotation and stops the animation, so a spin begun at second 59 ends at
		// the next tick.
		myColumnTxt.setRotation(0);
		myTimer.stop();
		if (!isOn) {
			// Second 59 is odd but spins the visible colon instead of hiding it.
			if (sec == 59) {
				myAnimateStartMs = System.currentTimeMillis();
				myTimer.start();
			} else {
				myColumnTxt.setVisible(false);
			}
		}
		
	}
	
	private void validateTickTimer() {
		myTickTimer.stop();
		// Ticking runs only for a live moment with the clock not frozen; otherwise the colon is
		// forced on and the timer stays stopped.
		boolean t = myMoment.isLive() && !Log2.freezeClock;
		// Example: a local time 45,300 ms into its minute gives 45300 / 1000 = 45 with long
		// division.
		long sec = (int) Math.floor(myMoment.getLocalNow().getTime() % 60000 / 1000);
		updateColumn((int)sec, !t);
		if(!t) return;
		myTickTimer.start();
	}

	private void update() {
		TimeFormat formatter = AndroidHost.getInstance().getTimeFormat();
		Date date = myMoment.getLocalCopy();
		String hrs = formatter.formatHour(date);
		// getTimezoneOffset is in minutes and equals UTC minus local, so subtracting it shifts to
		// local time; at 10:00 UTC with offset -330, 600 + 330 = 930 minutes, so min = 30.
		int min = (int) Math.floor((date.getTime() - date.getTimezoneOffset()*60000) / 60000) % 60;
		String ampm = formatter.formatAmPm(date);
		
		myLeftTxt.setText(hrs);
		myRightTxt.setText(DateUtils.padTwoDigits(min));
		// An empty am/pm string, as in 24-hour formats, hides the field.
		myAmpmTxt.setVisible(!"".equals(ampm));
		if(myAmpmTxt.isVisible()) myAmpmTxt.setText(ampm.toLowerCase(Locale.getDefault()));
		updateTextColor();
		// Invalidating and then validating lays the fields out at once instead of waiting for a
		// later pass.
		invalidate();
		validate();
	}
	
	private EventListener onMomentChange = new EventListener() {
		public void onEvent(Event e) {
			update();
			validateTickTimer();
		}
	};
	
	private void updateTextColor () {
		Renderer r = stage.getRenderer();
		int color = r.getInt("color");
		myLeftTxt.setColor(color);
		myColumnTxt.setColor(color);
		myRightTxt.setColor(color);
		myAmpmTxt.setColor(color);
		
		float a = r.getFloat("alpha");
		myLeftTxt.setAlpha(a);
		myColumnTxt.setAlpha(a);
		myRightTxt.setAlpha(a);
		myAmpmTxt.setAlpha(a);
	}
	
	private EventListener onSchemeChange = new EventListener() {
		public void onEvent(Event arg) {
			updateTextColor();
		}
	};
	
	protected void doLayout() {
		if(stage == null) return;
		
		TextField tf = myColumnTxt;
		float ampmWidth = AndroidHost.getInstance().getTimeFormat().is24Hour() || !myAmpmTxt.isVisible() ? 0 : myAmpmTxt.getTextWidth();
		// Sizes are relative to a colon 51 pixels high, so paddings and pivot nudges grow with the
		// font.
		float scale = tf.getTextHeight() / 51;
		float columnPadding = 8 * scale;
		float digitPadding = 5 * scale;
		tf.setPivotX((float)Math.floor(tf.getTextWidth() / 2 + 1 * scale));
		tf.setPivotY((float)Math.floor(tf.getTextHeight() / 2 + 4 * scale));
		// The colon is centered in the width left after am/pm and padding; width 240, am/pm 40 and
		// scale 1 give x = (240 - 40 - 8) / 2 = 96.
		float x = (actualWidth - ampmWidth - columnPadding) / 2;
		float y = getHeight() / 2;
		tf.setX((float) Math.floor(x));
		tf.setY((float) Math.floor(y));

		// The hours end half the colon's width plus digitPadding left of its center.
		myLeftTxt.setX((float) Math.floor(x - myLeftTxt.getTextWidth() - tf.getTextWidth() / 2 - digitPadding));
		myLeftTxt.setY((float) Math.floor(y));
		myLeftTxt.setPivotY((float) Math.floor(tf.getTextHeight() / 2));
		
		myRightTxt.setX((float) Math.floor(x + tf.getTextWidth() / 2 + digitPadding));
		myRightTxt.setY((float) Math.floor(y));
		myRightTxt.setPivotY((float) Math.floor(tf.getTextHeight() / 2));
		
		myAmpmTxt.setX((float)Math.floor(myRightTxt.getX() + myRightTxt.getTextWidth() + columnPadding));
		// The am/pm field is pinned near the top rather than vertically centered.
		myAmpmTxt.setY(4 * scale);
	}

	public void setShadow(TextShadow shadow) {
		// The text fields come from doInit, so this works only after init.
		myLeftTxt.setShadow(shadow);
		myColumnTxt.setShadow(shadow);
		myRightTxt.setShadow(shadow);
		myAmpmTxt.setShadow(shadow);
	}

}
