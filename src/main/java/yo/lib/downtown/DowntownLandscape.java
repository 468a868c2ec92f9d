/*
 * Builds the window lights for four downtown buildings from named child clips of the landscape
 * content, and keeps buildings, night-light overlays, the neon sign and snow layers tinted to the
 * stage model. doAttach runs the four build methods, each of which fills a BuildingLights window
 * sheet row by row with scaled coordinates and hands it to addBuilding, then updateLights pushes
 * moment, location and play state and applies the tints. The lightObjects, neonObjects and
 * snowObjects lists gathered while building are the shared state that updateColorTransforms walks
 * on every light change. doDetach unhooks the neon tap handler, disposes every building and
 * replaces all four lists with empty ones, so a later attach starts from nothing.
 */
package yo.lib.downtown;

import java.util.ArrayList;

import rs.lib.color.ColorTransformUtil;
import rs.lib.graphics.DisplayObject;
import rs.lib.graphics.DisplayObjectContainer;
import rs.lib.graphics.RootDisplayObject;
import rs.lib.graphics.Sprite;
import rs.lib.graphics.TouchEvent;
import rs.lib.ui2.TapDetector;
import rs.lib.util.Debug;

import yo.lib.effects.building.Building;
import yo.lib.effects.building.lights.BlFactory;
import yo.lib.effects.building.lights.BuildingLights;
import yo.lib.effects.building.lights.BuildingWindowSheet;
import yo.lib.stage.landscape.LandscapePart;
import yo.lib.stage.model.YoStageModelDelta;

public class DowntownLandscape extends LandscapePart {
	/**
	 * Tap handler for the neon sign; addNeonSign attaches it, and a tap opens an external page
	 * through Debug.openUrl.
	 */
	private TapDetector.TapHandler neonClickListener = new TapDetector.TapHandler() {
		@Override
		public void handle(TouchEvent event) {
			Debug.openUrl("http://landscape.example?ref=airport_neon");
		}
	};

	/**
	 * Filled by addBuilding in build order (5, 4, 6, 7); every loop over lights and tints reads
	 * this list.
	 */
	private ArrayList<Building> buildings;
	private TapDetector neonController = new TapDetector();
	/**
	 * Display objects gathered while building; updateColorTransforms tints them on each light
	 * change and doDetach swaps in empty lists.
	 */
	private ArrayList<DisplayObject> neonObjects;
	private ArrayList<DisplayObject> lightObjects;
	private ArrayList<DisplayObject> snowObjects;

	public DowntownLandscape() {
		super("downtown_mc");
		// The building and snow tints in updateColorTransforms are computed at this same distance
		// of 1000.
		setParallaxDistance(1000);
		buildings = new ArrayList<Building>();
		
		lightObjects = new ArrayList<DisplayObject>();
		neonObjects = new ArrayList<DisplayObject>();
		snowObjects = new ArrayList<DisplayObject>();
	}

	@Override
	protected void doAttach() {
		// Build order fixes the order of the buildings list; updateLights comes after so the new
		// sheets and gathered overlays get state and tint.
		buildDowntown5();
		buildDowntown4();
		buildDowntown6();
		buildDowntown7();

		updateLights();
	}

	@Override
	protected void doDetach() {
		// Unhooks the neon tap handler before the buildings are disposed.
		removeNeonSign();

		int count = buildings.size();
		for (int i = 0; i < count; i++) {
			Building building = buildings.get(i);
			building.dispose();
		}
		// New lists replace the old ones, so the next doAttach rebuilds from empty and nothing
		// from this attach is kept.
		buildings = new ArrayList<Building>();

		lightObjects = new ArrayList<DisplayObject>();
		neonObjects = new ArrayList<DisplayObject>();
		snowObjects = new ArrayList<DisplayObject>();
	}

	@Override
	protected void doPlay(boolean play) {
		for (int i = 0; i < buildings.size(); i++) {
			Building b = buildings.get(i);
			b.lights.setPlay(play);
		}
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		// A full delta re-sends moment, location and play state and then retints; a light-only
		// delta just retints. Other delta flags are ignored here.
		if (delta.all) {
			updateLights();
			return;
		}

		if (delta.light) {
			updateColorTransforms();
		}

	}

	private void updateLights() {
		for (int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			BuildingLights bl = building.lights;
			bl.setMoment(stageModel.moment);
			bl.setLocationInfo(stageModel.getLocation().getInfo());
			bl.setPlay(isPlay());
		}

		updateColorTransforms();
	}

