package yo.lib.skyeraser.ui.highlight;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

/**
 * Draws attention to a view by pulsing its opacity until stopped. A delayed highlight starts half
 * a pulse later, so two views highlighted together pulse in turn.
 */
public class ViewHighlight {
    private static final long PULSE_MS = 600;
    private static final float MIN_ALPHA = 0.35f;

    private final View myView;
    private final boolean myIsDelayed;
    private ObjectAnimator myAnimator;

    public ViewHighlight(View view) {
        this(view, false);
    }

    public ViewHighlight(View view, boolean delayed) {
        myView = view;
        myIsDelayed = delayed;
    }

    public void start() {
        // A second start while pulsing does nothing; the running animator is kept.
        if (myAnimator != null) return;
        myAnimator = ObjectAnimator.ofFloat(myView, View.ALPHA, 1f, MIN_ALPHA);
        myAnimator.setDuration(PULSE_MS);
        // With REVERSE and INFINITE repeats, alpha goes from 1 down to 0.35 in 600 ms, then back
        // up in 600 ms, and so on until stop.
        myAnimator.setRepeatMode(ValueAnimator.REVERSE);
        myAnimator.setRepeatCount(ValueAnimator.INFINITE);
        if (myIsDelayed) {
            // One leg of delay is half a full 1200 ms cycle, so this view is at full opacity when
            // an undelayed one is faintest.
            myAnimator.setStartDelay(PULSE_MS);
        }
        myAnimator.start();
    }

    /**
     * The view gets its full opacity back.
     */
    public void stop() {
        if (myAnimator == null) return;
        // Cancelling leaves alpha wherever the pulse was, hence the reset below.
        myAnimator.cancel();
        myAnimator = null;
        myView.setAlpha(1f);
    }
}
