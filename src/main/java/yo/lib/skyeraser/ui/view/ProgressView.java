package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * A spinning wheel with a line of text under it, shown over the screen while something runs.
 */
public class ProgressView extends LinearLayout {
    private final TextView myTextView;

    public ProgressView(Context context) {
        this(context, null);
    }

    public ProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The wheel sits above the text, and the pair is centred in the view.
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        // Taps do not reach the views below while the progress is shown.
        setClickable(true);
        addView(new ProgressBar(context), new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        myTextView = new TextView(context);
        // Centres each line of a text that wraps.
        myTextView.setGravity(Gravity.CENTER);
        addView(myTextView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setText(String text) {
        myTextView.setText(text);
    }
}