	private void updateColorTransforms() {
		boolean darkForHuman = stageModel.light.isDarkForHuman();

		// Shared scratch array from the root display object; it holds the building tint here and
		// is overwritten with the snow tint further down, so the building loop must run before
		// that.
		float[] parallaxTransform = RootDisplayObject.getInstance().tempColorTransform;
		stageModel.findColorTransform(parallaxTransform, 1000.f);

		float[] lightTransform = RootDisplayObject.getInstance().tempLightColorTransform;
		// Light tint at distance 200 with the "light" variant, used for window air color,
		// night-light overlays and neon.
		stageModel.findColorTransform(lightTransform, 200.f, "light");

		for (int i = 0; i < buildings.size(); i++) {
			Building building = buildings.get(i);
			ColorTransformUtil.apply(building.dob, parallaxTransform);
			BuildingLights bl = building.lights;
			bl.updateAirColorTransform(lightTransform);
		}

		for (int i = 0; i < lightObjects.size(); i++) {
			DisplayObject light = lightObjects.get(i);
			// Overlays are shown only when it is dark for a human, and the tint is skipped while
			// they are hidden.
			light.setVisible(darkForHuman);
			if (darkForHuman) {
				ColorTransformUtil.apply(light, lightTransform);
			}
		}

		for (int i = 0; i < neonObjects.size(); i++) {
			DisplayObject neon = neonObjects.get(i);
			// Neon is always tinted, and its visibility is left untouched.
			ColorTransformUtil.apply(neon, lightTransform);
		}

		// Reuses parallaxTransform for the snow variant, which is why the buildings are tinted
		// first.
		stageModel.findColorTransform(parallaxTransform, 1000.f, "snow");

		for (int i = 0; i < snowObjects.size(); i++) {
			DisplayObject snow = snowObjects.get(i);
			ColorTransformUtil.apply(snow, parallaxTransform);
		}

	}

	private void buildDowntown5() {
		// If b5_mc is a container, bodyPart is replaced by its body_mc child and lights and snow
		// overlays are gathered only when that child exists, so bodyPart is null when body_mc is
		// missing. If b5_mc isn't a container it is used as the body itself.
		DisplayObject bodyPart = getContentContainer().getChildByName("b5_mc");
		if (bodyPart instanceof DisplayObjectContainer) {
			DisplayObjectContainer bodyContainer = (DisplayObjectContainer) bodyPart;
			bodyPart = bodyContainer.getChildByName("body_mc");
			if (bodyPart != null) {
				DisplayObject lightPart = bodyContainer.getChildByName("lights_mc");
				if (lightPart != null) lightObjects.add(lightPart);

				DisplayObject snowPart = bodyContainer.getChildByName("snow_mc");
				if (snowPart != null) snowObjects.add(snowPart);
			}
		}

		// All layout numbers below are unscaled units multiplied by the vector scale.
		float scale = getVectorScale();

		BuildingLights lights = new BuildingLights(283);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 5";
		sheet.name = lights.name;
		lights.type = 2;

		Building b = new Building(bodyPart, lights);

		float x;
		float w1 = 11.45f * scale;
		float w2 = 7.25f * scale;
		float h = 4.65f * scale;

		float y = 43.7f * scale;
		int count1 = 26;
		int count2 = 5;
		// 26 rows, 7 apart from y = 43.7, so row 25 sits at 218.7 before scaling. Each row has a
		// room of five narrow windows plus one wide one, then a two-window room; all but the last
		// two rows add a two-window room and a one-window room, giving 208 + 72 = 280 windows and
		// 100 rooms.
		for (int i = 0; i < count1; i++) {
			int color = BlFactory.randomiseBusinessWindowColor();

			// currentRoomCount is bumped before each room's windows, and every window added until
			// the next bump shares one random color.
			sheet.currentRoomCount++;
			x = 0;
			for (int j = 0; j < count2; j++) {
				sheet.addWindow(color, 1.9f * scale + x, y, w2, h);
				// Narrow windows land at x = 1.9, 10.85, 19.8, 28.75 and 37.7, unscaled.
				x += 8.95f * scale;
			}
			sheet.addWindow(color, 46.649998f * scale, y, w1, h);

			color = BlFactory.randomiseBusinessWindowColor();
			sheet.currentRoomCount++;
			sheet.addWindow(color, 61.65f * scale, y, w1, h);
			sheet.addWindow(color, 74.7f * scale, y, w1, h);

			if (i < count1 - 2) {
				color = BlFactory.randomiseBusinessWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, 87.75f * scale, y, w1, h);
				sheet.addWindow(color, 100.8f * scale, y, w1, h);

				color = BlFactory.randomiseBusinessWindowColor();
				sheet.currentRoomCount++;
				sheet.addWindow(color, 113.85f * scale, y, w1, h);
			}
			// 7.0 is a double, so the sum is computed in double and narrowed back to float by the
			// compound assignment.
			y += 7.0 * scale;
		}

