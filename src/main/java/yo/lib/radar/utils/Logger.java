/*
 * Forwards printf-style messages to android.util.Log only while the static sIsEnabled switch is
 * true; it starts false, so every call does nothing until it is set.
 */
package yo.lib.radar.utils;

import android.util.Log;

import java.util.Locale;

public class Logger
{
	public static boolean sIsEnabled = false;

	public static void v(String tag, String format, Object... args)
	{
		if(!sIsEnabled)
		{
			return;
		}

		// Locale.US fixes number formatting whatever the device locale, e.g. %f of 1.5 gives
		// 1.500000 with a dot.
		Log.v(tag, String.format(Locale.US, format, args));
	}

	public static void e(String tag, String format, Object... args)
	{
		if(!sIsEnabled)
		{
			return;
		}

		Log.e(tag, String.format(Locale.US, format, args));
	}

	public static void e(String tag, String format, Throwable t, Object... args)
	{
		if(!sIsEnabled)
		{
			return;
		}

		Log.e(tag, String.format(Locale.US, format, args), t);
	}

	public static void debug(String tag, String format, Object... args)
	{
		v(tag, format, args);
	}

	public static void error(String tag, String format, Object... args)
	{
		e(tag, format, args);
	}
}
