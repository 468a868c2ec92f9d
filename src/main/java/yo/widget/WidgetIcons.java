package yo.widget;

import android.content.Context;
import android.widget.RemoteViews;

import rs.lib.AndroidHost;
import rs.lib.util.Strings;

/**
 * The widgets' weather icon sets. The icons of all sets share one index space: an icon's index is
 * its set's base plus the index WeatherIconPicker gives. A set's icons are the drawables
 * "weather_icons_&lt;set id in lower case&gt;_&lt;NN&gt;"; a null set id is "color".
 */
public class WidgetIcons {
	private static final String[] SET_IDS = {"color", "colorBright"};
	private static final int SET_SIZE = 100;

	public static int getIconBase(String iconSetId) {
		// Set i starts at i * 100, so colorBright icons are 100 to 199.
		return findSet(iconSetId) * SET_SIZE;
	}

	public static void setIcon(RemoteViews views, int viewId, String iconSetId, int index) {
		int set = findSet(iconSetId);
		// The set's base is taken off again: index 105 with "colorBright" names
		// weather_icons_colorbright_ plus Strings.pad(5).
		String name = "weather_icons_" + SET_IDS[set].toLowerCase() + "_" + Strings.pad(index - set * SET_SIZE);
		Context context = AndroidHost.geti().getContext();
		// getIdentifier() gives 0 when no drawable has that name.
		views.setImageViewResource(viewId, context.getResources().getIdentifier(name, "drawable", context.getPackageName()));
	}

	private static int findSet(String iconSetId) {
		for (int i = 0; i < SET_IDS.length; i++) {
			if (SET_IDS[i].equals(iconSetId)) return i;
		}
		// A null or unknown id falls back to set 0, "color".
		return 0;
	}
}
