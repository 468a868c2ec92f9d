package yo.lib.effects.building;

import rs.lib.graphics.DisplayObject;

import yo.lib.effects.building.lights.BuildingLights;

/**
 * A building of the land: its body's picture, with the sheet of its windows laid over it.
 */
public class Building {
	public final DisplayObject dob;
	public final BuildingLights lights;

	/**
	 * body may be null: the building is then only its windows, which are not shown.
	 */
	public Building(DisplayObject body, BuildingLights lights) {
		dob = body;
		this.lights = lights;
		// With no body, or a body on no display list, the window sheet is never added.
		if (body == null || body.parent == null) return;
		lights.windowSheet.setX(body.getX());
		lights.windowSheet.setY(body.getY());
		// The sheet goes just above the body and below the body's next siblings.
		body.parent.addChildAt(lights.windowSheet, body.parent.children.indexOf(body) + 1);
	}

	public void dispose() {
		lights.dispose();
	}
}
