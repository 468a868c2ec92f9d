/*
 * Shows a one-time welcome dialog for the egg hunt effect once the timed launch fires, and ends
 * the guide when that dialog closes. Launch sends an analytics event, then marks the welcome as
 * seen in the stage's egg hunt model and saves it before the dialog appears. Because of that, the
 * guide is not offered again even if the dialog is closed at once. The dismiss listener is the
 * single exit: OK, a tap on the preview image and back all end in a dismiss, which runs the
 * runnable passed in.
 */
package yo.app.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import androidx.annotation.MainThread;
import androidx.core.content.res.ResourcesCompat;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.host.model.provider.EggHuntSettings;
import yo.lib.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends TimedGuide {
	
	public EggHuntGuide(GuideManager guideManager) {
		super(guideManager);
	}
	
	@Override
	@MainThread
	protected void onLaunch() {
		// Ends the guide when the dialog closes in any way, through OK, a tap on the image or
		// back, unless a cancel or dispose has ended it already.
		this.showEggHuntWelcome(new Runnable() {
			public void run() {
				if (EggHuntGuide.this.running) EggHuntGuide.this.finish();
			}
		});
	}

	public void showEggHuntWelcome(final Runnable onFinish) {
		Host.getInstance().getFirebaseTracker().send(new HitBuilders.EventBuilder()
	        .setCategory("eggHunt")
	        .setAction("welcome")
	        .build());
		
		App app = this.manager.getActivity().getAppController();

		EggHuntModel model = app.getView().ui.stage.getModel().eggHuntModel;
		// Set before the dialog is built, so the welcomeSeen check in GuideManager.startNextGuide
		// skips this guide from now on, however the dialog ends.
		model.welcomeSeen = true;
		EggHuntSettings.save(model);
		
		String title = RsLocale.translate("Easter egg hunt");
		String message = RsLocale.format("Try to find {0} eggs we have hidden in YoWindow", "10");

		View v = LayoutInflater.from(this.manager.getActivity().getHostActivity()).inflate(R.layout.new_feature_dialog_layout, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(app.getDialogContext());
		
		builder.setView(v)
			.setTitle(title)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			
		final Dialog myDialog = builder.create();
		
		ImageView imageView = (ImageView)v.findViewById(R.id.image);
		imageView.setImageDrawable(ResourcesCompat.getDrawable(this.manager.getActivity().getResources(), R.drawable.easter_egg_preview_640, null));
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				myDialog.dismiss();
			}
		});
		
		// Touches outside do not close it, but back still does because the dialog is cancelable,
		// and a cancel also reaches the dismiss listener.
		myDialog.setCanceledOnTouchOutside(false);
		myDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if (onFinish != null) onFinish.run();
			}
		});
		
		myDialog.show();
	}

}
