package yo.lib.town.house;

import rs.lib.graphics.DisplayObject;

/**
 * A room of a house, seen by its lit window: a home (LIVING), or a shop (SHOP) whose light keeps
 * its opening hours, wakeTime to sleepTime.
 */
public class Room {
	/**
	 * SimpleHouse gives LIVING to "window..." children and SHOP to "shop..." ones.
	 */
	public static final int LIVING = 1;
	public static final int SHOP = 2;

	public final int type;
	public final RoomLight light = new RoomLight();
	/**
	 * Opening hours, 0..24: by default 9 to 21.
	 */
	public float wakeTime = 9;
	public float sleepTime = 21;
	/**
	 * The picture of the window's light.
	 */
	public final DisplayObject window;

	public Room(int type, DisplayObject window) {
		this.type = type;
		this.window = window;
	}
}
