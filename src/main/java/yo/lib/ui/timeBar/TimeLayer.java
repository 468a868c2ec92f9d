/*
 * Draws the time scale of the time bar: hour labels spread across the usable width for a 24-hour
 * span starting at the moment's time-zone-shifted now, an optional background stripe whose colour
 * follows focus, and a narrow mark for the current time. The location, day-change, time-format and
 * one-minute timer listeners only raise invalid flags through invalidateAll or invalidateLiveMark.
 * doLayout then redoes the labels on full or size invalidation, and the mark on any of the three
 * flags. setStripe needs to be called before the first layout, because the label and mark code
 * read the stripe height directly.
 */
package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.Log2;
import rs.lib.AndroidHost;
import rs.lib.gui.UiControl;
import rs.lib.gui.Renderer;
import rs.lib.ui2.SizeableImage;
import rs.lib.event.EventMessage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.text.FontStyle;
import rs.lib.text.TextLabel;
import rs.lib.locale.RsLocale;
import rs.lib.graphics.Container;
import rs.lib.graphics.ColorRect;
import rs.lib.time.DayChangeMonitor;
import rs.lib.time.TimeFormat;
import rs.lib.time.DateUtils;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationDelta;

public class TimeLayer extends UiControl {

	public FontStyle fontStyle;

	private TimeBar myHost;
	private ColorRect myLiveMark;
	private Container myLabelsContainer;
	private SizeableImage myStripe;
	private DayChangeMonitor myDateChangeMonitor;
	/**
	 * A switch between 12- and 24-hour format changes every label text, so everything is
	 * invalidated.
	 */
	private EventListener onTimeFormatChange = new EventListener() {
		public void onEvent(Event e) {
			invalidateAll();
		}
	};
	private EventListener onSchemeChange = new EventListener() {
		public void onEvent(Event event) {
			updateColor();
		}
	};

	/**
	 * Only a delta with the all flag triggers relayout; narrower location changes leave the scale
	 * as it is.
	 */
	private EventListener onLocationChange = new EventListener() {
		public void onEvent(Event event) {
			LocationDelta d = (LocationDelta)((EventMessage) event).data;
			if (d.all) invalidateAll();
		}
	};

	/**
	 * Ticks every 60000 ms. Each tick only re-places the live mark and does not rebuild the
	 * labels.
	 */
	private Timer myMinuteTimer;
	private EventListener onMinuteTick = new EventListener() {

		@Override
		public void onEvent(Event event) {
			invalidateLiveMark();
		}
	};

