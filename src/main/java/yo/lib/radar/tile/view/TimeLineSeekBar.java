/*
 * Stacks a labelled seek bar over a row of clickable timeline captions spread evenly along the
 * same axis. Seek events from the inner SeekBarWithLabel are relayed to one
 * TimeProgressChangeListener. Tapping a caption, or passing a touch event to changeProgress, maps
 * an x position to the nearest progress with getNearestProgress and reports it as a user change.
 * setLabels is the entry point for content: it adjusts the inner bar's margins for every label
 * first. The caption row is then built in a posted runnable that reads the axis geometry, and
 * finally the progress labels are stored.
 */
package yo.lib.radar.tile.view;

import android.annotation.TargetApi;
import android.content.Context;
import androidx.core.view.ViewCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import yo.lib.R;
import yo.lib.radar.utils.Constants;
import yo.lib.radar.utils.LayoutUtils;
import yo.lib.radar.utils.Logger;

public class TimeLineSeekBar extends LinearLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

    public static final String LOG_TAG = Constants.LOG_TAG + "::TimeLineSeekBar";
    private static final int DEFAULT_TIME_LINE_SIZE = 5;

    public interface TimeProgressChangeListener {
        void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser);
        /**
         * Method name is spelled as it stands; implementers must override onStartTackingTouch.
         */
        void onStartTackingTouch(SeekBar seekBar);
        void onStopTrackingTouch(SeekBar seekBar);
    }

    private SeekBarWithLabel mySeekBar;
    private ViewGroup myTimeLine;
    private List<String> myLabels;
    private TimeProgressChangeListener myProgressChangeListener;

    public TimeLineSeekBar(Context context) {
        super(context);
        init(context);
    }

    public TimeLineSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    @TargetApi(11)
    public TimeLineSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SeekBarWithLabel getSeekBar() {
        return mySeekBar;
    }

    private void init(Context context) {
        setOrientation(VERTICAL);

        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.view_time_line_seekbar, this, true);

        // assign views
        mySeekBar = (SeekBarWithLabel) findViewById(R.id.seek_bar);
        // Becomes the inner view's external listener, so progress callbacks arrive here already
        // posted by SeekBarWithLabel.
        mySeekBar.setOnSeekBarChangeListener(this);
        myTimeLine = (ViewGroup) findViewById(R.id.time_line);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        Logger.v(LOG_TAG, "onProgressChanged: progress=%d, fromUser=%b", progress, fromUser);
        if (myProgressChangeListener != null) {
            myProgressChangeListener.onProgressChanged(seekBar, progress, fromUser);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStartTrackingTouch: progress=%d", seekBar.getProgress());
        if (myProgressChangeListener != null) {
            myProgressChangeListener.onStartTackingTouch(seekBar);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        Logger.v(LOG_TAG, "onStopTrackingTouch: progress=%d", seekBar.getProgress());
        if (myProgressChangeListener != null) {
            myProgressChangeListener.onStopTrackingTouch(seekBar);
        }
    }

    /**
     * Processes start of seek bar tracking
     */
    public void onStartTrackingTouch() {
        mySeekBar.onStartTrackingTouch();
    }

    /**
     * Processes stop of seek bar tracking
     */
    public void onStopTrackingTouch() {
        mySeekBar.onStopTrackingTouch();
    }

    private void setTimeLine(List<String> labels) {
        myLabels = labels;
        // Building is deferred through post, so the axis start and width are read on a later
        // main-thread pass rather than during this call.
        post(new Runnable() {
            @Override
            public void run() {
                initTimeLine();
            }
        });
    }

    private void initTimeLine() {
        myTimeLine.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        int start = mySeekBar.getAxisStart();
        int width = mySeekBar.getAxisWidth();
        // For example, a 268 px axis with five captions gives a step of 67, placing them at 0, 67,
        // 134 and 201. The last one goes exactly at width so integer division does not leave it
        // short.
        int step = width / (myLabels.size() - 1);
        for (int i = 0; i < myLabels.size(); i++) {
            String caption = myLabels.get(i);
            TextView itemView = (TextView) inflater.inflate(R.layout.view_time_line_item, this, false);
            itemView.setText(caption);
            itemView.measure(0, 0);
            int labelWidth = itemView.getMeasuredWidth() / 2;
            // The tag holds the caption's index; onClick reads it only for logging.
            itemView.setTag(i);
            itemView.setOnClickListener(this);
            ViewCompat.setTranslationX(itemView, i == 0 ?
                    LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, -labelWidth) :
                    i == myLabels.size() - 1 ?
                            LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, width, -labelWidth) :
                            LayoutUtils.performRtlDependantAddition(LayoutUtils.isRtl(this), start, i * step, -labelWidth));
            myTimeLine.addView(itemView);
        }
    }

    public void setProgress(final int progress) {
        // Posted to the inner view so the progress is applied on a later pass, which gives the
        // axis a chance to be measured first.
        mySeekBar.post(new Runnable() {
            @Override
            public void run() {
                mySeekBar.setProgress(progress);
            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view instanceof TextView) {
            Integer position = (Integer) view.getTag();
            // The caption's horizontal centre in this view is used as the distance passed to
            // getNearestProgress.
            int x = (int) ViewCompat.getX(view) + view.getWidth() / 2;

            int progress = mySeekBar.getNearestProgress(x);

            Logger.v(LOG_TAG, "onClick: picked progress %d for timeline position %d", progress, position);
            mySeekBar.setProgress(progress);

            if (myProgressChangeListener != null) {
                // A tap is a complete gesture, so the listener gets a user change followed at once
                // by the stop event.
                myProgressChangeListener.onProgressChanged(mySeekBar.getSeekBar(), progress, true);
                myProgressChangeListener.onStopTrackingTouch(mySeekBar.getSeekBar());
            }
        }
    }

    public void changeProgress(MotionEvent event) {
        int[] position = new int[]{0, 0};
        // Both the bar location and getRawX are screen coordinates, so their difference is a
        // position relative to the bar.
        mySeekBar.getSeekBar().getLocationOnScreen(position);

        int padding = mySeekBar.getSeekBar().getPaddingLeft();
        int relativeX;
        // Touches left of the axis clamp to its start in LTR or to its far end in RTL. For
        // example, with the bar at x 100, 16 px padding and a 268 px axis, raw x 90 gives 0 in
        // LTR.
        if (event.getRawX() <= position[0] + padding) {
            if (LayoutUtils.isRtl(this)) {
                relativeX = mySeekBar.getAxisWidth();
            } else {
                relativeX = 0;
            }
        } else if (event.getRawX() >= position[0] + mySeekBar.getAxisWidth()) {
            if (!LayoutUtils.isRtl(this)) {
                relativeX = mySeekBar.getAxisWidth();
            } else {
                relativeX = 0;
            }
        } else {
            if (LayoutUtils.isRtl(this)) {
                // In RTL the distance is measured from the bar's right edge; the result is
                // negative, and the absolute value below makes it a distance.
                position[0] += mySeekBar.getSeekBar().getWidth();
            }
            relativeX = Math.round(event.getRawX()) - position[0];
        }

        int progress = mySeekBar.getNearestProgress(Math.abs(relativeX));

        Logger.v(LOG_TAG, "changeProgress: picked progress %d for relativeX %d", progress, relativeX);
        mySeekBar.setProgress(progress);

        if (myProgressChangeListener != null) {
            myProgressChangeListener.onProgressChanged(mySeekBar.getSeekBar(), progress, true);
        }
    }

    public void setMax(int max) {
        mySeekBar.setMax(max);
    }

    public void setProgressChangeListener(TimeProgressChangeListener listener) {
        myProgressChangeListener = listener;
    }

    public void setLabels(List<String> timeLine, List<String> progressLabels) {
        // Margins are sized from captions and progress labels together, so the widest of either
        // set fits at the ends.
        List<String> allLabels = new ArrayList<>(timeLine.size() + progressLabels.size());
        allLabels.addAll(timeLine);
        allLabels.addAll(progressLabels);
        // Must run before the posted timeline build, which reads getAxisStart and so depends on
        // the margins set here.
        mySeekBar.adjustedPaddings(allLabels);
        setTimeLine(timeLine);
        mySeekBar.setProgressLabels(progressLabels);

    }
}
