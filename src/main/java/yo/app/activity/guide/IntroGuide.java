package yo.app.activity.guide;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import rs.lib.AndroidHost;
import rs.lib.locale.RsLocale;

import yo.host.model.provider.EditionHelper;

/**
 * The introduction of the main screen, once: after 5 s without touches, a dialog tells how time and
 * place are changed; it ends when the dialog closes. After the first location search it waits
 * until the search panel is closed.
 */
public class IntroGuide extends TimedGuide {
	public boolean afterLocationSearch = false;
	private AlertDialog myDialog;

	private Runnable relaunch = new Runnable() {
		@Override
		public void run() {
			// Only while the guide still runs; a finished guide does not relaunch.
			if (running) onLaunch();
		}
	};

	public IntroGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void onLaunch() {
		// While the search panel is open the dialog waits, and this is checked again each second.
		if (afterLocationSearch && getActivity().isLocationSearchOpen()) {
			AndroidHost.geti().mainThreadController.postDelayed(relaunch, 1000);
			return;
		}
		// Marked seen as the dialog shows, not when it closes.
		EditionHelper.setIntroGuideSeen(true);
		myDialog = new AlertDialog.Builder(getAppState().getDialogContext())
			.setTitle(RsLocale.translate("Welcome"))
			.setMessage(RsLocale.translate("Swipe the screen left or right to see the weather at another time. Tap the location at the top to choose another place."))
			.setPositiveButton(RsLocale.translate("OK"), null)
			.create();
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// Cleared so that onFinish does not dismiss the dialog again.
				myDialog = null;
				if (running) finish();
			}
		});
		myDialog.show();
	}

	@Override
	protected void onFinish() {
		super.onFinish();
		if (myDialog == null) return;
		// Cleared before dismiss(), which calls the dismiss listener.
		AlertDialog dialog = myDialog;
		myDialog = null;
		dialog.dismiss();
	}
}
