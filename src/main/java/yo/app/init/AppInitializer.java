package yo.app.init;

import android.app.UiModeManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

import rs.lib.AndroidHost;
import rs.lib.AppUtils;

import yo.host.Host;

/**
 * Sets up what the app reads from the device when it starts: the display's metrics and whether it
 * is a television (AppUtils), and the system clock's changes (AndroidHost.onTimeChange).
 */
public class AppInitializer {
	private static final int[] DPI_LIMITS = {DisplayMetrics.DENSITY_LOW, DisplayMetrics.DENSITY_MEDIUM, DisplayMetrics.DENSITY_HIGH,
		DisplayMetrics.DENSITY_XHIGH, DisplayMetrics.DENSITY_XXHIGH, DisplayMetrics.DENSITY_XXXHIGH};

	public static void init(Host host) {
		DisplayMetrics metrics = host.getResources().getDisplayMetrics();
		// density and dpi both take the same densityDpi.
		AppUtils.density = metrics.densityDpi;
		AppUtils.dpi = metrics.densityDpi;
		// the bucket the density is closest to from below, e.g. 400 dpi is "xhdpi"
		int index = 0;
		// The index stays in 0..5: below the low limit it is 0, and above the highest it is 5.
		while (index < DPI_LIMITS.length - 1 && metrics.densityDpi >= DPI_LIMITS[index + 1]) {
			index++;
		}
		AppUtils.dpiIndex = index;

		UiModeManager uiModeManager = (UiModeManager)host.getSystemService(Context.UI_MODE_SERVICE);
		// A missing UI mode service counts as not a television.
		AppUtils.isTv = uiModeManager != null && uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION;

		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		// Changes of the time and of the time zone both dispatch onTimeChange, with no data.
		host.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				AndroidHost.geti().onTimeChange.dispatch(null);
			}
		}, filter);
	}
}
