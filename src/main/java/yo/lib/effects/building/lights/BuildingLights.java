package yo.lib.effects.building.lights;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Moment;
import rs.lib.util.RandomUtil;
import rs.lib.util.Timer;

import yo.lib.model.location.LocationInfo;

/**
 * The lit windows of a building by the local time: each room is lit from an evening hour to a
 * night hour of its own, a few all night; the sheet shows the rooms lit at the moment, checked
 * again each minute while playing and at each change of the moment.
 */
public class BuildingLights {
	/**
	 * Share of the rooms kept lit all night.
	 */
	private static final float DUTY_SHARE = 0.1f;
	public String name;
	/**
	 * The kind of building; 2 is a tower of the city.
	 */
	public int type = 0;
	public final BuildingWindowSheet windowSheet;
	private Moment myMoment;
	private LocationInfo myLocationInfo;
	private float[] myOnHours;
	private float[] myOffHours;
	private boolean[] myLit;
	private final Timer myTimer = new Timer(60000);

	private final EventListener onChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			update();
		}
	};

	public BuildingLights(int windowCount) {
		windowSheet = new BuildingWindowSheet(windowCount);
		myTimer.onTick.add(onChange);
	}

	public void setPlay(boolean value) {
		// Does nothing when the timer is already in that state.
		if (value == myTimer.isRunning()) return;
		myTimer.setRunning(value);
	}

	public void setMoment(Moment value) {
		if (myMoment == value) return;
		// The old moment is unsubscribed, so its changes stop updating this building.
		if (myMoment != null) myMoment.changeSignal.remove(onChange);
		myMoment = value;
		if (value != null) value.changeSignal.add(onChange);
		update();
	}

	/**
	 * The place of the building: its rooms' hours are drawn anew for it.
	 */
	public void setLocationInfo(LocationInfo value) {
		// The first call always draws hours. Later calls for the same location keep them.
		if (myLocationInfo == value && myOnHours != null) return;
		myLocationInfo = value;
		// The room count is read once. Rooms the sheet gains later are not covered.
		int rooms = windowSheet.currentRoomCount;
		myOnHours = new float[rooms];
		myOffHours = new float[rooms];
		myLit = new boolean[rooms];
		for (int i = 0; i < rooms; i++) {
			boolean duty = Math.random() < DUTY_SHARE;
			// Duty rooms are on from 0 to 24, so always lit. Other rooms light up between 16 and
			// 20 and go off between 22 and 26.
			myOnHours[i] = duty ? 0 : RandomUtil.randomFloat(16, 20);
			myOffHours[i] = duty ? 24 : RandomUtil.randomFloat(22, 26);
		}
		update();
	}

	/**
	 * Whether the room is lit at the local hour, 0..24.
	 */
	public boolean isLit(int room, float hour) {
		// An off hour past 24 falls after midnight. For example, an off hour of 25.5 keeps the
		// room lit until 1.5, so hour 1 is lit.
		if (myOffHours[room] > 24 && hour < myOffHours[room] - 24) return true;
		return hour >= myOnHours[room] && hour < myOffHours[room];
	}

	private void update() {
		// Nothing is shown until both a moment and a location have been set.
		if (myMoment == null || myOnHours == null) return;
		float hour = myMoment.getLocalRealHour();
		for (int i = 0; i < myLit.length; i++) {
			myLit[i] = isLit(i, hour);
		}
		windowSheet.showRooms(myLit);
	}

	/**
	 * Tints the windows as lights seen through the air.
	 */
	public void updateAirColorTransform(float[] ct) {
		windowSheet.setColorTransform(ct);
	}

	public void dispose() {
		// The timer and the moment's listener are dropped before the sheet is freed, so no update
		// reaches it.
		myTimer.stop();
		setMoment(null);
		if (windowSheet.parent != null) windowSheet.parent.removeChild(windowSheet);
		windowSheet.dispose();
	}
}
