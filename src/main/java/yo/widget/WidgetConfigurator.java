/*
 * Reads WidgetConfig into the controls in start(), keeps the two picked colours in fields while
 * the dialog and buttons change them, and in apply() writes the theme, opacity and colours back
 * and invalidates the host model. start() has to run before apply(), onColorSelected() or any tap,
 * since they use the views and fields it sets.
 */
package yo.widget;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.fragment.app.FragmentActivity;

import com.jaredrummler.android.colorpicker.ColorPickerDialog;

import rs.lib.locale.RsLocale;

import yo.app.R;
import yo.host.Host;
import yo.host.model.provider.HostModel2;

/**
 * The controls of widget_configuration_layout, inflated into the activity, over the widgets'
 * look in WidgetConfig: light, dark or the user's colours, the background's opacity and, for the
 * user's colours, the background and text colours, picked in the colour dialog, whose choice the
 * activity hands to onColorSelected(). start() shows the config, apply() stores what is shown.
 */
public class WidgetConfigurator {
	/**
	 * Dialog ids given to the colour picker and handed back to onColorSelected() to tell which
	 * colour was chosen.
	 */
	public static final int COLOR_BACKGROUND = 1;
	public static final int COLOR_TEXT = 2;

	private Activity myActivity;
	private boolean myIsSettingsMode = false;
	private int myWidgetKind;
	private int myWidgetId;
	private RadioGroup myThemeGroup;
	private SeekBar myAlphaBar;
	private Button myBackgroundButton;
	private Button myTextButton;
	/**
	 * The colours are RGB without alpha; the buttons and the dialog add full opacity when they
	 * show them.
	 */
	private int myBackgroundColor;
	private int myTextColor;

	public WidgetConfigurator(Activity activity) {
		myActivity = activity;
	}

	/**
	 * In settings mode the look of all the widgets is edited, not one widget's.
	 */
	public void setSettingsMode(boolean value) {
		myIsSettingsMode = value;
	}

	public void setWidgetKind(int kind) {
		myWidgetKind = kind;
	}

	public void setWidgetId(int id) {
		myWidgetId = id;
	}

	public void start() {
		WidgetConfig config = Host.geti().getModel().getWidgetConfig();
		myBackgroundColor = config.backgroundColor;
		myTextColor = config.textColor;

		myThemeGroup = (RadioGroup)myActivity.findViewById(R.id.widget_theme);
		((Button)myActivity.findViewById(R.id.widget_theme_light)).setText(RsLocale.translate("Light"));
		((Button)myActivity.findViewById(R.id.widget_theme_dark)).setText(RsLocale.translate("Dark"));
		((Button)myActivity.findViewById(R.id.widget_theme_custom)).setText(RsLocale.translate("Custom"));
		// themeButtonId maps 0 to light, 2 to custom and anything else to dark, so an unknown mode
		// shows as dark.
		myThemeGroup.check(themeButtonId(config.themeMode));
		// Only the custom choice enables the colour buttons, so they are updated on every change
		// of theme.
		myThemeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				updateColorButtons();
			}
		});

		myAlphaBar = (SeekBar)myActivity.findViewById(R.id.widget_background_alpha);
		myAlphaBar.setMax(100);
		// The bar counts percent: an alpha of 0.6 shows as 60, and apply() turns 60 back into 0.6.
		myAlphaBar.setProgress(Math.round(config.backgroundAlpha * 100));

		myBackgroundButton = (Button)myActivity.findViewById(R.id.widget_background_color);
		myBackgroundButton.setText(RsLocale.translate("Background"));
		myBackgroundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openColorDialog(COLOR_BACKGROUND, myBackgroundColor);
			}
		});
		myTextButton = (Button)myActivity.findViewById(R.id.widget_text_color);
		myTextButton.setText(RsLocale.translate("Text"));
		myTextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				openColorDialog(COLOR_TEXT, myTextColor);
			}
		});
		// Sets the buttons' enabled state and colours for the theme checked above.
		updateColorButtons();
	}

	/**
	 * Stores the shown look and has it saved.
	 */
	public void apply() {
		WidgetConfig config = Host.geti().getModel().getWidgetConfig();
		// themeMode gives 0 for light, 2 for custom and 1 for any other id, including -1 when
		// nothing is checked.
		config.themeMode = themeMode(myThemeGroup.getCheckedRadioButtonId());
		config.backgroundAlpha = myAlphaBar.getProgress() / 100f;
		config.backgroundColor = myBackgroundColor;
		config.textColor = myTextColor;
		config.apply();
		// Done after config.apply(), which writes the JSON but leaves invalidating to its caller.
		HostModel2.geti().invalidate();
	}

	/**
	 * The colour dialog's choice; the colour's RGB is kept.
	 */
	public void onColorSelected(int id, int color) {
		if (id == COLOR_BACKGROUND) {
			// The picker hands back ARGB; masking drops the alpha, so 0x80FF0000 is stored as
			// 0xFF0000.
			myBackgroundColor = color & 0xFFFFFF;
		} else if (id == COLOR_TEXT) {
			myTextColor = color & 0xFFFFFF;
		}
		updateColorButtons();
	}

	private void openColorDialog(int id, int color) {
		// Full opacity is added so the picker starts on an opaque colour: 0x336699 opens as
		// 0xFF336699.
		ColorPickerDialog.newBuilder()
				.setDialogId(id)
				.setColor(0xFF000000 | color)
				.show((FragmentActivity)myActivity);
	}

	private void updateColorButtons() {
		boolean custom = myThemeGroup.getCheckedRadioButtonId() == R.id.widget_theme_custom;
		myBackgroundButton.setEnabled(custom);
		myTextButton.setEnabled(custom);
		// The background button shows the background colour and the text button's label shows the
		// text colour, both opaque.
		myBackgroundButton.setBackgroundColor(0xFF000000 | myBackgroundColor);
		myTextButton.setTextColor(0xFF000000 | myTextColor);
	}

	private static int themeButtonId(int themeMode) {
		if (themeMode == 0) return R.id.widget_theme_light;
		if (themeMode == 2) return R.id.widget_theme_custom;
		return R.id.widget_theme_dark;
	}

	private static int themeMode(int buttonId) {
		if (buttonId == R.id.widget_theme_light) return 0;
		if (buttonId == R.id.widget_theme_custom) return 2;
		return 1;
	}
}
