package yo.app.activity.guide;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.HostModel;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.OfferSettings;

/**
 * The full version on sale (remote config "discount_percent"): after 5 s without touches, a dialog
 * tells of the discount, and Buy opens the full version's store page. The offer comes back after
 * its launch delta (GuideManager sets it at each new sale); the guide ends when the dialog closes.
 */
public class SaleOfferGuide extends TimedGuide {
	public SaleOfferGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void onLaunch() {
		long delta = OfferSettings.getOfferLaunchDelta(OfferSettings.saleKey);
		// The next offer comes delta launches from now: at launch 10 with a delta of 5, it comes
		// at launch 15.
		OfferSettings.setOfferLaunchCount(OfferSettings.saleKey, EditionHelper.getLaunchCount() + delta);
		// Read as a long, so it shows with no decimals.
		long discount = Host.geti().getRemoteConfig().getLong("discount_percent");
		AlertDialog dialog = new AlertDialog.Builder(getAppState().getDialogContext())
			.setIcon(R.mipmap.ic_launcher)
			.setTitle(RsLocale.translate("Sale"))
			.setMessage(RsLocale.format("The full version is {0}% off", Long.toString(discount)))
			.setPositiveButton(RsLocale.translate("Buy"), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The positive button also closes the dialog, which then finishes the guide.
					getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(HostModel.getFullVersionUrl())));
				}
			})
			.create();
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				// The dialog may close after the guide has already ended.
				if (running) finish();
			}
		});
		dialog.show();
	}
}
