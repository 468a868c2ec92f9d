package yo.lib.skyeraser.ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewAnimationUtils;

import rs.lib.event.EventDispatcher;

/**
 * Shows or hides a view with a circle that grows from, or shrinks to, its top right corner.
 */
public class RevealAnimation {
    private static final long DURATION_MS = 300;

    private View view;

    public EventDispatcher startSignal = new EventDispatcher();
    public EventDispatcher finishSignal = new EventDispatcher();

    public RevealAnimation(View view) {
        this.view = view;
    }

    /**
     * Makes the view visible and reveals the target, a view inside it.
     */
    public void show(View target) {
        // The view is made visible first, so the target shows while the circle grows.
        view.setVisibility(View.VISIBLE);
        int width = target.getWidth();
        int height = target.getHeight();
        // The diagonal is the farthest any point lies from the top right corner, so the full
        // circle covers the whole target.
        float radius = (float) Math.hypot(width, height);
        start(ViewAnimationUtils.createCircularReveal(target, width, 0, 0, radius));
    }

    /**
     * Shrinks the view away; the view's visibility is left to the finishSignal's listener.
     */
    public void hide() {
        int width = view.getWidth();
        int height = view.getHeight();
        float radius = (float) Math.hypot(width, height);
        // The circle shrinks from the diagonal to 0. The view is still visible after the end, so
        // the finishSignal's listener has to hide it.
        start(ViewAnimationUtils.createCircularReveal(view, width, 0, radius, 0));
    }

    private void start(Animator animator) {
        animator.setDuration(DURATION_MS);
        // Each animator gets its own listener, so the signals fire once for every show or hide.
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                startSignal.dispatch(null);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                finishSignal.dispatch(null);
            }
        });
        animator.start();
    }
}
