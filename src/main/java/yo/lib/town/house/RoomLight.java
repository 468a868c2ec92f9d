package yo.lib.town.house;

/**
 * When a room's light is on: once the ambient light is below luminanceDark, from the hour its
 * people wake to the hour they sleep (which may be past midnight), or all night when they do not
 * sleep.
 */
public class RoomLight {
	public float timeWake = 7;
	public float timeSleep = 23;
	public float luminanceDark = 0.5f;
	public boolean noSleep = false;

	/**
	 * At the local hour, 0..24, under ambient light of the luminance, 0..1.
	 */
	public boolean isOn(float hour, float luminance) {
		// At or above luminanceDark the light is never on, not even with noSleep.
		if (luminance >= luminanceDark) return false;
		if (noSleep) return true;
		// e.g. wake 7, sleep 23: on from 7 up to, not at, 23.
		if (timeWake < timeSleep) return hour >= timeWake && hour < timeSleep;
		// Sleep past midnight, e.g. wake 18, sleep 2: on from 18 and before 2.
		return hour >= timeWake || hour < timeSleep;
	}
}
