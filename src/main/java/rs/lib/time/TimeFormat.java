/*
 * Turns the local wall-clock time of a Date into text, following hour, minute and second patterns
 * plus a separator, and reads those patterns back out of strings such as "h:mm:ss". Each field is
 * computed from the Date's millis minus its timezone offset. An hour pattern of "H" or "HH"
 * selects 24-hour output; any other selects 12-hour output with an "am" marker. The closingTime
 * flag replaces the real fields with fixed end-of-period values.
 */
package rs.lib.time;

import java.util.Date;

import rs.lib.Log2;

public class TimeFormat {
	public static String pattern12h = "h:mm:ss";
	public static String pattern24h = "H:mm:ss";
	
	public String hourPattern = "HH";
	public String minutePattern = "mm";
	public String secondPattern = "ss";
	public String separator = ":";
	
	/**
	 * Formats only the hour. 24-hour formats append ":00", so 14:xx gives "14:00". 12-hour formats
	 * append " am" before noon, so 9:xx gives "9 am"; afternoon hours get no suffix.
	 */
	public String formatTime (Date time) {
		String out = formatHourValue(time, false);
		

		if(is24Hour()) {
			out = out + ":00";
		}
		else {
			String ampm = formatAmPmField(time, false);
			String sep = "";
			if(!"".equals(ampm)) {
				sep = " ";
			}
			out = out + sep + ampm;
		}
		
		return out;
	}
	
	public String formatHour (Date time) {
		return formatHourValue(time, false);
	}
	
	/**
	 * In 12-hour mode, 0 and 12 both become 12, and 13 becomes 1. Padding applies only for "HH" or
	 * "hh", and closingTime forces 23 or 12.
	 */
	public String formatHourValue (Date time, boolean closingTime) {
		int hh = (int) ((time.getTime() - time.getTimezoneOffset() * 60 * 1000) / (1000 * 60 * 60) % 24);
		
		String str = "";
		if(is24Hour()) {
			if(closingTime) {
				hh = 23;
			}
			str += hh;
			if("HH".equals(hourPattern)) {
				str = DateUtils.padTwoDigits(hh);
			}
		}
		else {
			if(closingTime) {
				hh = 12;
			}
			hh = hh % 12;
			if(hh == 0) {
				hh = 12;
			}
			str += hh;
			if("hh".equals(hourPattern)) {
				str = DateUtils.padTwoDigits(hh);
			}
		}
		
		return str;
	}
	
	private String formatMinute (Date time, boolean closingTime) {
		int mm = (int) ((time.getTime() - time.getTimezoneOffset() * 60 * 1000) / (1000 * 60) % 60);
		
		String str = "";
		if(closingTime) {
			// closingTime uses 58 instead of the real minute.
			mm = 60 - 2;
		}
		str += mm;
		if("mm".equals(minutePattern)) {
			str = DateUtils.padTwoDigits(mm);
		}
		return str;
	}
	
	public String formatTimeWithAmPm (Date time, boolean addSeconds, boolean addAmPm) {
		return formatTimeDetailed(time, addSeconds, addAmPm, false);
	}
	
	public String formatTimeDetailed (Date time, boolean addSeconds, boolean addAmPm, boolean closingTime) {
		int ss = 0;
		
		String str = formatHourValue(time, closingTime) + separator;
		// Only "m" and "mm" minute patterns are supported; any other yields null.
		if(minutePattern.equals("m") || minutePattern.equals("mm")) {
			str += formatMinute(time, closingTime);
		}
		else {
			return null;
		}
		if(addSeconds && ("s".equals(secondPattern) || "ss".equals(secondPattern))) {
			str += separator;
			
			// Seconds come straight from the raw millis; since Date.getTimezoneOffset() is in
			// whole minutes, the zone does not change them.
			ss = (int) (time.getTime() / 1000) % 60;
			if(closingTime) {
				ss = 60 - 2;
			}
			
			if("ss".equals(secondPattern)) {
				str += DateUtils.padTwoDigits(ss);
			}
			else {
				str += ss;
			}
		}
		
		if(addAmPm) {
			String ampm = formatAmPmField(time, closingTime);
			if(ampm != null) {
				str += " " + ampm;
			}
		}
		
		return str;
	}

	public String formatAmPm (Date time) {
		return formatAmPmField(time, false);
	}
	
	/**
	 * Yields "am" for local hours before 12, and an empty string otherwise or in 24-hour mode;
	 * closingTime always yields "am".
	 */
	public String formatAmPmField (Date time, boolean closingTime) {
		String s = "";
		
		if(!is24Hour()) {
			s = ((time.getTime() - time.getTimezoneOffset() * 60 * 1000) / (1000 * 60 * 60) % 24) < 12 ? "am" : "";
			if(closingTime) {
				s = "am";
			}
		}
		
		return s;
	}
	
	public boolean is24Hour() {
		return "H".equals(hourPattern) || "HH".equals(hourPattern);
	}
	
	public static TimeFormat parse(String str) {
		return parseFast(str);
	}
	
	/**
	 * Null input is logged and returns the default "HH:mm:ss" format, which is 24-hour. The first
	 * 'h' or 'H' must appear within the first six characters, or null is returned; one or two of
	 * them form hourPattern with their case kept, since case decides 24-hour mode. The next
	 * character becomes the separator, and minutes must follow it. Seconds are read only if the
	 * same separator comes next; otherwise secondPattern keeps "ss". So "h:mm:ss" gives "h", ":",
	 * "mm", "ss".
	 */
	private static TimeFormat parseFast(String str) {
		TimeFormat format = new TimeFormat();
		if(str == null) {
			Log2.logError("TimeFormat.parseFast(), string missing");
			return format;
		}
		
		// the hour field is looked for among the first characters
		int index = 0;
		int maxIdx = 5;
		char ch = str.charAt(index);
		while(index < maxIdx) {
			if(Character.toLowerCase(ch) == 'h') {
				break;
			}
			ch = str.charAt(++index);
		}
		if(Character.toLowerCase(ch) != 'h') return null;
		String s = Character.toString(ch);
		ch = str.charAt(++index);
		if(Character.toLowerCase(ch) == 'h') {
			s += ch;
			ch = str.charAt(++index);
		}
		format.hourPattern = s;
		format.separator = Character.toString(ch);
		ch = str.charAt(++index);
		if(Character.toLowerCase(ch) != 'm') return null;
		s = Character.toString(ch);
		ch = str.charAt(++index);
		if(Character.toLowerCase(ch) == 'm') {
			s += ch;
		}
		format.minutePattern = s;
		index++;
		if(index == str.length()) return format;
		if(!Character.toString(str.charAt(index++)).equals(format.separator)) return format;
		ch = str.charAt(index);
		if(Character.toLowerCase(ch) != 's') return null;
		s = Character.toString(ch);
		ch = str.charAt(++index);
		if(Character.toLowerCase(ch) == 's') {
			s += ch;
		}
		format.secondPattern = s;
		
		return format;
	}

	public String format(Date time, boolean addSeconds, boolean addAmPm) {
		return formatTimeWithAmPm(time, addSeconds, addAmPm);
	}
}
