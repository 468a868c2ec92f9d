/*
 * Drives a house in the landscape from the stage model: doInit builds a SimpleHouse and fills it
 * through doAddRooms, doAttach hangs it on the content container and runs a full refresh, and
 * doStageModelChange routes each change to the day, time or light step. The day step re-randomises
 * room lighting at most once per calendar day, keyed by myLastRandomisedDay. The light step tints
 * the awning, neon, house and snow, then calls the doUpdateLight hook.
 */
package yo.lib.town.house;

import java.util.ArrayList;
import java.util.Date;

import rs.lib.Range;
import rs.lib.Log2;
import rs.lib.astro.HumanDarkTime;
import rs.lib.color.ColorTransformUtil;
import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;
import rs.lib.time.DateUtils;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.LocationDelta;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class SimpleHousePart extends LandscapePart {
	protected static final float LIVING_ROOM_NO_SLEEP_CHANCE = 0.05f;
	/**
	 * Sleep hours; a draw of 24 or more wraps past midnight through the modulo, so 25 becomes 1.
	 */
	private static final Range LIVING_SLEEP_RANGE = new Range(20, 25);
	protected House myHouse;
	private Range LIVING_WAKE_RANGE = new Range(6, 10);
	private HumanDarkTime myCurrentHumanDark;
	private float[] myTempCt = ColorTransformUtil.create();
	private float[] myTempAirCt = ColorTransformUtil.create();
	/**
	 * Day on which rooms were last randomised; clearing it makes the next reflectDay randomise
	 * again.
	 */
	private Date myLastRandomisedDay;

	public SimpleHousePart(String name, float distance) {
		super(name);
		setDistance(distance);
	}

	@Override
	protected void doInit() {
		setDistance(myDistance);
		myHouse = new SimpleHouse(getLandscape());
		addRooms();
	}


	@Override
	protected void doDispose() {
		myHouse.dispose();
		myHouse = null;
	}

	@Override
	protected void doAttach() {
		Container container = getContentContainer();
		myHouse.name = container.name;
		myHouse.distance = myDistance;
		myHouse.attach(container);
		myHouse.setPlay(isPlay());
		myLastRandomisedDay = null;
		totalUpdate();
	}

	@Override
	protected void doDetach() {
		myHouse.detach();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A full change refreshes everything, but the same-day check would keep the old room
		// randomisation, so a real location switch clears the stored day first.
		if (delta.all) {
			if (delta.momentModelDelta != null) {
				LocationDelta m = delta.momentModelDelta.location;
				if (m != null) {
					if (m.switched) {
						// really new location
						myLastRandomisedDay = null;
					}
				}
			}
			totalUpdate();
			return;
		}
		if (delta.day) {
			reflectDay();
		}

		if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
			reflectTime();
		}

		if (delta.light) {
			updateLight();
		}

	}

	@Override
	protected void doPlay(boolean play) {
		myHouse.setPlay(play);
	}
	
	private void addRooms() {
		doAddRooms();
	}

	private void totalUpdate() {
		reflectDay();
		reflectTime();
		updateLight();
	}

	private void reflectDay() {
		Date date = stageModel.getDay().getDate();

		// don't touch all the time
		if (DateUtils.daysBetween(myLastRandomisedDay, date) == 0)
			return;
		myLastRandomisedDay = date;

		myCurrentHumanDark = stageModel.getDay().getSunHumanDarkTime();

		ArrayList<Room> rooms = myHouse.getRooms();
		for (int i = 0, n = rooms.size(); i < n; i++) {
			// get room
			Room room = rooms.get(i);
			if (room.type == Room.LIVING) {
				updateLivingRoomDarkAndSleep(room);
			} else if (room.type == Room.SHOP) {
				updateShopRoomDarkAndSleep(room);
			} else {
				Log2.warning("Unexpected room type: " + room.type);
			}
		}
	}


	private void updateLivingRoomDarkAndSleep(Room room) {
		randomiseRoomDark(room);
		doRandomiseWakeSleep(room);
	}

	/**
	 * Protected so subclasses can choose other hours; the base draws wake from 6 to 10 and sleep
	 * from 20 to 25, each taken modulo 24.
	 */
	protected void doRandomiseWakeSleep(Room room) {
		RoomLight light = room.light;
		light.timeWake = RandomUtil.randomInRange(LIVING_WAKE_RANGE) % 24;
		light.timeSleep = RandomUtil.randomInRange(LIVING_SLEEP_RANGE) % 24;
		// About one living room in twenty stays lit all night.
		light.noSleep = Math.random() <  LIVING_ROOM_NO_SLEEP_CHANCE; 
	}

	/**
	 * Shops keep the fixed hours stored on the room; only their dark luminance is random.
	 */
	private void updateShopRoomDarkAndSleep(Room room) {
		RoomLight light = room.light;
		randomiseRoomDark(room);
		light.timeWake = room.wakeTime;
		light.timeSleep = room.sleepTime;
	}

	private void randomiseRoomDark(Room room) {
		// Math.random() is in [0, 1), so the value falls in (0.4, 0.7]; a draw of 0.5 gives 0.55.
		room.light.luminanceDark = (float) (0.7f - 0.3 * Math.random());
	}

	private void reflectTime() {
		float realHour = stageModel.moment.getLocalRealHour();
		myHouse.setRealHour(realHour);
	}

	private void updateLight() {
		stageModel.findColorTransform(myTempCt, myDistance);
		stageModel.findColorTransform(myTempAirCt, myDistance, "light");

		boolean isDark = stageModel.light.isDarkForHuman();
		float ambientLightLuminance = stageModel.light.findAmbientLightLuminance();

		DisplayObject awning = getContentContainer().getChildByName("awning");
		if (awning != null) {
			// make sure the awning is not clickable
			((Container) awning).setInteractive(false);
			awning.setColorTransform(myTempCt);
		}

		DisplayObject neon = getContentContainer().getChildByName("neon");
		if (neon != null) {
			updateNeonLight(neon, myTempCt, myTempAirCt, isDark);
		}

		myHouse.updateLight(myTempCt, myTempAirCt, ambientLightLuminance);

		DisplayObject snowMc = myHouse.getSnowMc();
		if (snowMc != null) {
			float[] ct = snowMc.requestColorTransform();
			stageModel.findColorTransform(ct, myDistance, "snow");
			snowMc.applyColorTransform();
		}

		doUpdateLight(myTempCt, myTempAirCt, isDark);

	}

	/**
	 * A Container with children is treated as day and night layers: day shows in daylight with the
	 * plain transform, night shows in the dark with the air transform. An empty container or any
	 * other object instead gets one transform copied into its own buffer, air when dark, plain
	 * otherwise.
	 */
	protected void updateNeonLight(DisplayObject neon, float[] ct, float[] airCt, boolean isDark) {
		if (neon instanceof Container) {
			Container neonContainer = (Container) neon;
			if (neonContainer.children.size() != 0) {
			DisplayObject day = neonContainer.getChildByName("day");
				if (day == null) {
					Log2.warning("day is null");
				} else {
					day.setVisible(!isDark);
					if (day.isVisible()) {
						day.setColorTransform(ct);
					}
				}
				DisplayObject night = neonContainer.getChildByName("night");
				if (night != null) {
					night.setVisible(isDark);
					if (night.isVisible()) {
						night.setColorTransform(airCt);
					}
				}
				return;
			}
		}
		ColorTransformUtil.copy(isDark ? airCt : ct, neon.requestColorTransform());
		neon.applyColorTransform();
	}

	/**
	 * Empty hook where subclasses add rooms; doInit calls it once, after myHouse exists.
	 */
	protected void doAddRooms() {
	}

	protected void doUpdateLight(float[] colorTransform, float[] airColorTransform, boolean isDark) {
	}

}
