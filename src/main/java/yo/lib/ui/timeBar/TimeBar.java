package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.graphics.DisplayObject;
import rs.lib.gui.SkinnedControl;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.ui.TimeIndicator;

/**
 * The day of the moment shown, across the bar from sideMargin to sideMargin: the hours (time
 * layer) over the weather icons (weather layer) and the temperatures (temperature layer), the
 * cursor at the time shown and, on today, the live mark at the time now. The clock of the moment
 * (time indicator) goes with it, placed by the screen.
 */
public class TimeBar extends SkinnedControl {
	public float sideMargin = 0;
	public float gap = 0;

	private final MomentModel myMomentModel;
	private final TimeLayer myTimeLayer;
	private final WeatherLayer myWeatherLayer;
	private final TemperatureLayer myTemperatureLayer;
	private final LiveMark myLiveMark;
	private final TimeBarCursor myCursor = new TimeBarCursor();
	private final TimeIndicator myTimeIndicator;

	/**
	 * The rows follow the day and the time shown.
	 */
	private EventListener onMomentChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The whole layers are redrawn, as the day itself may have changed.
			myTimeLayer.invalidateAll();
			myWeatherLayer.invalidateAll();
			myTemperatureLayer.invalidateAll();
			invalidate();
		}
	};

	public TimeBar(MomentModel momentModel) {
		super(null);
		myMomentModel = momentModel;
		name = "TimeBar";
		supportsRtl = true;
		myTimeLayer = new TimeLayer(this);
		addChild(myTimeLayer);
		myWeatherLayer = new WeatherLayer(this);
		addChild(myWeatherLayer);
		myTemperatureLayer = new TemperatureLayer(this);
		addChild(myTemperatureLayer);
		myLiveMark = new LiveMark(this);
		addChild(myLiveMark);
		addChild(myCursor);
		// The indicator shares the moment but is not a child of the bar.
		myTimeIndicator = new TimeIndicator(momentModel.moment);
	}

	@Override
	protected void doStageAdded() {
		super.doStageAdded();
		// Listens only while on stage.
		getMoment().changeSignal.add(onMomentChange);
	}

	@Override
	protected void doStageRemoved() {
		getMoment().changeSignal.remove(onMomentChange);
		super.doStageRemoved();
	}

	public void setSkin(DisplayObject value) {
		setDefaultSkin(value);
	}

	public MomentModel getMomentModel() {
		return myMomentModel;
	}

	public Location getLocation() {
		return myMomentModel.location;
	}

	public Moment getMoment() {
		return myMomentModel.moment;
	}

	public TimeLayer getTimeLayer() {
		return myTimeLayer;
	}

	public TemperatureLayer getTemperatureLayer() {
		return myTemperatureLayer;
	}

	public TimeBarCursor getCursor() {
		return myCursor;
	}

	public TimeIndicator getTimeIndicator() {
		return myTimeIndicator;
	}

	/**
	 * Back to live time.
	 */
	public void reset() {
		getMoment().goLive();
	}

	/**
	 * Whether the key focus is on the bar.
	 */
	public boolean isFocusPartOfMe() {
		return myIsFocused;
	}

	/**
	 * The x of a local time of the day across the bar, mirrored in a right-to-left locale.
	 */
	public float getXForTime(Date localTime) {
		float hour = localTime.getHours() + localTime.getMinutes() / 60f;
		// Margin 10, width 250, 6:30 give 10 + 6.5 / 24 * 230, about 72.3; mirrored, about 177.7.
		// Midnight sits at sideMargin.
		float x = sideMargin + hour / 24 * (getWidth() - 2 * sideMargin);
		return supportsRtl && RsLocale.rtl ? getWidth() - x : x;
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		float w = getWidth();
		myTimeLayer.setWidth(w);
		myTimeLayer.setY(0);
		// Only the weather layer is inset by sideMargin; the time and temperature layers span the
		// full width.
		myWeatherLayer.setX(sideMargin);
		myWeatherLayer.setWidth(w - 2 * sideMargin);
		myWeatherLayer.setY(myTimeLayer.getHeight() + gap);
		myTemperatureLayer.setWidth(w);
		myTemperatureLayer.setY(getHeight() - myTemperatureLayer.getHeight());
		Moment moment = getMoment();
		// The live mark shows only on today, centred on the zone's current time.
		myLiveMark.setVisible(moment.isToday());
		myLiveMark.setX((float)Math.floor(getXForTime(DateUtils.getShiftedNow(moment.getTimeZone())) - myLiveMark.getWidth() / 2));
		myLiveMark.setY(getHeight() - myLiveMark.getHeight());
		myCursor.setLive(moment.isLive());
		// Validated first so that its width is that of the skin just picked by setLive.
		myCursor.validate();
		myCursor.setX((float)Math.floor(getXForTime(moment.getLocalNow()) - myCursor.getWidth() / 2));
	}
}
