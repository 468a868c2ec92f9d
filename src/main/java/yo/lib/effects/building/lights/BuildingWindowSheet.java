package yo.lib.effects.building.lights;

import java.util.ArrayList;

import rs.lib.graphics.Container;
import rs.lib.graphics.Sprite;

/**
 * The windows of a building, laid over its body: each a rectangle of its colour, in the room
 * counted when it was added (currentRoomCount, raised before a room's windows).
 */
public class BuildingWindowSheet extends Container {
	public int currentRoomCount = 0;
	private final ArrayList<Sprite> myWindows = new ArrayList<Sprite>();
	private final ArrayList<Integer> myRooms = new ArrayList<Integer>();

	public BuildingWindowSheet(int capacity) {
		myWindows.ensureCapacity(capacity);
	}

	public void addWindow(int color, float x, float y, float width, float height) {
		Sprite window = new Sprite();
		window.setColor(color);
		window.setX(x);
		window.setY(y);
		window.setWidth(width);
		window.setHeight(height);
		// A window stays hidden until showRooms finds its room lit.
		window.setVisible(false);
		myWindows.add(window);
		// The window joins the room counted last, so currentRoomCount must be raised before a
		// room's windows; the first room is then 0.
		myRooms.add(currentRoomCount - 1);
		addChild(window);
	}

	/**
	 * All the windows are added.
	 */
	public void complete() {
		myWindows.trimToSize();
		myRooms.trimToSize();
	}

	/**
	 * Shows the windows of the rooms that are lit.
	 */
	void showRooms(boolean[] lit) {
		for (int i = 0; i < myWindows.size(); i++) {
			// The lit array is indexed by room, so it needs at least currentRoomCount entries.
			myWindows.get(i).setVisible(lit[myRooms.get(i)]);
		}
	}
}
