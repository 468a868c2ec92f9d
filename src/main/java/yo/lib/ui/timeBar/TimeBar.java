package yo.lib.ui.timeBar;

import java.util.Date;

import rs.lib.graphics.DisplayObject;
import rs.lib.gui.SkinnedControl;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;

import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

/**
 * The day of the moment shown, across the bar from sideMargin to sideMargin: the hours (time
 * layer) over the temperatures (temperature layer), and the cursor at the time shown.
 */
public class TimeBar extends SkinnedControl {
	public float sideMargin = 0;
	public float gap = 0;

	private final MomentModel myMomentModel;
	private final TimeLayer myTimeLayer;
	private final TemperatureLayer myTemperatureLayer;
	private final TimeBarCursor myCursor = new TimeBarCursor();

	public TimeBar(MomentModel momentModel) {
		super(null);
		myMomentModel = momentModel;
		name = "TimeBar";
		supportsRtl = true;
		myTimeLayer = new TimeLayer(this);
		addChild(myTimeLayer);
		myTemperatureLayer = new TemperatureLayer(this);
		addChild(myTemperatureLayer);
		addChild(myCursor);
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
		float x = sideMargin + hour / 24 * (getWidth() - 2 * sideMargin);
		return supportsRtl && RsLocale.rtl ? getWidth() - x : x;
	}

	@Override
	protected void doLayout() {
		super.doLayout();
		float w = getWidth();
		myTimeLayer.setWidth(w);
		myTimeLayer.setY(0);
		myTemperatureLayer.setWidth(w);
		myTemperatureLayer.setY(myTimeLayer.getHeight() + gap);
		myCursor.setLive(getMoment().isLive());
		myCursor.validate();
		myCursor.setX((float)Math.floor(getXForTime(getMoment().getLocalNow()) - myCursor.getWidth() / 2));
	}
}
