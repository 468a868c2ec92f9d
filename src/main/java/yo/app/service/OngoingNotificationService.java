/*
 * Its lifetime bounds one OngoingNotificationController, made and started in onCreate, stopped and
 * dropped in onDestroy; start commands carry nothing, and binding returns no binder.
 */
package yo.app.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import rs.lib.Log2;

import yo.host.notification.OngoingNotificationController;

/**
 * The foreground service that shows the ongoing weather notification while it runs.
 */
public class OngoingNotificationService extends Service {
	private OngoingNotificationController myController;

	@Override
	public void onCreate() {
		super.onCreate();
		Log2.log("OngoingNotificationService.onCreate()");
		myController = new OngoingNotificationController(this);
		myController.start();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY has the system recreate the service after killing it, so onCreate starts a
		// fresh controller; the intent, which may then be null, is never read.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		Log2.log("OngoingNotificationService.onDestroy()");
		myController.stop();
		myController = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
