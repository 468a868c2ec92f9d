/*
 * Combines a SeekBar with a floating badge that shows the current value's label centred over the
 * thumb. The view inflates its own layout and tints the thumb. It then listens to its inner
 * SeekBar, rebuilds the badge on every progress change and forwards each event to one external
 * listener. The badge text comes from a caller-supplied string, a list of progress labels or the
 * bare number. The axis geometry helpers (start, width, nearest progress, screen position) let an
 * enclosing view line other content up with the thumb positions. adjustedPaddings sets the bar's
 * margins so the widest label still fits at either end.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.MarginLayoutParamsCompat;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

public class SeekBarWithLabel extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

    public static final String LOG_TAG = Constants.LOG_TAG + "::SeekBarWithLabel";

    private TextView myLabel;
    private SeekBar mySeekBar;
    /**
     * Cleared while the user drags, so newly built badges are created invisible.
     */
    private boolean myIsLabelVisible = true;
    /**
     * Single external listener; setting another replaces it, and null disables forwarding.
     */
    private OnSeekBarChangeListener myExtSeekBarChangeListener;
    private ViewGroup myBadgeSection;
    private String myLabelText;
    private List<String> myProgressLabels;
    /**
     * True only for the duration of setProgress(String, int), so the synchronous onProgressChanged
     * keeps the caller's label instead of deriving one.
     */
    private boolean myIsLabelSupplied;

    public SeekBarWithLabel(Context context) {
        super(context);
        init(context);
    }

    public SeekBarWithLabel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(11)
    public SeekBarWithLabel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBar getSeekBar() {
        return mySeekBar;
    }

    /**
     * The layout must contain tv_progress, bar and badge_section; myLabel is later replaced by
     * each badge that updateProgress builds.
     */
    private void init(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_seekbar_with_label, this, true);

        // assign views
        myLabel = (TextView) findViewById(R.id.tv_progress);
        mySeekBar = (SeekBar) findViewById(R.id.bar);
        mySeekBar.setOnSeekBarChangeListener(this);
        myBadgeSection = (ViewGroup) findViewById(R.id.badge_section);
        // The thumb drawable is wrapped so the tint applies to this copy rather than the shared
        // resource state.
        Drawable wrapDrawable = DrawableCompat.wrap(ContextCompat.getDrawable(getContext(), R.drawable.ic_radar_thumb_circle));
        DrawableCompat.setTint(wrapDrawable, ContextCompat.getColor(getContext(), R.color.radar_progress_color));
        mySeekBar.setThumb(wrapDrawable);
    }


    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        // Before layout the widths are zero, so positioning would put the badge at the wrong
        // place; such changes are dropped until a later change arrives after layout.
        if(mySeekBar.getWidth() == 0 || myLabel != null && myLabel.getWidth() == 0) {
            return;
        }

        if (!myIsLabelSupplied) {
            myLabelText = getLabelForProgress(progress);
        }

        updateProgress(progress);
        // The external listener is notified on a later message-loop pass, after the badge for this
        // progress is already in place.
        post(new Runnable() {
            @Override
            public void run() {
                if (myExtSeekBarChangeListener != null) {
                    myExtSeekBarChangeListener.onProgressChanged(seekBar, progress, fromUser);
                }
            }
        });
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The current badge stays as it is; only badges built afterwards by updateProgress come
        // out invisible.
        myIsLabelVisible = false;
        if (myExtSeekBarChangeListener != null) {
            myExtSeekBarChangeListener.onStartTrackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Restores visibility directly on the latest badge, because no progress change may follow
        // the release.
        myIsLabelVisible = true;

        if (myLabel != null) {
            myLabel.setVisibility(myIsLabelVisible ? VISIBLE : INVISIBLE);
        }

        if (myExtSeekBarChangeListener != null) {
            myExtSeekBarChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Returns main seekBar width in pixels, excluding its paddings
     */
    public int getAxisWidth() {
        // For example, a 300 px bar with 16 px padding on each side gives a 268 px axis.
        return mySeekBar.getWidth() - (ViewCompat.getPaddingStart(mySeekBar)
                + ViewCompat.getPaddingEnd(mySeekBar));
    }

    /**
     * Returns main seekBar's layout start including start padding and start margin
     */
    public int getAxisStart() {
        ViewGroup.LayoutParams params = mySeekBar.getLayoutParams();
        int result = ViewCompat.getPaddingStart(mySeekBar);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            result += MarginLayoutParamsCompat.getMarginStart(marginParams);
        }
        return result;
    }

    /**
     * Returns main seekBar's layout end including end padding and end margin
     */
    public int getAxisEnd() {
        ViewGroup.LayoutParams params = mySeekBar.getLayoutParams();
        int result = ViewCompat.getPaddingEnd(mySeekBar);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) params;
            result += MarginLayoutParamsCompat.getMarginEnd(marginParams);
        }
        return result;
    }

    /**
     * Updates the badge with label and translates it above the thumb position.
     *
     * <p>
     * The badge is shown only when 'myIsLabelVisible' is set; the flag is cleared
     * while the user is tracking the seekBar.
     * </p>
     *
     * @param prg - progress index value
     */
    private void updateProgress(int prg) {
        Logger.v(LOG_TAG, "updateProgress: prg=%d, myIsLabelVisible=%b", prg, myIsLabelVisible);
        // A fresh badge view is inflated on every call and the previous one removed, so the
        // section holds at most one child.
        myBadgeSection.removeAllViews();
        TextView label = (TextView) ( (LayoutInflater) getContext()
                .getSystemService( Context.LAYOUT_INFLATER_SERVICE ) )
                .inflate( R.layout.view_seekbar_label, this, false );

        // For example, progress 3 of max 10 gives 0.3, and on a 268 px axis the thumb offset is
        // (int)(268 * 0.3) = 80.
        float fraction = (float) prg / mySeekBar.getMax();
        int start = getAxisStart();
        int width = getAxisWidth();
        label.setText(myLabelText);
        // Measuring with a 0 (unspecified) spec yields the text's natural width; half of it is
        // subtracted so the badge is centred on the thumb.
        label.measure(0, 0);
        int labelWidth = label.getMeasuredWidth() / 2;

        // The two ends use start and start + width exactly, so no fractional rounding shifts the
        // badge at the extremes; LayoutUtils combines the terms according to layout direction.
        ViewCompat.setTranslationX(label, prg == 0 ?
                LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, -labelWidth) :
                prg == mySeekBar.getMax() ?
                        LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, width, -labelWidth) :
                        LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, (int)(width * fraction), -labelWidth));
        label.setVisibility(myIsLabelVisible ? VISIBLE : INVISIBLE);
        myBadgeSection.addView(label);
        // Kept so that onStopTrackingTouch can make this latest badge visible again.
        myLabel = label;
        invalidate();
    }

    /**
     * Processes start of seek bar tracking
     */
    public void onStartTrackingTouch() {
        onStartTrackingTouch(mySeekBar);
    }

    /**
     * Processes stop of seek bar tracking
     */
    public void onStopTrackingTouch() {
        onStopTrackingTouch(mySeekBar);
    }

    /**
     * Programmatically set progress and label
     *
     * @param prgLabel label text for the progress
     * @param prg progress value
     */
    protected void setProgress(String prgLabel, int prg) {
        myLabelText = prgLabel;
        myIsLabelSupplied = true;
        // SeekBar.setProgress calls onProgressChanged synchronously when the value changes, and
        // that call reads myIsLabelSupplied; finally guarantees the flag is reset even if the call
        // throws.
        try {
            mySeekBar.setProgress(prg);
        } finally {
            myIsLabelSupplied = false;
        }
    }

    /**
     * Sets max value to associated seek bar
     *
     * @param max max progress value
     */
    public void setMax(int max) {
        mySeekBar.setMax(max);
    }

    /**
     * Sets external listener
     *
     * @param listener listener to be notified of seek bar changes
     */
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        myExtSeekBarChangeListener = listener;
    }

    /**
     * Uses window coordinates and, in right-to-left layouts, moves the origin to the bar's right
     * edge before the direction-dependent offset is added.
     */
    public int getProgressPositionOnScreen(int progress) {
        int[] here = new int[] { 0, 0 };
        mySeekBar.getLocationInWindow(here);

        if (LayoutUtils.isRtl(this)) {
            here[0] += mySeekBar.getWidth();
        }

        float width = getAxisWidth();
        int start = getAxisStart();
        float fraction = (float) progress / mySeekBar.getMax();
        return here[0] + LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, Math.round(width * fraction));
    }

    /**
     * Returns the progress whose axis position is closest to x, scanning from 0 up to max. The
     * comparison uses absolute translations, so x is a distance from the origin. When x lies past
     * every position, max is returned.
     */
    public int getNearestProgress(float x) {
        int width = getAxisWidth();
        int start = getAxisStart();
        // prevX starts at the position of progress 0, so the first in-between step compares
        // against the start of the axis.
        float prevX = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start);
        for (int i = 0; i <= mySeekBar.getMax(); i++) {
            float fraction = (float) i / mySeekBar.getMax();
            int translation = LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, Math.round(width * fraction));
            // The first position at or beyond x ends the scan; its distance is then compared with
            // the previous position's distance.
            if (Math.abs(translation) >= x) {
                if (i == mySeekBar.getMax() || i == 0) {
                    return i;
                }
                float diff = Math.abs(translation) - x;
                float prevDiff = Math.abs(x - Math.abs(prevX));
                // Ties go to i. For example, with positions 27 and 54 and x = 40, diff is 14 and
                // prevDiff is 13, so i - 1 is returned.
                if (diff > prevDiff) {
                    return i - 1;
                }
                return i;
            }
            prevX = translation;
        }
        return mySeekBar.getMax();
    }

    public void setProgress(int progress) {
        Logger.v(LOG_TAG, "setProgress: progress=%d", progress);
        String label = getLabelForProgress(progress);
        int oldProgress = mySeekBar.getProgress();

        setProgress(label, progress);

        // When the value does not change, SeekBar does not call back, so the badge is rebuilt here
        // explicitly (for example after the labels change).
        if (oldProgress == progress) {
            updateProgress(progress);
        }
    }

    private String getLabelForProgress(int progress) {
        // A null list or an index past its end falls back to the number, so progress 7 with five
        // labels shows "7".
        return myProgressLabels != null && progress < myProgressLabels.size() ? myProgressLabels.get(progress) : Integer.toString(progress);
    }

    public void setProgressLabels(List<String> progressLabels) {
        myProgressLabels = progressLabels;
        // Only stores the list; badge text changes on the next progress update.
        invalidate();
    }

    public void adjustedPaddings(List<String> labels) {
        Logger.v(LOG_TAG, "adjustedPaddings");
        if(labels == null || labels.isEmpty()) {
            return;
        }

        TextView itemView = (TextView) ((LayoutInflater) getContext()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.view_seekbar_label, this, false);
        int maxWidth = 0;
        // One throwaway view is measured once per label to find the widest natural width.
        for (int i = 0; i < labels.size(); i++) {
            itemView.setText(labels.get(i));
            itemView.measure(0, 0);
            maxWidth = Math.max(maxWidth, itemView.getMeasuredWidth());
        }

        // Padding plus margin equals half the widest label, so a centred badge at either end fits.
        // For example, width 60 with 16 px padding gives a 14 px margin.
        int margin = maxWidth / 2;
        ViewGroup.LayoutParams layoutParams = mySeekBar.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;
            int paddingStart = ViewCompat.getPaddingStart(mySeekBar);
            int paddingEnd = ViewCompat.getPaddingEnd(mySeekBar);
            MarginLayoutParamsCompat.setMarginStart(marginParams, margin - paddingStart);
            MarginLayoutParamsCompat.setMarginEnd(marginParams, margin - paddingEnd);
            mySeekBar.setLayoutParams(marginParams);
        }
        postInvalidate();
    }
}
