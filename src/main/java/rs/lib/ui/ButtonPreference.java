/*
 * Shows a preference row whose layout holds one button, using the preference title as the button
 * label and a held listener for clicks. The button exists only after getView has bound the layout,
 * so setTitle stores the text and applies it at once only when a button is already bound, and
 * getView applies the stored title again on every bind.
 */
package rs.lib.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import rs.lib.R;

/** Button preference item with single button */
public class ButtonPreference extends Preference {
    public ButtonPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public ButtonPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    public ButtonPreference(Context context) {
        super(context);
    }
    
    @Override
    public int getLayoutResource() {
        return R.layout.button_preference_layout;
    }
    
    @Override
	public View getView(View convertView, ViewGroup parent) {
		View result = super.getView(convertView, parent);
        // The button is looked up on every bind because the returned row may be a different view
        // from the one bound before.
        button = (Button)result.findViewById(R.id.preference_button);
        // With no stored title, the button keeps the label its layout gives it.
        if (title != null)
        	button.setText(title);
        button.setOnClickListener(clickListener);
        return result;
	}
    
    private Button button;
    private View.OnClickListener clickListener;
    private CharSequence title;

	@Override
	public void setTitle(CharSequence title) {
		this.title = title;
		if (button == null)
			return;
		button.setText(title);
	}
    
    
}
