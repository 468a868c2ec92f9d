package yo.lib.model.location.weather;

import java.util.Date;

import yo.lib.model.weather.model.Weather;

/**
 * One forecast interval: the weather from start (GMT) until end, which is where the next point
 * starts; the last point has no next.
 */
public class WeatherPoint {
	private Date myStart;
	private Date myEnd;
	private String myStartText;
	private WeatherPoint myNext;
	private Weather myWeather;

	public WeatherPoint() {
		// Every point owns its Weather from the start, so getWeather() never returns null.
		myWeather = new Weather();
	}

	public Date getStart() {
		return myStart;
	}

	/**
	 * The date is kept, not copied.
	 */
	public void setStart(Date value) {
		myStart = value;
	}

	public Date getEnd() {
		return myEnd;
	}

	public void setEnd(Date value) {
		myEnd = value;
	}

	/**
	 * The start as the server wrote it.
	 */
	public String getStartText() {
		return myStartText;
	}

	public void setStartText(String value) {
		myStartText = value;
	}

	public WeatherPoint getNext() {
		return myNext;
	}

	public void setNext(WeatherPoint value) {
		myNext = value;
	}

	public Weather getWeather() {
		return myWeather;
	}

	/**
	 * The point alone, without the points after it.
	 */
	public String toStringShallow() {
		// Only this point is printed, so a long chain of points after it is never walked.
		return "start=" + myStart + ", end=" + myEnd + "\n" + myWeather;
	}
}
