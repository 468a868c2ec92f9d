/*
 * Shows a rating prompt whose form depends on the static fiveStar flag: when false, a rate button
 * opens the store listing; when true, a star bar sends high ratings to the store and low ones to a
 * bug report. Both paths send a vote event. Showing the dialog marks the rate offer seen, and the
 * star path marks it again before hiding. The host fragment supplies the store, bug-report and
 * activity actions.
 */
package yo.host.ui;

import android.content.DialogInterface;
import androidx.appcompat.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.app.activity.MainActivity;
import yo.app.activity.MainFragment;
import yo.host.Host;
import yo.host.model.provider.EditionHelper;
import yo.host.model.provider.OfferSettings;

public class RateDialog implements DialogInterface.OnClickListener {
    /**
     * Static, so every instance shares it; showDialog reads it each time, so it must be set before
     * the call.
     */
    public static boolean fiveStar;
    private final MainFragment activity;
    private androidx.appcompat.app.AlertDialog dialog;
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            EditionHelper.onRateAccepted();
            activity.openStoreListing();
            sendVoteEvent(true);
        }
    };
    /**
     * The cutoff is inclusive: 4 or more goes to the store, while 3.5 sends a bug report.
     */
    private int ratingThreshold = 4;

    public RateDialog(MainFragment hostActivity) {
        activity = hostActivity;
    }

    public void showDialog(boolean wantReview) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getHostActivity());
        LayoutInflater inflater = LayoutInflater.from(getHostActivity());
        View view = inflater.inflate(R.layout.five_star_dialog_layout, null);
        Button rateB = (Button) view.findViewById(R.id.rate_button);
        if (!fiveStar) {
            rateB.setText(RsLocale.translate("Rate YoWindow"));
            rateB.setOnClickListener(rateClickListener);
        }
        else {
            rateB.setVisibility(View.GONE);
        }
        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
        // The listener uses dialog, which is assigned below before the dialog is shown, so it is
        // set by the time the user can rate.
        if (fiveStar) {
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    sendVoteEvent(true);
                    if (rating >= ratingThreshold) {
                        EditionHelper.onRateAccepted();
                        activity.openStoreListing();
                    }
                    else {
                        activity.sendBugReport();
                    }

                    OfferSettings.setRateOfferSeen(true);
                    dialog.hide();
                }
            });
            ratingBar.setVisibility(View.VISIBLE);
        }
        else {
            ratingBar.setVisibility(View.GONE);
        }
        String thanks = RsLocale.translate("Thank you!") + " :-)";
        ((TextView) view.findViewById(R.id.text_thanks)).setText(thanks);
        builder.setView(view);
        dialog = builder.create();
        dialog.show();
        // Marked seen when shown, so closing the dialog without rating still counts as seen.
        OfferSettings.setRateOfferSeen(true);
    }

    public void release() {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        this.dialog.hide();
    }

    /**
     * Both rate paths pass true, so the label sent is "yes".
     */
    private void sendVoteEvent(boolean tap) {
        Host.getInstance().getFirebaseTracker().send(new HitBuilders.EventBuilder()
                .setCategory("action")
                .setAction("voteOffer")
                .setLabel(tap ? "yes" : "no")
                .build());
    }

    private MainActivity getHostActivity() {
        return activity.getHostActivity();
    }
}
