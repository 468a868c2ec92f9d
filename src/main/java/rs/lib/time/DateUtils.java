/*
 * Shifts, splits, formats and parses java.util.Date values, mostly by reading the Date's local
 * calendar fields or by moving its instant so that those fields show a different wall clock.
 * getNow supplies the current time: either a copy of a value set through setNow, or the system
 * time moved by the device zone offset and hourOffset. applyHourOffset and removeHourOffset undo
 * each other when given the same offset argument. Changing the override fires changeEvent, and
 * changing hourOffset fires offsetEvent. The ISO and offset parsers produce DateTimeParts and
 * float hour offsets, which the format methods turn back into text.
 */
package rs.lib.time;

import android.content.Context;
import androidx.annotation.UiThread;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import rs.lib.Log2;
import rs.lib.event.EventDispatcher;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.util.FloatMath;

public class DateUtils {
	public final static int[] daysInMonth = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};  
	
	public static EventDispatcher changeEvent = new EventDispatcher();
	
	public static String formatLong = "long";
	public static String formatShort = "short";
	public static String formatTwoLetter = "twoLetter";

	public static long referenceTime = 1356998400891L;
	
	public static RuntimeException pendingException;
	
	private static Date overrideDate;
	
	/**
	 * Added to Date.getTimezoneOffset(), which is in minutes, so this value is applied as minutes
	 * whenever a NaN offset is passed to the shift methods.
	 */
	private static int hourOffset;
	
	private static final Pattern isoDateTimePattern = Pattern.compile("(\\d{4})-(\\d\\d?)-(\\d\\d?)(T(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?)?(Z|(([+-]\\d\\d?)(:(\\d\\d?))?))?", Pattern.CASE_INSENSITIVE);
	private static final Pattern timeOffsetPattern = Pattern.compile("(-)?\\s*(\\d\\d?):(\\d\\d?)(:(\\d\\d?))?", Pattern.CASE_INSENSITIVE);
	
	private static DateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
	private static DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
	
	/**
	 * Without an override, the device zone offset plus hourOffset is added to the system instant,
	 * so the returned Date's local fields read the UTC wall clock. For example, in a UTC+3 zone
	 * (getTimezoneOffset() -180) with hourOffset 0, the instant moves back 180 minutes. The
	 * override is cloned, so callers can mutate the result without changing it.
	 */
	public static Date getNow() {
		if(overrideDate != null) {
			return (Date) overrideDate.clone();
		}
		return removeHourOffset(new Date(), Float.NaN);
	}
	
	/**
	 * Adds timezoneOffset hours to getNow(). With a NaN offset it instead reverses getNow's own
	 * shift, which yields the plain system instant.
	 */
	public static Date getShiftedNow (float timezoneOffset) {
		return applyHourOffset(getNow(), timezoneOffset);
	}

	public static Date now (float timezoneOffset) {
		return getShiftedNow(timezoneOffset);
	}
	
	/**
	 * Mutates and returns d. NaN means "use the device zone": the instant moves by the negated
	 * zone offset and hourOffset in minutes, which is the inverse of removeHourOffset(d, NaN).
	 * Otherwise the hours are converted to ms and truncated, so 5.5 adds 19800000 ms.
	 */
	public static Date applyHourOffset (Date d, float timezoneOffset) {
		if(d == null) return null;
		
		if(Float.isNaN(timezoneOffset)) {
			d.setTime(d.getTime() - (d.getTimezoneOffset() + hourOffset) * 60 * 1000);
		}
		else {
			d.setTime(d.getTime() + (long) (timezoneOffset * (60 * 60 * 1000)));
		}
		return d;
	}
	
	/**
	 * Inverse of applyHourOffset for the same offset argument; unlike applyHourOffset, d must not
	 * be null here.
	 */
	public static Date removeHourOffset (Date d, float timezoneOffset) {
		if(Float.isNaN(timezoneOffset)) {
			d.setTime(d.getTime() + (d.getTimezoneOffset() + hourOffset) * 60 * 1000);
		}
		else {
			d.setTime(d.getTime() - (long) (timezoneOffset * (60 * 60 * 1000)));
		}
		return d;
	}

	public static Date localToGmt (Date d, float timezoneOffset) {
		return removeHourOffset(d, timezoneOffset);
	}
	
	/**
	 * Compares only the local month and day of month, plus the year when includeYear is set; time
	 * of day is ignored. Two nulls compare equal, and exactly one null yields 1.
	 */
	public static int compareDates (Date date1, Date date2, boolean includeYear) {
		if(date1 == null || date2 == null) {
			return date1 != date2 ? 1 : 0;
		}
		
		int c;
		if(includeYear) {
			c = DateUtils.compareInts(date1.getYear(), date2.getYear());
			if(c != 0) return c;
		}
		c = DateUtils.compareInts(date1.getMonth(), date2.getMonth());
		if(c != 0) return c;
		c = DateUtils.compareInts(date1.getDate(), date2.getDate());
		if(c != 0) return c;
		
		return 0;
	}
	
	/**
	 * Counts local days since the epoch: the zone offset (minutes, positive west of UTC) is
	 * subtracted to get local millis, then whole days are counted.
	 */
	public static int toDayNumber (Date date) {
		if(date == null) return 0;
		return (int) ((date.getTime() - date.getTimezoneOffset() * 60 * 1000) / (1000 * 60 * 60 * 24));
	}
	
	public static String formatClock(Date d) {
		return padTwoDigits(d.getHours()) + ":" + padTwoDigits(d.getMinutes()) + ":" + padTwoDigits(d.getSeconds());
	}
	
	public static String toIsoString (Date d) {
		return toIsoStringWithOffset(d, Float.NaN);
	}
	
	public static String toIsoStringWithOffset (Date d, float offset) {
		if(d == null) return null;
		String out = toIsoDate(d);
		out += "T";
		out += padTwoDigits(d.getHours()) + ":" + padTwoDigits(d.getMinutes()) + ":" + padTwoDigits(d.getSeconds());
		// With a real offset a suffix such as "+03:00" is appended.
		out += Float.isNaN(offset) ? "Z" : formatIsoOffset(offset);
		return out;
	}
	
	/**
	 * Rounds to whole minutes before splitting, so -3.5 gives 210 minutes and "-03:30".
	 */
	private static String formatIsoOffset (float offset) {
		int totalMinutes = Math.round(Math.abs(offset) * 60);
		return (offset < 0 ? "-" : "+") + padTwoDigits(totalMinutes / 60) + ":" + padTwoDigits(totalMinutes % 60);
	}
	
	public static String toIsoDate (Date d) {
		if(d == null) return null;
		return "" + (1900 + d.getYear()) + "-" + padTwoDigits(d.getMonth() + 1) + "-" + padTwoDigits(d.getDate()); 
	}
	
	/**
	 * Produces "h:mm" with no padding on the hour, so 5.5 gives "5:30". The hour is truncated
	 * toward zero, and the minute part is taken as an absolute value.
	 */
	public static String formatOffset (float offset) {
		if(Float.isNaN(offset)) return null;
		
		int hh = (int)Math.floor(offset);
		int mm = 0;
		if(offset < 0) {
			hh = -(int)Math.floor(-offset);
		}
		mm = Math.abs(Math.round(FloatMath.getFraction(offset) * 60));
		
		String out = hh + ":" + padTwoDigits(mm);
		return out;
	}

	/**
	 * Uses the same hour/minute split as formatOffset, but omits the hour part when it is zero. So
	 * 1.25 gives "1 <hour> 15 <minute>" with translated unit labels, while 0.5 gives only "30
	 * <minute>".
	 */
	public static String formatDuration (float h) {
		if(Float.isNaN(h)) return null;
		
		int hh = (int)Math.floor(h);
		int mm = 0;
		if(h < 0) {
			hh = -(int)Math.floor(-h);
		}
		mm = Math.abs(Math.round(FloatMath.getFraction(h) * 60));
		
		String out = new String();
		if(hh != 0) {
			out += hh + " " + RsLocale.translate("id_short_hour") + " ";
		}
		out += mm + " " + RsLocale.translate("id_short_minute");
		
		return out;
	}
	
	/**
	 * Resets d to the start of its local day before adding, so the result is h hours past local
	 * midnight rather than past the old time.
	 */
	public static void addHours (Date d, float h) {
		makeLocal(d);
		long ms = d.getTime();
		d.setTime(ms + (long) (h * (60 * 60 * 1000)));
	}
	
	/**
	 * Sets the hour of the day, h hours after the start of the local day.
	 */
	public static void setRealHour (Date d, float h) {
		addHours(d, h);
	}

	public static float getRealHour (Date d) {
		return getHoursOfDay(d);
	}

	/**
	 * Fractional local hour of the day, so 13:30 local gives 13.5.
	 */
	public static float getHoursOfDay (Date d) {
		if(d == null) return Float.NaN;
		long t = d.getTime() - (d.getTimezoneOffset() * 60 * 1000);
		return (float) (t % (1000 * 60 * 60 * 24)) / (1000 * 60 * 60);
	}
	
	/**
	 * Minutes within the local hour, including seconds as a fraction, so 13:30:30 gives 30.5.
	 */
	public static float getMinutesOfHour (Date d) {
		if(d == null) return Float.NaN;
		long t = d.getTime() - (d.getTimezoneOffset() * 60 * 1000);
		t = t % (1000 * 60 * 60 * 24) % (1000 * 60 * 60);
		return t / (1000 * 60.0f);
	}
	
	/**
	 * Moves the Date object to the start of its local day.
	 */
	public static void makeLocal (Date d) {
		d.setTime(getLocalMillis(d));
	}
	
	public static float getSecondsOfMinute (Date d) {
		if(d == null) return Float.NaN;
		long t = d.getTime() - (d.getTimezoneOffset() * 60 * 1000);
		t = t % (1000 * 60 * 60 * 24) % (1000 * 60 * 60) % (1000 * 60);
		return t / (1000.0f);
	}
	
	public static String formatAgo (float h) {
		return formatTimeAgo(h, false);
	}
	
	/**
	 * h is treated as seconds: 3725 gives 62 minutes, split into 1 hour and 2 minutes and shown as
	 * "1 <hour> 02 <minute>" (plus " 05<second>" with showSeconds) inside the translated "{0} ago"
	 * pattern. Any value of at least 86400 returns a day count instead.
	 */
	public static String formatTimeAgo (float h, boolean showSeconds) {
		if(Float.isNaN(h)) return null;
		
		int min = 0;
		int hh = 0;
		String out = "";
		boolean negative = false;
		
		if(h < 0) {
			h = -h;
			negative = true;
		}
		
		min = (int)Math.floor(h / 60);
		hh = (int)Math.floor(min / 60);
		min = min % 60;
		
		// 90000 seconds gives 25 hours and therefore 1 day.
		int days = (int) Math.floor(hh / 24);
		if(days > 0) {
			if(days == 1) {
				return "1 " + RsLocale.translate("day ago");
			}
			return "" + days + " " + RsLocale.translate("days ago");
		}
		
		// Negative inputs are shown as their magnitude with a leading "+".
		if(negative) out += "+";
		if(h == 0) out = "";
		if(hh != 0) {
			out += hh + " " + RsLocale.translate("id_short_hour") + " ";
		}
		// Minutes are zero-padded only when an hour part precedes them.
		out += hh != 0 ? padTwoDigits(min) : "" + min;
		out += " " + RsLocale.translate("id_short_minute");
		if(showSeconds) {
			int sec = (int)(h % 60);
			out += " " + padTwoDigits(sec) + RsLocale.translate("id_short_second");
		}
		
		out = RsLocale.format("{0} ago", new String[] {out});
		
		return out;
	}
	
	public static String formatDateJoin (String mm, String dd, String yyyy, String lang) {
		if(lang == "ja"){
			return dd + yyyy + "日 " + mm;
		}
		else return mm + " " + dd + " " + yyyy;
	}
	
	/**
	 * Date.getDay() is 0 for Sunday and indexes the weekday name list; the Japanese order puts the
	 * day number first.
	 */
	public static String formatDayAndDate (Date d, String lang) {
		String day = ""+d.getDate();
		if(lang == "ja"){
			return day + " " + DateNames.getVeryShortWeekdayNames().get(d.getDay());
		}
		return DateNames.getVeryShortWeekdayNames().get(d.getDay()) + " " + day;
	}
	
	/**
	 * Only a single-character result is padded, so 7 gives "07" while -7 and 123 stay unchanged.
	 */
	public static String padTwoDigits (int val) {
		String s = Integer.toString(val);
			if(s.length() == 1) {
				s = "0" + s;
			}
		return s;
	}
	
	private static int compareInts (int val1, int val2) {
		return val1 < val2 ? -1 : (val1 > val2 ? 1 : 0);
	}
	
	public static Date parseIsoDateTime(String str) {
		DateTimeParts parts = parseIsoParts(str);
		if(parts == null) return null;
		
		return parts.toDate();
	}
	
	/**
	 * Null or empty input returns null. A string that fails the yyyy-MM-dd pattern is logged and
	 * also yields null.
	 */
	public static Date parseDate (String str) {
		Date date = null;
		
		try {
			if(str == null || "".equals(str)) return null;
			
			date = dateFormat.parse(str);
		}
		catch (ParseException e) {
			Log2.logError("date parse exception, input: " + str + ", e...\n" + e);
		}

		return date;
	}
	
	/**
	 * Reads regex groups 1–3 for the date, 5, 6 and 8 for the time, 11 for the signed offset hours
	 * and 13 for the offset minutes. A trailing "Z" or no offset leaves gmtOffset at 0. The Date
	 * is built from the fields in the device zone, and the offset is carried alongside it in
	 * DateTimeParts rather than applied.
	 */
	public static DateTimeParts parseIsoParts (String str) {
		if(str == null || "".equals(str)) return null;
		
		Matcher m = isoDateTimePattern.matcher(str);
		if(!m.matches()) return null;
		
		int yyyy = Integer.parseInt(m.group(1));
		// Date months are zero-based.
		int mm = Integer.parseInt(m.group(2)) - 1;
		int dd = Integer.parseInt(m.group(3));
		String shh = m.group(5);
		int hh = shh != null && shh.length() != 0 ? Integer.parseInt(shh) : 0;
		String smm = m.group(6);
		int min = smm != null && smm.length() != 0 ? Integer.parseInt(smm) : 0;
		String sss = m.group(8);
		int ss = sss != null && sss.length() != 0 ? Integer.parseInt(sss) : 0;
		float gmtOffset = 0;
		
		String soffset = m.group(11);
		if(soffset != null) {
			int hoffset = 0;
			try {
				hoffset = soffset.length() != 0 ? Integer.parseInt(soffset) : 0;
			}
			catch (NumberFormatException e) {
				Log2.logException(e);
			}
			gmtOffset += hoffset;
		}

		String smoffset = m.group(13);
		if(smoffset != null) {
			int moffset = smoffset.length() != 0 ? Integer.parseInt(smoffset) : 0;
			// Offset minutes follow the hour's sign, so "+02:30" gives 2.5 and "-03:30" gives
			// -3.5.
			float sign = gmtOffset > 0 ? 1 : -1;
			gmtOffset += sign * moffset / 60;
		}

		Date date = new Date(yyyy - 1900, mm, dd, hh, min, ss);
		DateTimeParts parts = new DateTimeParts(date, gmtOffset);
		return parts;
	}
	
	/**
	 * Accepts "[-]h:mm[:ss]" with optional space after the minus, so "-5:30" gives -5.5. The
	 * seconds group is matched but ignored, and null or non-matching input gives NaN.
	 */
	public static float parseOffset (String str) {
		if(str == null) return Float.NaN;
		
		Matcher m = timeOffsetPattern.matcher(str);
		if(!m.matches()) return Float.NaN;
		
		int sign = (m.group(1) == null) || (m.group(1).length() == 0) ? 1 : -1;
		return sign * (Integer.parseInt(m.group(2)) + Integer.parseInt(m.group(3)) / 60.0f);
	}
	
	public static Date copy (Date date) {
		return copyDate(date);
	}

	public static Date copyDate (Date date) {
		if(date == null) return null;
		return (Date) date.clone();
	}
	
	/**
	 * Difference in local calendar days, positive when d1 falls on a later day.
	 */
	public static long daysBetween (Date d1, Date d2) {
		return getDayIndex(d1) - getDayIndex(d2);
	}
	
	/**
	 * Local day number computed like toDayNumber but as a long; null gives -1.
	 */
	public static long getDayIndex (Date d) {
		if(d == null) return -1;
		return (long) Math.floor(((d.getTime() - d.getTimezoneOffset() * 60 * 1000) / (1000 * 60 * 60 * 24)));
	}
	
	public static long getHourIndex (Date d) {
		if(d == null) return 0;
		return (long) Math.floor((d.getTime() - d.getTimezoneOffset() * 60 * 1000) / (1000 * 60 * 60));
	}
	
	public static long getMinuteIndex (Date d) {
		return (long) Math.floor((d.getTime() - d.getTimezoneOffset() * 60 * 1000) / (1000 * 60));
	}
	
	public static Boolean isWeekend (Date d) {
		int day = d.getDay();
		if(day == 6 || day == 0) return true;
		return false;
	}
	
	/**
	 * Day-of-year offset for the 1-based month mm. It starts from 30 days per preceding month and
	 * corrects by each month's difference from 30. For mm 3 in a year not divisible by 4 it gives
	 * 60 + 1 - 2 = 59, and for mm 8 it gives 210 + 2 = 212. Leap years are detected only by yyyy %
	 * 4.
	 */
	public static long getDaysBeforeMonth (int mm, int yyyy) {
		long days = 0;
		if(mm > 1) {
			days++;
			if(mm > 2) {
				days -= yyyy % 4 == 0 ? 1 : 2;
				if(mm > 3) {
					days++;
					if(mm > 5) {
						days++;
						if(mm > 7) {
							days++;
							if(mm > 8) {
								days++;
								if(mm > 10) {
									days++;
								}
							}
						}
					}
				}
			}
		}
		
		return 30 * (mm - 1) + days;
	}
	
	/**
	 * Start of the local day that contains the date, in UTC milliseconds.
	 */
	public static long getLocalMillis (Date d) {
		return adjustForOffset(d.getTimezoneOffset(), d.getTime());
	}
	
	/**
	 * tzoffset is in minutes, as returned by Date.getTimezoneOffset(). The instant becomes local
	 * millis, is floored to a whole day, then is shifted back to UTC. With tzoffset -180 and
	 * timeMillis 165600000, local time is 176400000, the day start is 172800000, and the result is
	 * 162000000.
	 */
	public static long adjustForOffset (long tzoffset, long timeMillis) {
		final long ONE_DAY_MS = 86400000;
		final long ONE_MINUTE_MS = 60000;
		
		return  tzoffset*ONE_MINUTE_MS + (long)(Math.floor((timeMillis - tzoffset*ONE_MINUTE_MS)/ONE_DAY_MS)*ONE_DAY_MS);
	}
	
	/**
	 * Hours are truncated toward zero and printed with at least two digits after the sign, so 3
	 * gives "GMT+0300".
	 */
	public static String formatGmtOffset (float offsetFloat) {
		StringBuilder result = new StringBuilder();
		int offset = offsetFloat < 0 ? -(int)Math.floor(-offsetFloat) : (int)Math.floor(offsetFloat);
		
		result.append("GMT");
		if (offsetFloat >= 0) {
			result.append("+");
		}
		else {
			result.append("-");
		}
		//adding leading zero for single digit hours
		if (offset/10 == 0) {
			result.append("0");
		}
		result.append(Math.abs(offset));
		
		// Uses the fraction left after truncating toward zero, so -5.5 gives 30 minutes,
		// printed as "GMT-0530".
		offset = (int)Math.floor(Math.abs(offsetFloat-offset)*60.0f);
		if (offset/10 == 0) {
			result.append("0");
		}
		result.append(offset);
		
		return result.toString();
	}
	
    /**
     * Detects 12-hour display by formatting a sample 20:00 time with the device's time format and
     * looking for "pm" in the lower-cased text; if it is absent, the 24-hour pattern is used.
     * Locales whose evening marker is not "pm" are therefore treated as 24-hour.
     */
    public static TimeFormat getTimeFormat (Context context) {
    	String fmt = TimeFormat.pattern12h;
    	DateFormat timeFmt = android.text.format.DateFormat.getTimeFormat(context);
    	Date sampleTime = new Date(1977, 11, 5, 20, 0, 0);
    	String timeStr = timeFmt.format(sampleTime);
    	timeStr = timeStr.toLowerCase(Locale.getDefault());
    	int ii = timeStr.indexOf("pm");
    	if(ii == -1) {
    		fmt = "H:mm:ss";
    	}
    	
    	return TimeFormat.parse(fmt);
    }

    public static EventDispatcher offsetEvent = new EventDispatcher(); 

    @UiThread
    public static void setHourOffset(int hourOffset) {
        // Returns early on an equal value, so listeners are told only about real changes.
        if(DateUtils.hourOffset == hourOffset) return;

        DateUtils.hourOffset = hourOffset;
        offsetEvent.dispatch(null);
    }

    public static int getHourOffset() {
    	return hourOffset;
    }

    public static final Calendar calendar = Calendar.getInstance(Locale.getDefault());
	
	/**
	 * Passing null returns getNow() to the system clock. changeEvent fires on every call, even
	 * when the value is unchanged.
	 */
	public static void setNow(Date value) {
		overrideDate = value;
		changeEvent.dispatch(null);
	}
	
	/**
	 * Works on hours of a 24-hour clock with exclusive bounds. A range that wraps past midnight is
	 * unrolled: from 22 to 2 with value 1 becomes 22 to 26 with value 25, which is inside.
	 */
	public static boolean isHourInRange (float value, float from, float to) {
		if(to < from) {
			to = to + 24;
			if(value < from) {
				value = value + 24;
			}
		}
		return value > from && value < to;
	}
}
