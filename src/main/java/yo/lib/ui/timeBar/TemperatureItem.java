package yo.lib.ui.timeBar;

/**
 * A temperature shown on the time bar at an hour of the day, 0 to 24.
 */
public class TemperatureItem {
	/**
	 * A float, so the hour may fall between whole hours.
	 */
	public float realHour;
	public float temperature;

	public TemperatureItem(float realHour, float temperature) {
		this.realHour = realHour;
		this.temperature = temperature;
	}
}
