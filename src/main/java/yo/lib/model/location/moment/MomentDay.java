/*
 * Tracks the local calendar day of the host's moment at its location and derives day-level facts
 * from it on demand. These are sun and moon rise and set times, moon phase, a temperature range
 * from forecast and current weather, a season id, the weekday and notable dates. Location changes
 * and the day-change monitor call invalidate, which flags a day delta on the host. apply then runs
 * validate, which clears every cache, picks up the new local date and dispatches onChange only
 * when the day has actually moved. Each getter fills its cache on first use, so values hold until
 * the next validate.
 */
package yo.lib.model.location.moment;

import android.text.format.Time;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import rs.lib.Log2;
import rs.lib.astro.RiseSetTime;
import rs.lib.astro.RiseSetType;
import rs.lib.astro.SunMoonState;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.EventListener;
import rs.lib.time.DateUtils;
import rs.lib.time.DayChangeMonitor;
import rs.lib.time.Moment;
import rs.lib.time.TimePoint;
import rs.lib.util.Strings;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.location.climate.SeasonMapItem;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.TemperaturePointRange;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.yodata.YoNumber;

public class MomentDay {
	private MomentModel myHost;
	/**
	 * Created on the first setEnabled call, whatever the value, which also seeds myDate with the
	 * moment's local date.
	 */
	private DayChangeMonitor myDateChangeMonitor;
	/**
	 * Local calendar date the cached values belong to; replaced only in validate when the day
	 * differs.
	 */
	private Date myDate;
	private RiseSetTime mySunRiseSetTime;
	private RiseSetTime mySunHumanDarkTime;
	private RiseSetTime myMoonRiseSetTime;
	private double myMoonPhase;
	private EventListener onLocationChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	private EventListener onDateChange = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			invalidate();
		}
	};
	private TemperaturePointRange myTemperatureRange = null;
	private boolean myIsTemperatureRangeValid = false;
	private String mySeasonId = null;

	private static final String DEFAULT_SEASON_ID = SeasonMap.SEASON_SUMMER;

	private boolean myIsMoonGrowing = false;

	private boolean myIsValid = false;

	private boolean myIsEnabled = false;

	public EventDispatcher onChange;

	private String myDebugSeasonId;

	private int myWeekDay;

	/**
	 * Scratch Date reused by the Easter check so no Date is allocated per call.
	 */
	private Date myTempDate = new Date();

	/**
	 * Type codes accepted by isNotableDate.
	 */
	public static final int HALLOWEEN = 1;
	public static final int VALENTINE = 2;
	public static final int FOOL_DAY = 3;
	public static final int EASTER = 4;

	public MomentDay(MomentModel host) {
		myHost = host;
		onChange = new EventDispatcher();
	}
	
	public void dispose() {
		setEnabled(false);
		
		// The monitor and date exist only after a setEnabled call, so a never-enabled instance has
		// nothing to stop.
		if (myDateChangeMonitor == null) return;
		myDateChangeMonitor.stop();
		myDateChangeMonitor = null;
		myDate = null;
	}
	
	public void setEnabled(boolean value) {
		if (myIsEnabled == value) return;
		myIsEnabled = value;

		if (myDateChangeMonitor == null) {
			myDateChangeMonitor = new DayChangeMonitor(myHost.moment);
			myDate = myHost.moment.getLocalDate();
		}
		
		if (!value) {
			myHost.location.onChange.remove(onLocationChange);
			myDateChangeMonitor.dayChangeSignal.remove(onDateChange);
			return;
		}
		
		myHost.location.onChange.add(onLocationChange);
		myDateChangeMonitor.dayChangeSignal.add(onDateChange);
	}

	/**
	 * Builds the temperature range for a local date, or returns null when location, info or
	 * forecast points are missing. For today the range starts at the forecast point after the
	 * current one, so past hours are skipped; other days start at local midnight converted to GMT.
	 * The forecast is sampled only when that start still falls on the date, and the result is
	 * converted to local time. A current reading updated on the same day then widens the range, or
	 * forms it alone.
	 */
	private TemperaturePointRange findTemperatureRange(Date date) {
		Location location = getLocation();
		if (location == null) {
			Log2.warn("MomentDay.findForecastTemperatureRange(), getLocation() is null, skipped");
			return null;
		}
		if (getLocation().getInfo() == null) {
			Log2.warn("MomentDay.findForecastTemperatureRange(), getLocation().getInfo() is null, skipped, id=" +  getLocation().getResolvedId());
			return null;
		}

		float timeZone = getLocation().getInfo().getTimeZone();
		Date gmtNow = DateUtils.getNow();
		ForecastWeather forecast = getLocation().weather.forecast;
		List forecastPoints = forecast.forecastPoints;
		if (forecastPoints == null) {
			Log2.severe("MomentDay.findTemperatureRange(), date=" + date + ", locationId=" + getLocation().getResolvedId());
			return null;
		}
		
		// Days between the location's current local time and the requested date; zero means the
		// date is today.
		long missDays = DateUtils.daysBetween(DateUtils.getShiftedNow(timeZone), date);
		boolean today = (missDays == 0);
		
		//this date == now
		//copy from the first point next to now
		Date start;
		if (today && forecastPoints.size() != 0) {
			ForecastWeather fw = forecast;
			int index = fw.findForecastPointIndexForGmt(gmtNow);
			int indexStart = index + 1;
			// When now falls in the last forecast point there is no later point to start from, so
			// today gets no range at all.
			if (indexStart >= forecastPoints.size()) {
				Log2.warn("indexStart is out of bounds, indexStart=" + indexStart + ", forecastPoints.size()=" + forecastPoints.size() + ", gmtNow=" + gmtNow);
				return null;
			}
			
			WeatherPoint p1 = (WeatherPoint)forecastPoints.get(indexStart);
			start = DateUtils.copyDate(p1.getStart());
		}
		else {
			// copy from the beginning of the day
			start = DateUtils.copyDate(date);
			DateUtils.addHours(start, 0);
			DateUtils.removeHourOffset(start, timeZone);
		}
		
		//sample the range between start and end
		long dayMs = 1000L * 60 * 60 * 24;
		// Start is in GMT, so the zone offset in milliseconds is added back before comparing it
		// with date plus one day; a later start means the forecast does not reach this date, and
		// only current weather can supply a range.
		boolean forecastOnThisDate = start.getTime() + (long)(1000 * 60 * 60 * timeZone) <= date.getTime() + dayMs;
		TemperaturePointRange result = null;
		if (forecastOnThisDate) {
			Date end = DateUtils.copyDate(date);
			// 23 hours 59 minutes local time, converted to GMT, so the last sampled instant is
			// just before the next local midnight.
			DateUtils.addHours(end, 23 + 59f / 60);
			DateUtils.removeHourOffset(end, timeZone);
			result = findForecastTemperatureRangeGmtForGmtRange(start, end);
	
			//copy into the local time
			if (result != null) {
				result.toLocalTime(timeZone);
			}
		}
		
		//tweak start point from the current weather
		CurrentWeather cw = getLocation().weather.current;
		
		if (cw.have()) {
			// The current weather's update time is shifted into local time so it can be matched
			// against the local date.
			Date dtime = DateUtils.applyHourOffset(DateUtils.copyDate(cw.getWeather().updateTime.value), timeZone);
			long currentDaysDiff = DateUtils.daysBetween(dtime, date);
			
			if (currentDaysDiff == 0) {
				float temperature = cw.weather.temperature.getValue();
				TimePoint pointOfStart = new TimePoint(dtime, temperature);
				if (result == null) {
					result = new TemperaturePointRange(pointOfStart, pointOfStart);
				}
				else {
					result.expand2(dtime, temperature);
				}
			}
		}
		
		return result;
	}

	/**
	 * Same GMT window as one local day, but ending at 23:00 local time.
	 */
	private TemperaturePointRange findForecastTemperatureRangeGmt(Date date) {
		float timeZone = getLocation().getInfo().getTimeZone();
		Date start = DateUtils.copyDate(date);
		DateUtils.addHours(start, 0);
		DateUtils.removeHourOffset(start, timeZone);
		Date end = DateUtils.copyDate(date);
		DateUtils.addHours(end, 23);
		DateUtils.removeHourOffset(end, timeZone);
		
		return findForecastTemperatureRangeGmtForGmtRange(start, end);
	}

	/**
	 * Existing forecast results only
	 */
	public TemperaturePointRange findForecastTemperatureRangeGmtForGmtRange(Date start, Date end) {
		// Adds the interpolated temperature at start, then each later point's starting temperature
		// up to the point holding end, then the interpolated temperature at end. A side outside
		// the forecast (index -1) falls back to the first or last point, and both outside gives
		// null.
		TemperaturePointRange result = new TemperaturePointRange(null, null);
		
		ForecastWeather forecast = getLocation().weather.forecast;
		List forecastPoints = forecast.forecastPoints;
		
		int indexStart = forecast.findForecastPointIndexForGmt(start);
		int indexEnd = forecast.findForecastPointIndexForGmt(end);
		if (indexStart == -1 && indexEnd == -1) return null;
		
		int i;
		if (indexStart != -1) {
			WeatherPoint p1 = (WeatherPoint)forecastPoints.get(indexStart);
			float temperature = findForecastTemperatureAt(start, p1);
			result.expand2(start, temperature);
			i = indexStart + 1;
			// If start lies in the last point, only the interpolated start is recorded and the
			// range returns without the null check below.
			if (i == forecastPoints.size()) {
				return result;
			}
		}
		else i = 0;
		
		int j;
		if (indexEnd != -1) {
			j = indexEnd;
		}
		else {
			j = forecastPoints.size() - 1;
		}
		
		if (indexEnd != -1) {
			WeatherPoint p2 = (WeatherPoint)forecastPoints.get(indexEnd);
			float temperature = findForecastTemperatureAt(end, p2);
			result.expand2(end, temperature);
		}
		
		for (; i <= j; i++) {
			WeatherPoint p = (WeatherPoint)forecastPoints.get(i);
			float temperature = p.getWeather().temperature.getValue();
			result.expand2(DateUtils.copyDate(p.getStart()), temperature);
		}
		
		if (result.min == null || result.max == null) {
			Log2.severe("range.min or range.max is null, range=" + result);
			return null;
		}
		
		result.min.date = DateUtils.copyDate(result.min.date);
		result.max.date = DateUtils.copyDate(result.max.date);
		
		return result;
	}

	/**
	 * Linear interpolation between this point's start and the next point's start: with 10° at
	 * 12:00 and 16° at 15:00, a date of 13:00 gives k = 1/3 and 12°. A point with no successor
	 * yields its own temperature, and a null point yields NaN.
	 */
	private float findForecastTemperatureAt(Date date, WeatherPoint point) {
		if (point == null) return Float.NaN;
		WeatherPoint next = point.getNext();
		if (next == null) {
			return point.getWeather().temperature.getValue();
		}
		
		Date d1 = point.getStart();
		Date d2 = next.getStart();
		
		long t0 = date.getTime() - d1.getTime();
		long tn = d2.getTime() - d1.getTime();
		
		float k = (float)t0 / tn;
		
		return interpolateNumber(point.getWeather().temperature, next.getWeather().temperature, k);
	}
	
	private float interpolateNumber(YoNumber a, YoNumber b, float k) {
		float min = a.getValue();
		float max = b.getValue();
		// If either side is unknown the result is unknown, so NaN never mixes into a number.
		if (Float.isNaN(min) || Float.isNaN(max)) return Float.NaN;
		
		float value = min + k * (max - min);
		
		return value;
	}

	/**
	 * Decides in this order: no location info gives summer, a location-level season id wins, an
	 * empty season map logs an error and gives summer, and any snow gives winter. A climatic
	 * winter with zero snow or a maximum of at least 5° takes the map's closest season to the
	 * date, with a winter result turned into naked. A maximum of -5° or lower forces winter;
	 * otherwise the climatic season stands.
	 */
	private String findSeasonId(Date date, float maxTemperature) {
		Location location = myHost.location;
		LocationInfo info = location.getInfo();
		if (info == null) return DEFAULT_SEASON_ID;

		String seasonId = location.getSeasonId();
		if (seasonId != null) return seasonId;
		
		SeasonMap map = info.getSeasonMap();
		List<SeasonMapItem> seq = map.getSequence();
		
		if (seq.size() == 0) {
			Log2.error(new RuntimeException("seq.size()=0, seasonMap=" + map));
			return SeasonMap.SEASON_SUMMER;
		}
		
		int seasonIndex = map.findSeasonIndex(date);
		SeasonMapItem item = seq.get(seasonIndex);
		String climaticSeasonId = item.seasonId;
		
		String generalSeasonId;
		float snowLevel = findDateSnowLevel(date);
		
		// Snow level is NaN for any day but today, and NaN fails both this test and the zero test
		// below, so such days leave climatic winter only when the maximum reaches 5°; a NaN
		// maximum fails both temperature tests and keeps the climatic season.
		if (snowLevel > 0) {
			return SeasonMap.SEASON_WINTER;
		}
		if (SeasonMap.SEASON_WINTER.equals(climaticSeasonId) && (snowLevel == 0 || maxTemperature >= 5)) {
			item = map.findClosestSeasonToDate(seasonIndex, date);
			if (SeasonMap.SEASON_WINTER.equals(item.seasonId)) {
				generalSeasonId = SeasonMap.SEASON_NAKED;
			}
			else {
				generalSeasonId = item.seasonId;
			}
		}
		else if (maxTemperature <= -5) {
			generalSeasonId = SeasonMap.SEASON_WINTER;
		}
		else {
			generalSeasonId = climaticSeasonId;
		}
		
		return generalSeasonId;
	}

	/**
	 * Returns the current weather's snow level only when that weather exists and compareDates
	 * finds the date equal to now, taken in the first zone listed for the location's integer
	 * offset; any other date gives NaN.
	 */
	private float findDateSnowLevel(Date date) {
	
		float timeZone = getLocation().getInfo().getTimeZone();
		
		Calendar c = Calendar.getInstance();
		
		//set current (local) time zone to show date and time consistently
		if (!Float.isNaN(timeZone)) {
			int intOffset = (int)timeZone;
			String[] zList = TimeZone.getAvailableIDs(intOffset);
			if (zList != null && zList.length > 0) {
				String z = zList[0];
				c.setTimeZone(TimeZone.getTimeZone(z));
			}
		}
		
		Date nowLocalTime = c.getTime();
		
		CurrentWeather weather = getLocation().weather.current;
		
		//the snow level of the current weather only applies to today
		if (weather.have() && DateUtils.compareDates(nowLocalTime, date, false) == 0) {
			return weather.getWeather().sky.precipitation.snow.level;
		}
		
		return Float.NaN;
	}

	public void invalidate() {
		// An already invalid day has already requested its delta, so repeat calls request nothing
		// more; before the first apply the flag is already false, so early invalidations are
		// ignored.
		if (!myIsValid) return;
		myIsValid = false;
		myHost.requestDelta().day = true;
	}
	
	public void apply() {
		if (myIsValid) return;
		validate();
		myIsValid = true;
	}
	
	private void validate() {
		boolean dateChanged = false;
		// Every cache is dropped first, so even a validate without a date change makes each getter
		// recompute on next use.
		myIsTemperatureRangeValid = false;
		mySeasonId = null;
		mySunRiseSetTime = null;
		mySunHumanDarkTime = null;
		myMoonRiseSetTime = null;
		myMoonPhase = Double.NaN;
		
		LocationInfo info = getLocation().getInfo();
		// Without location info, myDate and the weekday keep their old values.
		if (info == null) return;
		
		
		Date d = getMoment().getLocalDate();
		// Only a whole-day difference counts; a new time within the same day keeps myDate and
		// sends no onChange.
		long daysDiff = DateUtils.daysBetween(myDate, d);
		dateChanged = (daysDiff != 0);
		

		if (dateChanged) {
			myDate = d;
		}
		
		Time time = new Time();
		time.set(myDate.getTime());
		// Android Time numbers weekdays from 0 for Sunday, matching the constants isWeekend tests.
		myWeekDay = time.weekDay;
		
		if (!dateChanged) return;

		onChange.dispatch(null);
        
	}
	
	/**
	 * @return sun rise/set time object for the local date
	 */
	public RiseSetTime getSunRiseSetTime() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return null;
		if (mySunRiseSetTime == null) {
			float timeZone = getLocation().getInfo().getTimeZone();
			Date date = (Date)myDate.clone();
			// myDate is local, so the zone offset is removed to hand RiseSetTime the GMT instant
			// of that day.
			date = DateUtils.removeHourOffset(date, timeZone);
			mySunRiseSetTime = new RiseSetTime(info.getEarthPosition(), date, info.getTimeZone(), RiseSetType.SUN);
		}
		return mySunRiseSetTime;
	}

	/**
	 * @return human dark time object for the local date
	 */
	public RiseSetTime getSunHumanDarkTime() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return null;
		if (mySunHumanDarkTime == null) {
			float timeZone = info.getTimeZone();
			Date date = DateUtils.copyDate(myDate);
			date = DateUtils.removeHourOffset(date, timeZone);
			mySunHumanDarkTime = new RiseSetTime(info.getEarthPosition(), date, info.getTimeZone(), RiseSetType.SUN_HUMAN_DARK);
		}
		return mySunHumanDarkTime;
	}

	public RiseSetTime getMoonRiseSetTime() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return null;
		if (myMoonRiseSetTime == null) {
			myMoonRiseSetTime = new RiseSetTime(info.getEarthPosition(), myDate, info.getTimeZone(), RiseSetType.MOON);
		}
		return myMoonRiseSetTime;
	}
	
	public double getMoonPhase() {
		// NaN marks the phase as not computed yet; without location info it stays NaN and every
		// call tries again.
		if (Double.isNaN(myMoonPhase)) updateMoonPhase();
		return myMoonPhase;
	}
	
	public boolean isMoonGrowing() {
		if (Double.isNaN(myMoonPhase)) updateMoonPhase();
		return myIsMoonGrowing;
	}

	private void updateMoonPhase() {
		LocationInfo info = getLocation().getInfo();
		if (info == null) return;

		Date date = (Date)myDate.clone();
		// The phase is taken at local midnight of the date, converted to GMT, using the location's
		// shared computer.
		date.setHours(0);
		date.setMinutes(0);
		date.setSeconds(0);
		
		date = DateUtils.removeHourOffset(date, info.getTimeZone());
		
		SunMoonStateComputer c = getLocation().requestSunMoonStateComputer();
		c.setDate(date);
		SunMoonState st = c.compute(info.getEarthPosition());
		myMoonPhase = st.moonPhase;
		myIsMoonGrowing = st.moonGrowing;
	}

	/**
	 * @return temperature range object for the local date
	 */
	public TemperaturePointRange getTemperatureRange() {
		if (!myIsTemperatureRangeValid){
			// The flag is set before the search so a null result is cached too, and the search is
			// not repeated until validate.
			myIsTemperatureRangeValid = true;
			myTemperatureRange = findTemperatureRange(myDate);
		}
		return myTemperatureRange;
	}
	
	public String getSeasonId() {
		if (myDebugSeasonId != null) return myDebugSeasonId;
		if (mySeasonId == null) {
			TemperaturePointRange temperatureRange = getTemperatureRange();
			// With no range the maximum is NaN, so findSeasonId's temperature tests cannot match.
			float tmax = (temperatureRange != null) ? temperatureRange.max.temperature : Float.NaN;
			mySeasonId = findSeasonId(myDate, tmax);
		}
		return mySeasonId;
	}

	private Moment getMoment() {
		return myHost.moment;
	}
	
	private Location getLocation() {
		return myHost.location;
	}

	public void setDebugSeasonId(String value) {
		// Compared by reference; any non-null debug id overrides the computed season in
		// getSeasonId.
		if (myDebugSeasonId == value) return;
		myDebugSeasonId = value;
		invalidate();
	}

	public boolean isWeekend() {
		return myWeekDay == Time.SUNDAY || myWeekDay == Time.SATURDAY;
	}

	public Date getDate() {
		return myDate;
	}

	public int getWeekDay() {
		return myWeekDay;
	}

	public boolean isNotableDate(int type) {
		
		// Date months are 0-based: 9 and 10 are October and November, 1 is February, 3 is April.
		int date = myDate.getDate();
		int month = myDate.getMonth();
		
		switch (type) {
		case HALLOWEEN:
			return ((month == 9 && date == 31) || (month == 10 && date == 1));
		case VALENTINE:
			return (month == 1 && date >= 12 && date <= 14);
		case FOOL_DAY:
			return (month == 3 && date == 1);
		case EASTER: {
			// True on Easter Sunday and the three days before it, with Cis locations using the
			// eastern date; for western Easter 2019 on April 21, April 18 through 21 match. Years
			// outside the table fall back to April 16.
			long date1 = DateUtils.getDayIndex(myDate);
			boolean isWestern = !myHost.location.getInfo().isCis();
			// getYear counts from 1900, so the scratch date gets the same year before find writes
			// month and day, and 1900 is added to give the calendar year.
			myTempDate.setYear(myDate.getYear());
			EasterDateFinder.find(1900 + myDate.getYear(), myTempDate, isWestern);
			long date2 = DateUtils.getDayIndex(myTempDate);
			return (date1 <= date2 && date1 >= date2 - 3);
		}
		default:
			return false;
		}
	}

	@Override
	public String toString() {
	    StringBuilder sb = new StringBuilder();
		sb.append("temperature range  ");
		// Calling the getters here fills their caches as a side effect.
		sb.append(getTemperatureRange());
		sb.append("\n");
		sb.append("seasonId=");
		sb.append(getSeasonId());
		if (getSunRiseSetTime() != null) {
			sb.append("\n");
			sb.append("Sun...\n");
			sb.append(Strings.indent(getSunRiseSetTime().toString()));
		}
		if (getMoonRiseSetTime() != null) {
			sb.append("\n");
			sb.append("Moon...\n");
			sb.append(Strings.indent(getMoonRiseSetTime().toString()));
		}
		
		return sb.toString();
	}
	
}