		addBuilding(b);
	}

	private void buildDowntown4() {
		DisplayObject bodyPart = getContentContainer().getChildByName("b4_mc");
		if (bodyPart instanceof DisplayObjectContainer) {
			DisplayObjectContainer bodyContainer = (DisplayObjectContainer) bodyPart;

			// The neon sign and lights_mc are registered whether or not body_mc exists; only snow
			// depends on it.
			DisplayObjectContainer neonPart = (DisplayObjectContainer) bodyContainer.getChildByName("neon_mc");
			addNeonSign(neonPart);

			DisplayObject lightPart = bodyContainer.getChildByName("lights_mc");
			if (lightPart != null) lightObjects.add(lightPart);

			bodyPart = bodyContainer.getChildByName("body_mc");
			if (bodyPart != null) {
				DisplayObject snowPart = bodyContainer.getChildByName("snow_mc");
				if (snowPart != null) snowObjects.add(snowPart);
			}
		}

		float scale = getVectorScale();

		BuildingLights lights = new BuildingLights(438);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 4";
		sheet.name = lights.name;
		lights.type = 2;

		Building b = new Building(bodyPart, lights);

		float x;
		float w1 = 4.45f * scale;
		float w2 = 5.85f * scale;
		float h = 4.65f * scale;

		float y = 20.45f * scale;
		int count = 23;
		// 23 rows of ten rooms: nine two-window rooms at fixed x starts and a single window at
		// 102.15, so 19 windows per row and 437 in all. The second window sits 5.85 to the right
		// for the first five rooms, the fifth one narrower at 2.65, and 5.15 to the right for the
		// next four.
		for (int i = 0; i < count; i++) {
			int color;

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 2.7f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + w2, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 14.4f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + w2, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 26.05f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + w2, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 37.7f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + w2, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 49.35f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + w2, y, 2.65f * scale, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 59.45f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + 5.15f * scale, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 70.1f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + 5.15f * scale, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 80.8f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + 5.15f * scale, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			x = 91.5f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, x + 5.15f * scale, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseBusinessWindowColor();
			sheet.addWindow(color, 102.15f * scale, y, w1, h);

			// After rows 19 and 21 the step drops from 8.55 to 7.05, so rows 19 to 22 sit at
			// 182.9, 189.95, 198.5 and 205.55, unscaled.
			if ((i == 19) || (i == 21)) {
				y -= 1.5f * scale;
			}
			y += 8.55f * scale;
		}

		addBuilding(b);
	}

	private void removeNeonSign() {
		// Looks up the same b4_mc and neon_mc children that buildDowntown4 used.
		DisplayObjectContainer bodyContainer = (DisplayObjectContainer) getContentContainer().getChildByName("b4_mc");

		DisplayObjectContainer neonPart = (DisplayObjectContainer) bodyContainer.getChildByName("neon_mc");
		removeNeonSignObject(neonPart);
	}

	private void addNeonSign(DisplayObjectContainer signObject) {
		neonObjects.add(signObject);
		// The sign is made interactive in every case; the tap handler is attached only when
		// appRole isn't 4.
		signObject.setInteractive(true);

		if (stageModel.appRole != 4) {
			neonController.attach(signObject, neonClickListener);
		}
	}

	private void removeNeonSignObject(DisplayObjectContainer signObject) {
		// Same appRole condition as addNeonSign, so detach is called only when attach was.
		if (stageModel.appRole != 4) {
			neonController.detach();
		}
	}

	private void buildDowntown6() {
		DisplayObject bodyPart = getContentContainer().getChildByName("b6_mc");
		// Unlike buildDowntown5, bodyPart keeps the b6_mc container when it has no body_mc child,
		// and no lights_mc is gathered.
		if (bodyPart instanceof DisplayObjectContainer) {
			DisplayObjectContainer bodyContainer = (DisplayObjectContainer) bodyPart;
			DisplayObject body = bodyContainer.getChildByName("body_mc");
			if (body != null) {
				DisplayObject snowPart = bodyContainer.getChildByName("snow_mc");
				if (snowPart != null) snowObjects.add(snowPart);
				bodyPart = body;
			}
		}

		float scale = getVectorScale();

		BuildingLights lights = new BuildingLights(129);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 6";
		sheet.name = lights.name;
		lights.type = 2;

		Building b = new Building(bodyPart, lights);

		float x;
		float w1 = 2.9f * scale;
		float w2 = 4.05f * scale;
		float h1 = 9.4f * scale;
		float h2 = 4.65f * scale;

		float y = 7.05f * scale;
		int count = 11;
		// Row 0 is a taller top row (h1 = 9.4) at y = 7.05 with six rooms and eight windows; rows
		// 1 to 10 use h2 = 4.65 and add three rooms on the right, for twelve windows and nine
		// rooms each, 128 windows in all. Rooms mix living and duty colors.
		for (int i = 0; i < count; i++) {
			float h;
			int color;
			if (i == 0) {
				h = h1;
			} else {
				h = h2;
			}

			sheet.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			x = 4.45f * scale;
			sheet.addWindow(color, x, y, w1, h);
			sheet.addWindow(color, 11.1f * scale, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			x = 18.45f * scale;
			sheet.addWindow(color, x, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseDutyWindowColor();
			x = 31.05f * scale;
			sheet.addWindow(color, x, y, w1, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseDutyWindowColor();
			x = 76.35f * scale;
			sheet.addWindow(color, x, y, w2, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			x = 93.95f * scale;
			sheet.addWindow(color, x, y, w2, h);

			sheet.currentRoomCount++;
			color = BlFactory.randomiseLivingWindowColor();
			x = 104.25f * scale;
			sheet.addWindow(color, x, y, w2, h);
			x = 113.55f * scale;
			sheet.addWindow(color, x, y, w2, h);

			if (i != 0) {
				sheet.currentRoomCount++;
				color = BlFactory.randomiseLivingWindowColor();
				x = 141.9f * scale;
				sheet.addWindow(color, x, y, w2, h);

				sheet.currentRoomCount++;
				color = BlFactory.randomiseLivingWindowColor();
				x = 151.0f * scale;
				sheet.addWindow(color, x, y, w2, h);

				x = 159.25f * scale;
				sheet.addWindow(color, x, y, w2, h);
				
				sheet.currentRoomCount++;
				color = BlFactory.randomiseDutyWindowColor();
				x = 170.75f * scale;
				sheet.addWindow(color, x, y, w2, h);
			}
			y += 9.95f * scale;
			// Overrides the 9.95 step after row 0, so row 1 is at 21.65 and row 10 at 21.65 + 9 ×
			// 9.95 = 111.2.
			if (i == 0) {
				y = 21.65f * scale;
			}
		}

		addBuilding(b);
	}

	private void buildDowntown7() {
		DisplayObject bodyPart = getContentContainer().getChildByName("b7_mc");
		if (bodyPart instanceof DisplayObjectContainer) {
			DisplayObjectContainer bodyContainer = (DisplayObjectContainer) bodyPart;
			// body_mc is cast to Sprite; as with b6_mc, the container stays the body when body_mc
			// is missing.
			Sprite body = (Sprite) bodyContainer.getChildByName("body_mc");
			if (body != null) {
				DisplayObject lightPart = bodyContainer.getChildByName("lights_mc");
				if (lightPart != null) lightObjects.add(lightPart);

				DisplayObject snowPart = bodyContainer.getChildByName("snow_mc");
				if (snowPart != null) snowObjects.add(snowPart);
				bodyPart = body;
			}
		}

		float scale = getVectorScale();

		BuildingLights lights = new BuildingLights(254);
		BuildingWindowSheet sheet = lights.windowSheet;
		lights.name = "Downtown 7";
		sheet.name = lights.name;
		lights.type = 2;

		Building b = new Building(bodyPart, lights);

		float x;
		float w1 = 6.05f * scale;
		float w2 = 5.7f * scale;
		float h = 4.f * scale;

		float y = 14.3f * scale;
		int count1 = 23;
		int count2 = 4;
		int count3 = 7;
		// 23 rows 7 apart from 14.3; each row has four windows 10.2 apart from 3.45 and seven
		// wider ones 10.85 apart from 49.75, each window its own room with its own color, 253
		// windows in all.
		for (int i = 0; i < count1; i++) {
			x = 3.45f * scale;
			for (float j = 0; j < count2; j++) {
				sheet.currentRoomCount++;
				sheet.addWindow(BlFactory.randomiseBusinessWindowColor(), x, y, w2, h);
				x += 10.2f * scale;
			}
			x = 49.75f * scale;
			for (float j = 0; j < count3; j++) {
				sheet.currentRoomCount++;
				sheet.addWindow(BlFactory.randomiseBusinessWindowColor(), x, y, w1, h);
				x += 10.849998f * scale;
			}
			y += 7.f * scale;
		}

		addBuilding(b);
	}

	private void addBuilding(Building b) {
		buildings.add(b);
		BuildingLights lights = b.lights;
		// complete() runs after every window is added and before play, moment and location are
		// set; updateLights in doAttach sets the same values again and adds the tint.
		lights.windowSheet.complete();
		lights.setPlay(isPlay());
		lights.setMoment(stageModel.moment);
		lights.setLocationInfo(stageModel.getLocation().getInfo());
	}
}