	private EventListener onDateChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			invalidateAll();
		}
	};

	private boolean myIsLiveMarkInvalid = false;

	public TimeLayer (TimeBar host) {
		myHost = host;
		name = "timeLayer";
		myLiveMark = new ColorRect();
		addChild(myLiveMark);

		myLabelsContainer = new Container();
		addChild(myLabelsContainer);
		myHost.getLocation().onChange.add(onLocationChange);
		// When the moment's day rolls over, labels computed for the old day are stale, so a full
		// relayout follows.
		myDateChangeMonitor = new DayChangeMonitor(host.getMoment());
		myDateChangeMonitor.dayChangeSignal.add(onDateChange);
		if (Log2.isAndroid) {
			AndroidHost.getInstance().onTimeFormatChange.add(onTimeFormatChange);
		}
		myMinuteTimer = new Timer(60000);
		myMinuteTimer.onTick.add(onMinuteTick);
		// Starts the timer only if the moment is live at construction; otherwise it stays stopped.
		validateMinuteTimer();
		invalidateLiveMark();
	}
	
	/**
	 * Removes the listeners the constructor added and stops the monitor and timer; the timer is
	 * nulled, so the layer is unusable afterwards.
	 */
	protected void doDispose () {
		myHost.getLocation().onChange.remove(onLocationChange);
		myDateChangeMonitor.dayChangeSignal.remove(onDateChange);
		myDateChangeMonitor.stop();
		if (Log2.isAndroid) {
			AndroidHost.getInstance().onTimeFormatChange.remove(onTimeFormatChange);
		}

		myMinuteTimer.onTick.remove(onMinuteTick);
		myMinuteTimer.stop();
		myMinuteTimer = null;
	}
	
	protected void doStageAdded () {
		super.doStageAdded();
		// The renderer listener lives only while on stage, and a scheme change only recolours the
		// stripe.
		stage.getRenderer().onChange.add(onSchemeChange);
	}
	
	protected void doStageRemoved () {
		stage.getRenderer().onChange.remove(onSchemeChange);
		super.doStageRemoved();
	}

	protected void doLayout() {
		// The mark is also redone on size changes because its x comes from host.getXForTime, which
		// depends on width.
		if (myIsAllInvalid || myIsSizeInvalid) {
			layoutMarks();
		}
		
		if (myIsAllInvalid || myIsSizeInvalid || myIsLiveMarkInvalid) {
			updateLiveMark();
		}

		// Without a stripe there is nothing to colour.
		if (myStripe == null) return;
		updateColor();
	}
	
	/**
	 * Number of labels placed by the previous layout, so extra labels can be hidden when the count
	 * shrinks; -1 means none yet.
	 */
	private int myLastNMarks = -1;
		
	private void layoutMarks () {
		long millis = System.currentTimeMillis();
		
		// RTL applies only when the host supports it and the locale is RTL; dir then makes labels
		// step leftward from the right margin.
		boolean isRtl = myHost.supportsRtl && RsLocale.rtl;
		int dir = isRtl ? -1 : 1;
		float timeZone = myHost.getMoment().getTimeZone();
		Date shiftedNow = DateUtils.getShiftedNow(timeZone);
		Date mark = DateUtils.copyDate(shiftedNow);
		boolean isLive = myHost.getMoment().isLive();
		
		float nd  = stage.getRenderer().dpiScale;
		// The stripe reaches 40 dp past each side margin and is half a dp shorter than the layer,
		// e.g. width 1000, margin 20, dpiScale 1 gives x -20 and width 1040.
		float stripeXGap = 40 * nd;
		if (myStripe != null) {
			myStripe.setX(myHost.sideMargin - stripeXGap);
			myStripe.setY(0);
			myStripe.setSizeAndLayout(getWidth() - myHost.sideMargin * 2 + stripeXGap * 2, getHeight() - 1/2F * nd);
		}

		float leftX = myHost.sideMargin;
		if (isRtl) leftX = getWidth() - myHost.sideMargin;
		
		float width = getWidth() - 2 * myHost.sideMargin;
		
		float hoursInDay = 24;
		
		// Five labels normally, nine once the width exceeds 900 dp. With n = 5, q runs 0, 0.25,
		// 0.5, 0.75, 1, so h is 0, 6, 12, 18, 24.
		int n = 5;
		if (width / nd > 900) n = 9;
		
		for (int i = 0; i < n; i++) {
			float q = i / (float)(n - 1);
			float h = hoursInDay * q;
			String name = "txt_" + i;
			DateUtils.addHours(mark, h);
			TimeFormat timeFormat = AndroidHost.getInstance().getTimeFormat();
			String text = timeFormat.formatTime(mark);
			// In 24-hour format the last label, where h is exactly 24, reads 24:00 rather than the
			// formatter's output.
			if (timeFormat.is24Hour()) {
				if (h == 24) text = "24:00";
			}
			else {
				boolean isAm = mark.getHours() < 12;
				// In 12-hour format, afternoon marks get ":00" appended to the formatted text.
				if (!isAm) text = text + ":00";
			}
			// Labels are reused by the name txt_i and created only the first time that index is
			// needed.
			TextLabel label = (TextLabel)myLabelsContainer.getChildByName(name);
			if (label == null) {
				label = new TextLabel(fontStyle);
				label.name = name;
				myLabelsContainer.addChild(label);
			}

			label.setText(text);
			label.setAlpha(0.9f);
			label.setVisible(true);

			// While live, a label is hidden if its time is earlier than one hour (3600000 ms) past
			// now; this overrides the setVisible(true) above.
			boolean idleLabelVisibility = !(isLive && mark.getTime() < shiftedNow.getTime() + 3600000L);
			label.setVisible(idleLabelVisibility);
			
			// Centred vertically in the stripe and horizontally on its fraction q of the width,
			// floored to whole pixels, e.g. leftX 20, width 960, q 0.5, text width 40 gives x 480.
			float y =  myStripe.getHeight() / 2 - label.getTextHeight() / 2;
			label.setX((float)Math.floor(leftX + dir * width * q - label.getTextWidth() / 2));
			label.setY((float) Math.floor(y));
		}
		// Hides labels left over from a larger count, e.g. going from 9 to 5 hides txt_5 to txt_8.
		int nn = myLastNMarks;
		for (int i = n; i < nn; i++) {
			String name = "txt_" + i;
			TextLabel label = (TextLabel) myLabelsContainer.getChildByName(name);
			label.setVisible(false);
		}
		myLastNMarks = n;
		
		if (Log2.profile) Log2.log("TimeLayer.doLayout() ms=" + (System.currentTimeMillis() - millis));
	}
	
	/**
	 * The stripe stays white and fully transparent unless the host reports that focus is inside
	 * it; then it takes the renderer's focusColor at full alpha.
	 */
	private void updateColor () {
		int color = 0xffffff;
		float alpha = 0;
		Renderer r = stage.getRenderer();
		boolean visible = myHost.isFocusPartOfMe();
		
		if (visible) {
			color = r.getColor("focusColor");
			alpha = 1;
		}
		myStripe.setColor(color);
		myStripe.setAlpha(alpha);
		
	}
	
	/**
	 * The mark is shown only when the moment's local date falls on the same day as the shifted now
	 * and the moment is not live. It is placed at the host's x for now and spans the stripe
	 * height.
	 */
	private void updateLiveMark () {
		Date fcm = myHost.getMoment().getLocalDate();
		float timeZone = myHost.getMoment().getTimeZone();
		Date now = DateUtils.getShiftedNow(timeZone);
		
		boolean visible = false;
		boolean isToday = DateUtils.daysBetween(now, fcm) == 0;
		visible = isToday && !(myHost.getMoment().isLive());
		myLiveMark.setVisible(visible);
		if (!visible) return;
		
		Renderer r = stage.getRenderer();
		
		float nd = r.dpiScale;
		int color = r.getColor("minorColor");
		float alpha = r.getFloat("alpha");
		
		myLiveMark.setColor(color);
		myLiveMark.setAlpha(alpha);
		float x = myHost.getXForTime(now);
		x -= myLiveMark.getWidth() / 2;
		
		myLiveMark.setX(x);
		myLiveMark.setY(0);
		myLiveMark.setWidth(6 * nd);
		myLiveMark.setHeight(myStripe.getHeight());
	}
	
	public void setStripe (SizeableImage stripe) {
		// Only one stripe is accepted; a second call logs an error and is ignored.
		if (myStripe != null) {
			Log2.error("stripe already set");
			return;
		}
		// Inserted at index 0 so the stripe is drawn beneath the mark and the labels.
		addChildAt(stripe, 0);
		myStripe = stripe;
		invalidateAll();
	}
	
	private void validateMinuteTimer() {
		// The minute timer runs only while the moment is live.
		if (myHost.getMoment().isLive()) {
			myMinuteTimer.start();
		} else {
			myMinuteTimer.stop();
		}
		
	}
	
	public void invalidateLiveMark() {
		// Raises the mark flag that doLayout checks, then schedules a layout.
		myIsLiveMarkInvalid = true;
		invalidate();
		
	}

	public Container getLabelsContainer () {
		return myLabelsContainer;
	}
}
