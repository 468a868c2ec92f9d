/*
 * Builds localized labels for sunrise, sunset and day length from the model's day rise and set
 * times, and falls back to a lowercased "Absent" when a time is missing.
 */
package yo.lib.model.location.moment;

import java.util.Date;
import java.util.Locale;

import rs.lib.AndroidHost;
import rs.lib.locale.RsLocale;
import rs.lib.time.DateUtils;

public class MomentModelUtil {
	public static String formatSunrise(MomentModel mm)
	{
		Date d;
		d = mm.day.getSunRiseSetTime().getRiseTime();
		String text = d != null ? AndroidHost.getInstance().getTimeFormat().format(d, false, true) : RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
		
		return RsLocale.translate("Sunrise")+" " + text;
	}

	public static String formatSunset(MomentModel mm)
	{
		Date d;
		d = mm.day.getSunRiseSetTime().getSetTime();
		String text = d != null ? AndroidHost.getInstance().getTimeFormat().format(d, false, true) : RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
		return RsLocale.translate("Sunset")+" " + text;
	}

	public static String formatDayLength(MomentModel mm)
	{
		String r, text = RsLocale.translate("Day Length");
		Date rise, set;
		rise = mm.day.getSunRiseSetTime().getRiseTime();
		set = mm.day.getSunRiseSetTime().getSetTime();
		
		if (rise != null && set != null)
		{
			// minutes since midnight
			float riseHours = rise.getHours() * 60 + rise.getMinutes();
			// getHours() and getMinutes() read the Date in the JVM default time zone.
			float setHours = set.getHours() * 60 + set.getMinutes();
				
			// Adding a full day before the modulo keeps the result in 0..1439 minutes when sunset
			// falls after midnight. Rise 22:30 (1350) and set 04:15 (255) give (255 + 1440 - 1350)
			// % 1440 = 345 minutes, or 5.75 hours. Rise 06:00 and set 18:30 give 2190 % 1440 =
			// 750, or 12.5 hours.
			float setHoursAfterRise = setHours + 24 * 60 - riseHours;
			setHoursAfterRise = setHoursAfterRise%(24*60);
				
			r = DateUtils.formatDuration(setHoursAfterRise/60f);
		}
		else
		{
			r = RsLocale.translate("Absent").toLowerCase(Locale.getDefault());
		}
		return text+ " " + r;
	}
}
