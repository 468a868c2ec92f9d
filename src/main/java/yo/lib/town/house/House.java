package yo.lib.town.house;

import java.util.ArrayList;

import rs.lib.graphics.Container;
import rs.lib.graphics.DisplayObject;

import yo.lib.stage.landscape.Landscape;

/**
 * A house of a landscape in its picture (a container): its body lit as the landscape, and its
 * rooms, whose windows light up by the local hour and the ambient light (RoomLight).
 */
public class House {
	public String name;
	/**
	 * Distance from the viewer, meters.
	 */
	public float distance = Float.NaN;
	protected final Landscape myLandscape;
	protected Container myContainer;
	protected final ArrayList<Room> myRooms = new ArrayList<Room>();
	/**
	 * 12 h until setRealHour is called.
	 */
	protected float myRealHour = 12;
	/**
	 * Full light until updateLight, so with the default luminanceDark of 0.5 no window is lit
	 * before then.
	 */
	private float myLuminance = 1;

	public House(Landscape landscape) {
		myLandscape = landscape;
	}

	public void attach(Container container) {
		myContainer = container;
		doAttach();
	}

	public void detach() {
		// doDetach runs while myContainer is still set.
		doDetach();
		myContainer = null;
	}

	public void dispose() {
		// Only while attached, so dispose may be called more than once.
		if (myContainer != null) detach();
	}

	public void setPlay(boolean value) {
	}

	public ArrayList<Room> getRooms() {
		return myRooms;
	}

	/**
	 * The local hour, 0..24.
	 */
	public void setRealHour(float hour) {
		myRealHour = hour;
		updateRooms();
	}

	/**
	 * The body takes the landscape's colour transform, the lit windows the light's; the ambient
	 * luminance tells whether it is dark enough for them.
	 */
	public void updateLight(float[] ct, float[] airCt, float ambientLuminance) {
		myLuminance = ambientLuminance;
		// Needs attach first: myContainer is null otherwise and this throws.
		DisplayObject body = myContainer.getChildByName("body");
		if (body != null) body.setColorTransform(ct);
		for (int i = 0; i < myRooms.size(); i++) {
			myRooms.get(i).window.setColorTransform(airCt);
		}
		updateRooms();
	}

	public DisplayObject getSnowMc() {
		// null while detached or when the picture has no "snow_mc".
		return myContainer == null ? null : myContainer.getChildByName("snow_mc");
	}

	private void updateRooms() {
		for (int i = 0; i < myRooms.size(); i++) {
			Room room = myRooms.get(i);
			room.window.setVisible(room.light.isOn(myRealHour, myLuminance));
		}
	}

	protected void doAttach() {
	}

	protected void doDetach() {
	}
}
