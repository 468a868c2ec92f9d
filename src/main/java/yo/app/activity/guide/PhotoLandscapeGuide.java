/*
 * Offers the free edition a way to add a photo landscape. On the timed launch it logs analytics,
 * turns the photo offer's launch count off, then shows a welcome dialog. Add or an image tap
 * starts a hint on the top bar's landscape button. Completing the hint opens the landscape
 * organizer with gallery and camera button discovery flagged, then finishes the guide. Cancelling
 * the dialog or dismissing the hint counts as a skip, which reschedules the offer with a doubling
 * launch delta when the remind checkbox is checked.
 */
package yo.app.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import androidx.annotation.MainThread;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.AndroidHost;
import rs.lib.Log2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.R;
import yo.app.activity.MainFragment;
import yo.app.view.controls.GuideButtonView;
import yo.app.view.controls.GuideController;
import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.OfferSettings;

public class PhotoLandscapeGuide extends TimedGuide {
	private EventListener hintFinishListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// Fires when the button hint ends; a dismissed result means the hint closed without
			// being tapped, which counts as a skip.
			GuideController.ButtonGuideEvent e = (GuideController.ButtonGuideEvent)event;
			e.controller.finished.remove(this);
			final boolean dismissed = e.result == GuideController.RESULT_DISMISSED;
			AndroidHost.getInstance().mainThread.post(new Runnable() {
				@Override
				public void run() {
					if (disposed) return;
					if (dismissed) onGuideSkipped();
				}
			});
			
		}
	};
	/**
	 * 0 before the hint, 1 while the hint is set up, 2 once the organizer has been opened;
	 * onRemindChoice sets it back to 0.
	 */
	private int stage = 0;
	/**
	 * Copied from the Remind Me Later checkbox on cancel, dismiss and image tap; read by
	 * onGuideSkipped and onRemindChoice.
	 */
	private boolean remindMe = false;
	
	
	public PhotoLandscapeGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	@MainThread
	protected void onLaunch() {
		Bundle params = new Bundle();
		AndroidHost.getInstance().firebaseAnalytics.logEvent("photo_landscape_guide_launch", params);
		
		Tracker ft = Host.getInstance().getFirebaseTracker();
		ft.send(new HitBuilders.EventBuilder()
	        .setCategory("sky_eraser")
	        .setAction("guide_launch")
	        .build());
		
		// -1 keeps GuideManager from offering this again on later launches; only a skip with
		// remind checked stores a new count.
		OfferSettings.setOfferLaunchCount(OfferSettings.photoLandscapeKey, -1);
		showWelcomeDialog();
	}
	
	private void showWelcomeDialog() {
		Tracker ft = Host.getInstance().getFirebaseTracker();
		ft.send(new HitBuilders.EventBuilder()
            .setCategory("sky_eraser")
            .setAction("welcome")
            .build());
		
		ft.send(new HitBuilders.EventBuilder()
            .setCategory("offers")
            .setAction("createPhotoLandscape")
            .build());
		
		View v = LayoutInflater.from(getMainActivity()).inflate(R.layout.create_photo_landscape_dialog_layout, null);
		final CheckBox checkBox = (CheckBox)v.findViewById(R.id.alert_checkbox);
		checkBox.setVisibility(View.VISIBLE);
		checkBox.setChecked(true);
		checkBox.setText(RsLocale.translate("Remind Me Later"));
		
		String title = RsLocale.translate("Add your photo to YoWindow");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(getAppState().getDialogContext());
		builder.setView(v)
			.setTitle(title)
			.setCancelable(true);
			
		final Dialog myDialog = builder.create();
		
		final Button addButton = (Button)v.findViewById(R.id.add_button);
		addButton.setText(RsLocale.translate("Add"));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onAddPhotoClicked();
				myDialog.dismiss();
			}
		});
		
		ImageView imageView = (ImageView)v.findViewById(R.id.image);
		imageView.setImageDrawable(ResourcesCompat.getDrawable(getMainActivity().getResources(), R.drawable.paris_welcome_640, null));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				remindMe = checkBox.isChecked();
				onAddPhotoClicked();
				myDialog.dismiss();
			}
		});
		
		// A touch outside cancels, and the cancel listener treats that as a skip. Add and the
		// image only dismiss, which copies the checkbox but does not skip.
		myDialog.setCanceledOnTouchOutside(true);
		myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				remindMe = checkBox.isChecked();
				onGuideSkipped();				
			}
		});
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				remindMe = checkBox.isChecked();
			}
		});
		
		myDialog.show();
	}
	
	private void onAddPhotoClicked() {
		startButtonDiscovery();
	}

	public void startButtonDiscovery() {
		this.stage = 1;
		
		Bundle bundle = new Bundle();
		AndroidHost.getInstance().firebaseAnalytics.logEvent("photo_landscape_button_discovery", bundle);
		
		final MainFragment f = this.manager.getActivity();
		final App app = f.getAppController();
		// The hint is created and shown on the app's thread; a destroy request before the post
		// runs drops it.
		app.thread.post(new Runnable() {
			public void run() {
				if (isDestroyRequested()) return;
				GuideButtonView v = app.getView().ui.getTopBar().getLandscapeButton();
				GuideController guide = new GuideController(v);
				guide.setMessage(RsLocale.translate("Tap \"Landscape\" button to open landscapes drawer"));
				guide.state = GuideController.STATE_SHOWING;
				guide.onComplete = new Runnable() {
					public void run() {
						// The organizer opening is posted first and finishLater second, both to
						// the main thread, so the guide finishes from a later post than the one
						// that opens the organizer.
						AndroidHost.getInstance().mainThread.post(new Runnable() {
							@Override
							public void run() {
								if (isDestroyRequested()) return;
								Bundle args = new Bundle();
								args.putBoolean("extra_gallery_and_camera_buttons_discovery", true);
								f.openLandscapeOrganizer(args);
								PhotoLandscapeGuide.this.stage = 2;
							}
							
						});
						finishLater();
					}
				};
				guide.finished.add(PhotoLandscapeGuide.this.hintFinishListener);
				guide.show();
			}
		});
	}

	
	public void onRemindChoice(boolean add) {
		stage = 0;
		// Only remind checked together with add false counts as a skip and reschedules; every
		// other combination just finishes.
		if (remindMe && !add) {
			onGuideSkipped();
			return;
		}

		finish();
		return;
	}
	
	private void onGuideSkipped() {
		Log2.log("skipped, remindMe=" + remindMe);
		if (EditionHelper.isFullVersion()) return;
		// if user want to see this offer again
		if (remindMe) {
			// Example: at launch 20 with delta 5, it stores delta 10 and next count 25. A skip at
			// launch 25 then stores delta 20 and next count 35.
			long currentCount = EditionHelper.getLaunchCount();
			long delta = OfferSettings.getOfferLaunchDelta(OfferSettings.photoLandscapeKey);
			
			// double the delta time.
			OfferSettings.setOfferLaunchDelta(OfferSettings.photoLandscapeKey, 2 * delta);
	
			// set the time the offer is shown next time.
			OfferSettings.setOfferLaunchCount(OfferSettings.photoLandscapeKey, currentCount + delta);
		}
		finish();
		return;
	}
}
