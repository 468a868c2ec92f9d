package yo.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.Log2;
import yo.host.Host;

public class WidgetUpdateService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log2.log("WidgetUpdateService.onStartCommand(), startId=" + startId);
		// After a host startup error no update is run, but the service still asks to be sticky.
		// Host sets startupError on a failed start and never sets lastError, which was read here.
		if (Host.getInstance().startupError != null) {
			Log2.log("WidgetUpdateService.onStartCommand() skipped because of launchException");
			return START_STICKY;
		}
		// Every start, including a sticky restart, refreshes all widgets.
		Host.getInstance().getWidgetManager().updateAll();
		return START_STICKY;
	}
	
	@Override
	public void onDestroy() {
		Log2.log("WidgetUpdateService.onDestroy()");
	}

}
