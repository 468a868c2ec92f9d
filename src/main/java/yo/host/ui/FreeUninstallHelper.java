/*
 * Shows a non-cancelable dialog, only when both editions are installed, whose single button starts
 * the system uninstall of the free edition's package and then finishes the calling activity.
 */
package yo.host.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import rs.lib.locale.RsLocale;

import yo.host.model.provider.EditionHelper;

public class FreeUninstallHelper {

	public static void showUninstallPrompt (final Activity activity) {
		// Returns without any dialog when only one edition is present.
		if (!EditionHelper.hasBothEditionsInstalled()) return;
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		String title = RsLocale.translate("Uninstall \"YoWindow Free\"");
		builder.setMessage(RsLocale.translate("You have both Full and Free editions of YoWindow installed.") + "\n" + RsLocale.translate("Please, uninstall YoWindow Free, to avoid the confusion."))
				.setCancelable(false)
				.setTitle(title)
				.setPositiveButton(RsLocale.translate("Uninstall \"YoWindow Free\""), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						// ACTION_DELETE with a package: URI asks the system to uninstall that
						// package; finish runs at once, without waiting for the result.
						Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", "yo.app.free", null));
						activity.startActivity(intent);
						activity.finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
